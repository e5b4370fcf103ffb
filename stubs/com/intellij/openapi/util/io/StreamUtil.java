// Stand-in for the IDE platform's utilities: stream copying.
package com.intellij.openapi.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
  public static void copyStreamContent(InputStream in, OutputStream out) throws IOException {
    in.transferTo(out);
  }
}
