/*
 * Holds the plugins of a project's build section and its test source directory, which the
 * converter resolves against the base directory. Both are stored as they are passed in.
 */
package jetbrains.buildServer.maven.model;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TCMavenBuild {
  private final List<MavenPlugin> myPlugins;
  private final File myTestSourceDirectory;

  public TCMavenBuild(@NotNull List<MavenPlugin> plugins, @NotNull File testSourceDirectory) {
    myPlugins = plugins;
    myTestSourceDirectory = testSourceDirectory;
  }

  @NotNull
  public List<MavenPlugin> getPlugins() {
    return myPlugins;
  }

  @NotNull
  public File getTestSourceDirectory() {
    return myTestSourceDirectory;
  }
}
