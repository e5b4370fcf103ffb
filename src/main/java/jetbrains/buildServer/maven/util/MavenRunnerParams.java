/*
 * Typed accessors over the Maven runner's raw string parameters. Every getter goes through get,
 * which asks the PropertyReader afresh, turns blank values into null and trims the rest. Results
 * therefore follow the source at the moment of the call, and nothing is cached. Argument strings
 * are split with CommandLineArgumentsUtil and flags are parsed with Boolean.parseBoolean.
 * getProfiles scans the additional arguments for Maven's profile options and fills a new Profiles
 * holder.
 */
package jetbrains.buildServer.maven.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.runner.CommandLineArgumentsUtil;
import jetbrains.buildServer.util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Maven runner's parameters, read by name on every call.
 */
public class MavenRunnerParams {
  public static final String GOALS = "goals";
  public static final String ADDITIONAL_ARGS = "runnerArgs";
  public static final String JVM_ARGS = "jvmArgs";
  public static final String POM_LOCATION = "pomLocation";
  public static final String JDK_HOME = "target.jdk.home";
  public static final String INCREMENTAL = "incremental";
  public static final String USE_OWN_LOCAL_REPO = "useOwnLocalRepo";
  public static final String USER_SETTINGS_SELECTION = "userSettingsSelection";
  public static final String USER_SETTINGS_CONTENT = "userSettingsContent";
  public static final String USER_SETTINGS_PATH = "userSettingsPath";
  /** One of MAVEN_BUNDLED_2, MAVEN_BUNDLED_3, MAVEN_CUSTOM; anything else searches for Maven. */
  public static final String MAVEN_SELECTION = "mavenSelection";
  public static final String CUSTOM_MAVEN_HOME = "customMavenHome";

  public static final String MAVEN_BUNDLED_2 = "bundled2";
  public static final String MAVEN_BUNDLED_3 = "bundled3";
  public static final String MAVEN_CUSTOM = "custom";

  /**
   * Used when the POM location is unset or only spaces.
   */
  private static final String DEFAULT_POM = "pom.xml";

  @NotNull
  private final PropertyReader<String, String> myReader;

  public MavenRunnerParams(@NotNull PropertyReader<String, String> reader) {
    myReader = reader;
  }

  /**
   * Adapts a plain map, which is read on every call, so later changes to the map show through.
   */
  public MavenRunnerParams(@NotNull final Map<String, String> runnerParameters) {
    this(new PropertyReader<String, String>() {
      public String getValue(String key) {
        return runnerParameters.get(key);
      }
    });
  }

  @Nullable
  private String get(@NotNull String name) {
    final String value = myReader.getValue(name);
    // Blank or whitespace-only values become null; for example "  clean install " comes back as
    // "clean install".
    return StringUtil.isEmptyOrSpaces(value) ? null : value.trim();
  }

  @NotNull
  public List<String> getGoals() {
    // Splits the trimmed goals string into separate arguments.
    return CommandLineArgumentsUtil.extractArguments(getGoalsAsString());
  }

  @Nullable
  public String getGoalsAsString() {
    return get(GOALS);
  }

  @NotNull
  public List<String> getAdditionalMavenArgs() {
    return CommandLineArgumentsUtil.extractArguments(getAdditionalMavenArgsAsString());
  }

  @Nullable
  public String getAdditionalMavenArgsAsString() {
    return get(ADDITIONAL_ARGS);
  }

  @NotNull
  public List<String> getJvmArgs() {
    return CommandLineArgumentsUtil.extractArguments(getJvmArgsAsString());
  }

  @Nullable
  public String getJvmArgsAsString() {
    return get(JVM_ARGS);
  }

  @Nullable
  public String getPomLocation() {
    return get(POM_LOCATION);
  }

  @NotNull
  public String getPomLocationWithDefaults() {
    final String pom = getPomLocation();
    // For example, an unset or blank pomLocation gives "pom.xml", while " sub/pom.xml " gives
    // "sub/pom.xml".
    return pom != null ? pom : DEFAULT_POM;
  }

  /**
   * The profiles that the additional arguments activate or deactivate ("-P a,!b" or
   * "--activate-profiles a"), so the POM is read as Maven will run it.
   */
  @NotNull
  public Profiles getProfiles() {
    final Profiles profiles = new Profiles();
    final List<String> args = getAdditionalMavenArgs();
    // i is also advanced inside the loop when a bare option consumes the next argument, so that
    // argument is not read again as an option.
    for (int i = 0; i < args.size(); i++) {
      final String arg = args.get(i);
      String list = null;
      // For example, ["-P", "a,!b"] takes "a,!b" as the list, making a active and b inactive.
      if ((arg.equals("-P") || arg.equals("--activate-profiles")) && i + 1 < args.size()) {
        list = args.get(++i);
      } else if (arg.startsWith("-P")) {
        list = arg.substring(2);
      }
      if (list == null) continue;
      for (String profile : StringUtil.split(list, ",")) {
        profile = profile.trim();
        // A leading ! or - deactivates and a leading + is stripped, so "+x" makes x active and
        // "-y" makes y inactive; empty entries are skipped.
        if (profile.startsWith("!") || profile.startsWith("-")) {
          profiles.myInactiveProfiles.add(profile.substring(1));
        } else if (profile.length() > 0) {
          profiles.myActiveProfiles.add(profile.startsWith("+") ? profile.substring(1) : profile);
        }
      }
    }
    return profiles;
  }

  @Nullable
  public String getJdkHome() {
    return get(JDK_HOME);
  }

  public boolean isIncremental() {
    // parseBoolean gives false for null, so an unset flag reads as false; only "true", in any
    // letter case, gives true.
    return Boolean.parseBoolean(get(INCREMENTAL));
  }

  public boolean useOwnLocalRepo() {
    return Boolean.parseBoolean(get(USE_OWN_LOCAL_REPO));
  }

  public boolean isUserSettingsContentProvided() {
    // True whenever a settings name is selected, whether or not any content was supplied.
    return getUserSettingsName() != null;
  }

  @Nullable
  public String getUserSettingsName() {
    return get(USER_SETTINGS_SELECTION);
  }

  /**
   * Null when no content was supplied for the selected name.
   */
  @Nullable
  public String getUserSettingsContent() {
    return get(USER_SETTINGS_CONTENT);
  }

  public boolean isUserSettingsPathProvided() {
    return getUserSettingsLocation() != null;
  }

  @Nullable
  public String getUserSettingsLocation() {
    return get(USER_SETTINGS_PATH);
  }

  public boolean bundledMavenSelected() {
    // Compared case-sensitively after trimming, so only exactly bundled2 or bundled3 counts.
    return bundledM2Selected() || MAVEN_BUNDLED_3.equals(get(MAVEN_SELECTION));
  }

  public boolean bundledM2Selected() {
    return MAVEN_BUNDLED_2.equals(get(MAVEN_SELECTION));
  }

  public boolean customMavenSelected() {
    return MAVEN_CUSTOM.equals(get(MAVEN_SELECTION));
  }

  @Nullable
  public String getCustomMavenHome() {
    return get(CUSTOM_MAVEN_HOME);
  }

  public static class Profiles {
    /**
     * Filled only by getProfiles through direct field access, and each call to getProfiles returns
     * a new holder.
     */
    private final List<String> myActiveProfiles = new ArrayList<String>();
    private final List<String> myInactiveProfiles = new ArrayList<String>();

    @NotNull
    public List<String> getActiveProfiles() {
      return myActiveProfiles;
    }

    @NotNull
    public List<String> getInactiveProfiles() {
      return myInactiveProfiles;
    }
  }
}
