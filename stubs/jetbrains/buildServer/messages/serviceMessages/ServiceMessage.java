// Stand-in for the build agent's service message: one line "##ci[name key='value' ...]" or "##ci[name 'value']".
package jetbrains.buildServer.messages.serviceMessages;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * The real class opens messages with a different, product-named token instead of ##ci[, so lines
 * written or parsed here are not the ones a real agent reads.
 */
public class ServiceMessage {
  /** The token that opens every service message line. */
  public static final String SERVICE_MESSAGE_START = "##ci[";

  private static final java.util.regex.Pattern ATTRIBUTE = java.util.regex.Pattern.compile("\\s*(?:([\\w.:-]+)=)?'((?:[^|']|\\|.)*)'");

  private final String myName;
  private final String myArgument;
  private final Map<String, String> myAttributes;

  protected ServiceMessage(String name, String argument, Map<String, String> attributes) {
    myName = name;
    myArgument = argument;
    myAttributes = attributes;
  }

  public String getMessageName() {
    return myName;
  }

  /** The single value of the "##ci[name 'value']" form, or null. */
  public String getArgument() {
    return myArgument;
  }

  public Map<String, String> getAttributes() {
    return myAttributes;
  }

  public String asString() {
    if (myArgument != null) {
      return SERVICE_MESSAGE_START + myName + " '" + escape(myArgument) + "']";
    }
    return asString(myName, myAttributes);
  }

  public static String asString(String name, Map<String, String> attributes) {
    StringBuilder sb = new StringBuilder(SERVICE_MESSAGE_START).append(name);
    for (Map.Entry<String, String> entry : attributes.entrySet()) {
      sb.append(' ').append(entry.getKey()).append("='").append(escape(entry.getValue())).append('\'');
    }
    return sb.append(']').toString();
  }

  /** Reads a service message line; anything else gives null. */
  public static ServiceMessage parse(String text) {
    String line = text.trim();
    if (!line.startsWith(SERVICE_MESSAGE_START) || !line.endsWith("]")) return null;
    String body = line.substring(SERVICE_MESSAGE_START.length(), line.length() - 1);
    int nameEnd = body.indexOf(' ');
    String name = nameEnd < 0 ? body : body.substring(0, nameEnd);
    if (name.isEmpty()) return null;
    Map<String, String> attributes = new LinkedHashMap<String, String>();
    String argument = null;
    Matcher m = ATTRIBUTE.matcher(nameEnd < 0 ? "" : body.substring(nameEnd));
    while (m.lookingAt()) {
      if (m.group(1) == null) argument = unescape(m.group(2));
      else attributes.put(m.group(1), unescape(m.group(2)));
      m.region(m.end(), m.regionEnd());
    }
    return new ServiceMessage(name, argument, attributes);
  }

  /**
   * The real escaping also turns the next-line, line-separator and paragraph-separator characters
   * into |x, |l and |p; this stub passes them through unchanged.
   */
  private static String escape(String s) {
    StringBuilder sb = new StringBuilder();
    for (char c : String.valueOf(s).toCharArray()) {
      switch (c) {
        case '\n': sb.append("|n"); break;
        case '\r': sb.append("|r"); break;
        case '\'': case '|': case '[': case ']': sb.append('|').append(c); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String unescape(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '|' && i + 1 < s.length()) {
        char n = s.charAt(++i);
        sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
