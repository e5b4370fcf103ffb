// Stand-in for the build agent's API: file helpers.
package jetbrains.buildServer.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class FileUtil {
  public static void copy(File from, File to) throws IOException {
    createParentDirs(to);
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** Deletes a file or a whole folder; true when nothing is left. */
  public static boolean delete(File file) {
    final File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
    if (children != null) {
      for (File child : children) delete(child);
    }
    return file.delete() || !file.exists();
  }

  public static boolean createParentDirs(File file) {
    final File parent = file.getParentFile();
    return parent == null || parent.mkdirs() || parent.isDirectory();
  }

  public static void createIfDoesntExist(File file) {
    try {
      file.createNewFile();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static File createTempFile(File dir, String prefix, String suffix, boolean deleteOnExit) throws IOException {
    dir.mkdirs();
    final File file = File.createTempFile(prefix, suffix, dir);
    if (deleteOnExit) file.deleteOnExit();
    return file;
  }

  public static void writeFile(File file, String text) throws IOException {
    createParentDirs(file);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  public static List<String> readFile(File file) throws IOException {
    return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
  }

  /** The path itself when absolute, else taken from the base folder; "." and ".." are folded. */
  public static File resolvePath(File base, String path) {
    final File file = new File(path);
    return (file.isAbsolute() ? file : new File(base, path)).toPath().normalize().toFile();
  }

  /** The path of the file from the base folder, or null when they have no common root. */
  public static String getRelativePath(File base, File file) {
    try {
      return base.getAbsoluteFile().toPath().normalize().relativize(file.getAbsoluteFile().toPath().normalize()).toString();
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public static boolean isAncestor(File ancestor, File file, boolean strict) {
    final java.nio.file.Path a = ancestor.getAbsoluteFile().toPath().normalize();
    final java.nio.file.Path f = file.getAbsoluteFile().toPath().normalize();
    return f.startsWith(a) && !(strict && f.equals(a));
  }

  public static void close(Closeable closeable) {
    try {
      if (closeable != null) closeable.close();
    } catch (IOException e) {
      // nothing to do
    }
  }
}
