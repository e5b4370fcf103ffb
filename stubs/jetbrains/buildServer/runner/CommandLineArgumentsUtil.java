// Stand-in for the build agent's API: splitting of a command line into arguments.
package jetbrains.buildServer.runner;

import java.util.ArrayList;
import java.util.List;

public class CommandLineArgumentsUtil {
  /** Splits on blanks; double quotes group blanks into one argument and are dropped. */
  public static List<String> extractArguments(String line) {
    final List<String> result = new ArrayList<String>();
    if (line == null) return result;
    StringBuilder current = null;
    boolean quoted = false;
    for (char c : line.toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
        if (current == null) current = new StringBuilder();
      } else if (Character.isWhitespace(c) && !quoted) {
        if (current != null) result.add(current.toString());
        current = null;
      } else {
        if (current == null) current = new StringBuilder();
        current.append(c);
      }
    }
    if (current != null) result.add(current.toString());
    return result;
  }
}
