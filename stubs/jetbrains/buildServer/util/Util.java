// Stand-in for the build agent's API: general helpers.
package jetbrains.buildServer.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Util {
  /** A map of the given keys and values, in order: map(k1, v1, k2, v2, ...). */
  @SafeVarargs
  public static <T> Map<T, T> map(T... keysAndValues) {
    final Map<T, T> result = new LinkedHashMap<T, T>();
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      result.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return result;
  }

  /** The throwable itself or the first of its causes that is of the given class, else null. */
  public static <T extends Throwable> T unwrapCause(Throwable th, Class<T> cls) {
    for (Throwable t = th; t != null; t = t.getCause() == t ? null : t.getCause()) {
      if (cls.isInstance(t)) return cls.cast(t);
    }
    return null;
  }
}
