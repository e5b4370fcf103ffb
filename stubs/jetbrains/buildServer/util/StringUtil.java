// Stand-in for the build agent's API: string helpers.
package jetbrains.buildServer.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {
  /** Splits on the literal separator and leaves out empty parts. */
  public static List<String> split(String s, String separator) {
    final List<String> result = new ArrayList<String>();
    int start = 0;
    for (int i; (i = s.indexOf(separator, start)) >= 0; start = i + separator.length()) {
      if (i > start) result.add(s.substring(start, i));
    }
    if (start < s.length()) result.add(s.substring(start));
    return result;
  }

  public static boolean isEmptyOrSpaces(String s) {
    return s == null || s.trim().length() == 0;
  }

  public static String emptyIfNull(String s) {
    return s == null ? "" : s;
  }
}
