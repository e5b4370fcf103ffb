/*
 * Wraps the coordinates of one build plugin and holds nothing else.
 */
package jetbrains.buildServer.maven.model;

import org.jetbrains.annotations.NotNull;

public class MavenPlugin {
  private final MavenGAV myGAV;

  public MavenPlugin(@NotNull MavenGAV gav) {
    myGAV = gav;
  }

  @NotNull
  public MavenGAV getGAV() {
    return myGAV;
  }
}
