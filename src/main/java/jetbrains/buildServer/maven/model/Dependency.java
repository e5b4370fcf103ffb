/*
 * Immutable pair of a dependency's coordinates and its declared scope; the scope may be null, the
 * coordinates may not.
 */
package jetbrains.buildServer.maven.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Dependency {
  private final MavenGAV myGAV;
  private final String myScope;

  public Dependency(@NotNull MavenGAV gav, @Nullable String scope) {
    myGAV = gav;
    myScope = scope;
  }

  @NotNull
  public MavenGAV getGAV() {
    return myGAV;
  }

  /** The scope, e.g. "compile" or "test". */
  @Nullable
  public String getScope() {
    return myScope;
  }
}
