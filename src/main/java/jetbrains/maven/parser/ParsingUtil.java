/*
 * Prefix-matching helpers used by MessageHighlighter.
 */
package jetbrains.maven.parser;

import org.jetbrains.annotations.Nullable;

class ParsingUtil {
  private ParsingUtil() {
  }

  /**
   * Patterns are tried in array order and the first one that starts line wins; null means none
   * matched.
   */
  @Nullable
  public static String getMatchingPattern(String line, String[] patterns) {
    for (String pattern : patterns) {
      if (line.startsWith(pattern)) {
        return pattern;
      }
    }
    return null;
  }

  /**
   * With LOGGER_PREFIXES, "[INFO] Done" yields "Done"; null when no prefix matches.
   */
  @Nullable
  public static String extractSuffix(String line, String[] prefixes) {
    String result = null;
    String pattern;
    if ((pattern = getMatchingPattern(line, prefixes)) != null) {
      result = line.substring(pattern.length());
    }
    return result;
  }

  public static boolean startsWith(String line, String[] prefixes) {
    return getMatchingPattern(line, prefixes) != null;
  }
}
