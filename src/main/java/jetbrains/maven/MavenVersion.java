/*
 * Parses a dotted Maven version string and orders versions part by part, comparing a part as a
 * number when both sides parse as integers and as text otherwise.
 */
package jetbrains.maven;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MavenVersion implements Comparable<MavenVersion> {
  @NotNull
  private final String[] myVersionParts;
  private final int myMajorVersion;

  /**
   * String.split drops trailing empty parts, so "3.0." keeps two parts. The first part must be an
   * integer, so "3.0.4" gives major 3, while "beta" or an empty string throws
   * IllegalArgumentException.
   */
  public MavenVersion(@NotNull String version) {
    myVersionParts = version.split("\\.");
    try {
      myMajorVersion = Integer.parseInt(myVersionParts[0]);
    }
    catch (NumberFormatException e) {
      throw new IllegalArgumentException("Unrecognized Maven version: " + version);
    }
  }

  public int getMajorVersion() {
    return myMajorVersion;
  }

  /**
   * The shared parts decide first; if all of them match, the version with more parts is greater,
   * so "3.0" against "3.0.1" gives 2 - 3 = -1.
   */
  public int compareTo(MavenVersion o) {
    for (int i = 0; i < Math.min(myVersionParts.length, o.myVersionParts.length); i++) {
      final int r = compareStringsAsNumbers(myVersionParts[i], o.myVersionParts[i]);
      if (r != 0) {
        return r;
      }
    }
    return myVersionParts.length - o.myVersionParts.length;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MavenVersion that = (MavenVersion)o;

    if (!Arrays.equals(myVersionParts, that.myVersionParts)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(myVersionParts);
  }

  @Override
  @NotNull
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < myVersionParts.length; i++) {
      sb.append(myVersionParts[i]);
      if (i < myVersionParts.length - 1) sb.append('.');
    }
    return sb.toString();
  }

  /**
   * Falls back to String.compareTo when either part is not an integer, so "0-beta" against "0"
   * compares as text and comes out greater.
   */
  private int compareStringsAsNumbers(@Nullable String s1, @Nullable String s2) {
    if (s1 == null && s2 == null) return 0;
    if (s1 == null) return -1;
    if (s2 == null) return 1;
    int i1, i2;
    try {
      i1 = Integer.parseInt(s1);
      i2 = Integer.parseInt(s2);
    }
    catch (NumberFormatException e) {
      return s1.compareTo(s2);
    }
    return i1 - i2;
  }
}
