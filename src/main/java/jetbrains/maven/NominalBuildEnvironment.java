/*
 * Value holder whose getters return what was fixed at construction; both maps are handed out as
 * unmodifiable views, so callers cannot change them through this object.
 */
package jetbrains.maven;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract description of Maven build environment that identifies Maven installation, user settings file,
 * system properties and environment.
 */
class NominalBuildEnvironment {
  @NotNull
  private final String myMavenHome;
  @Nullable
  private final String myUserSettingsPath;
  @NotNull
  private final Map<String, String> mySystemProps;
  @NotNull
  private final Map<String, String> myEnv;


  NominalBuildEnvironment(@NotNull String mavenHome, @Nullable String userSettingsPath, @NotNull Map<String, String> systemProps, @NotNull Map<String, String> env) {
    myMavenHome = mavenHome;
    myUserSettingsPath = userSettingsPath;
    // System properties are copied before wrapping, so later changes to the caller's map do not
    // show here, while the environment map is wrapped directly and stays a read-only view of the
    // caller's map.
    mySystemProps = Collections.unmodifiableMap(new HashMap<String, String>(systemProps));
    myEnv = Collections.unmodifiableMap(env);
  }

  @NotNull
  public String getMavenHome() {
    return myMavenHome;
  }

  @Nullable
  public String getUserSettingsPath() {
    return myUserSettingsPath;
  }

  @NotNull
  public Map<String, String> getSystemProps() {
    return mySystemProps;
  }

  @NotNull
  public Map<String, String> getEnv() {
    return myEnv;
  }
}
