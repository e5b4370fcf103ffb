// Stand-in for the build agent's API: file packing.
package jetbrains.buildServer.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

public class ArchiveUtil {
  /** Gzips the file beside it and returns the packed file. */
  public static File packFile(File file) throws IOException {
    final File packed = new File(file.getPath() + ".gz");
    try (OutputStream out = new GZIPOutputStream(new FileOutputStream(packed))) {
      Files.copy(file.toPath(), out);
    }
    return packed;
  }
}
