// Stand-in for the IDE's Maven embedder library: the settings an embedder is made with.
package org.jetbrains.maven.embedder;

import java.io.File;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public class MavenEmbedderSettings {
  private File myMavenHome;
  private File myUserSettingsFile;
  private Properties myProperties = new Properties();

  @Nullable
  public File getMavenHome() {
    return myMavenHome;
  }

  public void setMavenHome(File mavenHome) {
    myMavenHome = mavenHome;
  }

  /** Null means the user's ~/.m2/settings.xml. */
  @Nullable
  public File getUserSettingsFile() {
    return myUserSettingsFile;
  }

  public void setUserSettingsFile(File userSettingsFile) {
    myUserSettingsFile = userSettingsFile;
  }

  public Properties getProperties() {
    return myProperties;
  }

  public void setProperties(Properties properties) {
    myProperties = properties;
  }
}
