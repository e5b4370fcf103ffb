/*
 * Static helpers for the Maven build runner on the agent. They locate the Maven and JDK homes,
 * build PATH and MAVEN_OPTS values, assemble JVM and Maven command-line arguments, and collect
 * Maven steps and changed files from a running build. getMavenArgs is the main assembly path: it
 * adds the POM location, batch mode and module selection, then calls addRemainingArgs to append
 * goals, the settings file and filtered extra arguments. The only static state is constants, a
 * logger and a comparator. splitProps, filterIgnorableOptions and sortByArtifactId change the
 * collections passed to them.
 */
package jetbrains.maven;

import com.intellij.openapi.util.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.AgentRunningBuildEx;
import jetbrains.buildServer.agent.AgentRuntimeProperties;
import jetbrains.buildServer.agent.BuildRunnerContext;
import jetbrains.buildServer.agent.impl.parameters.BuildRunnerSettings;
import jetbrains.buildServer.agent.runner.JavaRunnerUtil;
import jetbrains.buildServer.maven.MavenConstants;
import jetbrains.buildServer.maven.model.TCMavenProjectModel;
import jetbrains.buildServer.maven.util.MavenRunnerParams;
import jetbrains.buildServer.maven.util.MavenUtil;
import jetbrains.buildServer.serverSide.TeamCityProperties;
import jetbrains.buildServer.util.FileUtil;
import jetbrains.buildServer.util.StringUtil;
import jetbrains.buildServer.vcs.VcsChangeInfo;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends MavenUtil so that inherited helpers such as getAllMavenParameterNames can be called
 * without qualification.
 */
public class MavenRunnerUtil extends MavenUtil {

  private static final Logger LOG = Logger.getLogger(MavenRunnerUtil.class);

  /**
   * Matched by exact string equality only, so "-Q" or any variant not listed here is passed
   * through to Maven unchanged.
   */
  private static final String[] IGNORABLE_OPTIONS = {"-q", "-quiet", "--quiet"};

  public static final String CACHE_DIRECTORY_KEY = "jetbrains.maven.runner";

  public static final String UNKNOWN_VALUE = "???";
  public static final String GENERAL_MAVEN_TOOL_NAME = "maven";


  /**
   * All members are static, so the private constructor keeps the class from being instantiated.
   */
  private MavenRunnerUtil() {
  }

  /**
   * @return either absolute path to M2_HOME, or null, if M2_HOME cannot be found.
   */
  @Nullable
  public static String getMavenHome(@NotNull Map<String, String> buildParameters,
                                    @NotNull File checkoutDir, @Nullable String userM2Home, @Nullable File bundledMavenHome) {
    // A user-supplied home has its backslashes turned into forward slashes and is resolved against
    // the checkout directory. It is returned without the isDirectory check that the other sources
    // must pass.
    String m2Home = (userM2Home != null) ? FileUtil.resolvePath(checkoutDir, unifyPath(userM2Home)).getAbsolutePath() : null;

    if (m2Home != null) {
      return m2Home;
    }

    // Any value of this property, even "false", disables the system lookups below, because only
    // its absence is tested.
    boolean canUseSystemSettings = TeamCityProperties.getPropertyOrNull("teamcity.maven.noM2Home") == null;

    if (canUseSystemSettings) {
      // Sources are tried in this order: the env.M2_HOME build parameter, the system.maven.home
      // parameter, the agent process's own M2_HOME, then the maven.home TeamCity property. Each
      // later source is read only if the earlier value is not an existing directory.
      m2Home = buildParameters.get("env.M2_HOME");
      if (!isMavenHome(m2Home)) {
        m2Home = buildParameters.get("system.maven.home");
      }
      if (!isMavenHome(m2Home)) {
        m2Home = System.getenv("M2_HOME");
      }
      if (!isMavenHome(m2Home)) {
        m2Home = TeamCityProperties.getPropertyOrNull("maven.home");
      }
    }

    if (!isMavenHome(m2Home)) {
      // The bundled home is the final fallback and is not checked for existence. If it is null,
      // the method returns null.
      m2Home = (bundledMavenHome != null) ? bundledMavenHome.getPath() : null;
    }

    return m2Home;
  }

  private static boolean isMavenHome(@Nullable String path) {
    // Null and empty strings are rejected before the filesystem is queried.
    return path != null && path.length() > 0 && new File(path).isDirectory();
  }

  public static String getJdkHome(final Map<String, String> runParameters, final Map<String, String> buildParameters) throws RunBuildException {
    // The target.jdk.home run parameter is passed as the explicit choice, along with the build
    // parameters and checkout directory. A null result becomes a RunBuildException that fails the
    // step.
    String jdkHome = JavaRunnerUtil.findJavaHome(
            runParameters.get("target.jdk.home"),
            buildParameters,
            AgentRuntimeProperties.getCheckoutDir(runParameters));
    if (jdkHome == null) {
      throw new RunBuildException("Unable to find Java home");
    }
    return unifyPath(jdkHome);
  }

  public static void splitProps(final Map<String, String> normallyPassedProps, final Map<String, String> alternativelyPassedProps,
                                final Map<String, String> systemProperties) {

    // System properties overwrite any entry with the same key that is already in
    // normallyPassedProps. The loop below then scans the merged map, including entries that were
    // there before the call.
    normallyPassedProps.putAll(systemProperties);

    // on non-Windows systems, values containing spaces are passed the alternative way
    for (Iterator<Map.Entry<String, String>> it = normallyPassedProps.entrySet().iterator(); it.hasNext();) {
      final Map.Entry<String, String> entry = it.next();
      // On Windows nothing is moved. On other systems a value like "a b" moves to
      // alternativelyPassedProps and is removed through the iterator, which avoids a
      // ConcurrentModificationException.
      if (entry.getValue() != null && entry.getValue().contains(" ") && !SystemInfo.isWindows) {
        alternativelyPassedProps.put(entry.getKey(), entry.getValue());
        it.remove();
      }
    }
  }

  /**
   * Removes matches from args in place, so args must be mutable. It returns an unmodifiable set of
   * what was removed, so repeated occurrences are reported once.
   */
  public static Set<String> filterIgnorableOptions(@NotNull final List<String> args, @NotNull final String[] filter) {
    final Set<String> result = new HashSet<String>();
    for (Iterator<String> i = args.iterator(); i.hasNext();) {
      final String arg = i.next();
      if (checkIgnored(arg, filter)) {
        result.add(arg);
        i.remove();
      }
    }
    return Collections.unmodifiableSet(result);
  }

  private static boolean checkIgnored(@NotNull final String arg, @NotNull final String[] filter) {
    for (String s : filter) {
      if (arg.equals(s)) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public static String makeNewPath(@Nullable final String currentPath, @NotNull final String m2Home) {
    // For example, m2Home "/opt/maven" with currentPath "/usr/bin" on Unix gives
    // "/opt/maven/bin:/usr/bin", so Maven's bin directory comes first on the path.
    String newPath = m2Home + File.separator + "bin";
    if (currentPath != null) {
      newPath += File.pathSeparator + currentPath;
    }
    return newPath;
  }

  @Nullable
  public static String makeMavenOpts(@Nullable final String initialMavenOpts, @Nullable final String jvmArgs,
                                     @Nullable final File mavenWatcherPath) {
    StringBuilder result = new StringBuilder(1024);
    // Non-blank jvmArgs replace the existing MAVEN_OPTS entirely rather than being merged with
    // them.
    if (!StringUtil.isEmptyOrSpaces(jvmArgs)) {
      result.append(jvmArgs);
    } else if (!StringUtil.isEmptyOrSpaces(initialMavenOpts)) {
      result.append(initialMavenOpts);
    }
    if (mavenWatcherPath != null) {
      // The whole -javaagent option is quoted when the path has a space. A separator space is
      // always added, so with no other options the result starts with a space.
      final boolean pathWithSpaces = mavenWatcherPath.getAbsolutePath().indexOf(' ') != -1;
      result.append(" "); // separator
      if (pathWithSpaces) {
        result.append("\"");
      }
      result.append("-javaagent:").append(mavenWatcherPath.getAbsolutePath());
      if (pathWithSpaces) {
        result.append("\"");
      }
    }

    // Returns null rather than an empty string when there are neither options nor a watcher agent.
    return result.length() != 0 ? result.toString() : null;
  }

  public static String getPathEnv() {
    return "env.PATH";
  }

  @NotNull
  public static String unifyPath(@NotNull String path) {
    // The regex "\\\\" matches one literal backslash, so "C:\\m2" becomes "C:/m2".
    return path.replaceAll("\\\\", "/");
  }

  /**
   * Create list of JVM arguments from jvmArgs and mavenOpts or whatever exist.
   * @return list of jvm arguments.
   */
  @NotNull
  static List<String> getJvmArgs(@Nullable String jvmArgs,
                                         @Nullable String mavenOpts,
                                         @Nullable File mavenWatcherPath) {
    // Same precedence as makeMavenOpts, but the options are split into separate list elements. The
    // agent path needs no quoting here because it is its own element.
    String cliArgs = jvmArgs;
    if (StringUtil.isEmptyOrSpaces(cliArgs)) {
      cliArgs = mavenOpts;
    }
    List<String> jArgs;
    if (!StringUtil.isEmptyOrSpaces(cliArgs)) {
      // The assert only restates what the isEmptyOrSpaces check already guarantees, for nullness
      // tooling.
      assert cliArgs != null;
      jArgs = new ArrayList<String>(JavaRunnerUtil.extractJvmArgs(cliArgs));
    } else {
      jArgs = new ArrayList<String>();
    }
    if (mavenWatcherPath != null) {
      jArgs.add("-javaagent:" + mavenWatcherPath.getAbsolutePath());
    }
    return jArgs;
  }

  @NotNull
  static List<String> getMavenArgs(@NotNull BuildRunnerContext runnerContext,
                                   @NotNull NominalBuildEnvironment nominalEnv,
                                   int mavenMajorVersion,
                                   @NotNull MavenRunnerParams runnerParams,
                                   @NotNull final MavenRunnerExecutionPhase executionPhase,
                                   @NotNull Collection<TCMavenProjectModel> modules) {

    List<String> args = new ArrayList<String>();

    String userPom = runnerParams.getPomLocation();
    if (userPom != null) {
      args.add("-f");
      // A relative POM location is resolved against the checkout directory, not the working
      // directory.
      args.add(FileUtil.resolvePath(runnerContext.getBuild().getCheckoutDirectory(), userPom).getPath());
    }

    args.add("-B"); // batch-run

    if (!modules.isEmpty()) {
      if (mavenMajorVersion >= 3) {
        // Maven 3 selects modules with -pl; older versions use the maven.reactor.includes property
        args.add("-pl");
        // For modules with groupId g and artifactIds a and b, this adds "-pl g:a,g:b".
        args.add(makeCommaSeparatedList(makeGAList(modules)));
        if (executionPhase == MavenRunnerExecutionPhase.PREPARATION) {
          // also build required modules if they have not been built before
          args.add("-am");
        }
      } else {
        args.add("-N"); // do not recurse into sub-projects
        args.add("-r"); // reactor mode
        // POM paths are made relative to the working directory and use forward slashes. Modules
        // without a file, or whose relative path cannot be computed, are left out of the list.
        args.add("-Dmaven.reactor.includes=" + makeCommaSeparatedList(makePomPathList(runnerContext.getWorkingDirectory(), modules)));
      }
    }
    addRemainingArgs(args, nominalEnv, runnerParams, executionPhase, runnerContext);
    return args;
  }

  private static void addRemainingArgs(@NotNull List<String> target,
                                       @NotNull final NominalBuildEnvironment nominalEnv,
                                       @NotNull MavenRunnerParams runnerParams,
                                       @NotNull final MavenRunnerExecutionPhase executionPhase,
                                       @NotNull BuildRunnerContext context) {

    // The phase's arguments are copied into a new ArrayList so filterIgnorableOptions can remove
    // items from it without touching the phase's own collection.
    final List<String> additionalArgs = new ArrayList<String>(executionPhase.getAdditionalMavenArgs(runnerParams, context));

    if (additionalArgs.size() > 0) {
      final Set<String> filtered = filterIgnorableOptions(additionalArgs, IGNORABLE_OPTIONS);
      for (String s : filtered) {
        // Each removed option produces one warning in the build log rather than failing the build.
        context.getBuild().getBuildLogger().warning("Option ignored: " + s);
      }
    }

    // Argument order is fixed: goals first, then "-s" with the settings path, then the remaining
    // additional arguments.
    target.addAll(executionPhase.getGoals(runnerParams, context));
    addSettings(target, nominalEnv);
    target.addAll(additionalArgs);
  }

  private static void addSettings(final List<String> args, final NominalBuildEnvironment nominalEnv) {
    // The settings option is added only when the nominal environment supplies a user settings
    // path.
    if (nominalEnv.getUserSettingsPath() != null) {
      args.add("-s");
      args.add(nominalEnv.getUserSettingsPath());
    }
  }

  @NotNull
  public static List<String> makeGAList(@NotNull Collection<TCMavenProjectModel> modules) {
    final List<String> result = new ArrayList<String>(modules.size());
    for (TCMavenProjectModel module : modules) {
      result.add(getGA(module));
    }
    return result;
  }


  @NotNull
  public static List<String> makePomPathList(@NotNull File baseDir, @NotNull Collection<TCMavenProjectModel> modules) {
    final List<String> result = new ArrayList<String>(modules.size());
    for (TCMavenProjectModel module : modules) {
      final File pomFile = module.getFile();
      if (pomFile != null) {
        final String relativePath = FileUtil.getRelativePath(baseDir, pomFile);
        if (relativePath != null) {
          result.add(unifyPath(relativePath));
        } else {
          LOG.warn("Unable to calculate relative path. File: " + pomFile + ". Basedir: " + baseDir);
        }
      }
    }
    return result;
  }

  private static String getGA(TCMavenProjectModel module) {
    // Produces "groupId:artifactId". A null part appears as the text "null".
    return module.getGroupId() + ':' + module.getArtifactId();
  }

  @NotNull
  public static String makeCommaSeparatedList(@NotNull List<String> strings) {
    // The capacity is only a size estimate. An empty list yields an empty string and a single item
    // yields it without a comma.
    final StringBuilder result = new StringBuilder(strings.size() * 10);
    for (Iterator<String> it = strings.iterator(); it.hasNext();) {
      result.append(it.next());
      if (it.hasNext()) {
        result.append(',');
      }
    }
    return result.toString();
  }

  static boolean eval(@Nullable final String s, final boolean defaultVal) {
    // With default true, anything except a case-insensitive "false" counts as true. With default
    // false, only "true" does. For example, eval(null, true) is true and eval("yes", false) is
    // false.
    return defaultVal ? !isFalse(s) : isTrue(s);
  }

  static boolean isFalse(@Nullable final String s) {
    return Boolean.FALSE.toString().equalsIgnoreCase(s);
  }

  static boolean isTrue(@Nullable final String s) {
    return Boolean.TRUE.toString().equalsIgnoreCase(s);
  }

  @NotNull
  public static Collection<BuildRunnerSettings> getMavenRunnerSteps(final AgentRunningBuild runningBuild) {
    // Builds that are not AgentRunningBuildEx expose no runner settings, so an empty list is
    // returned.
    if (!(runningBuild instanceof AgentRunningBuildEx)) {
      return Collections.emptyList();
    }

    final List<BuildRunnerSettings> mavenRunners = new ArrayList<BuildRunnerSettings>();
    final AgentRunningBuildEx agentRunningBuildEx = (AgentRunningBuildEx) runningBuild;

    for (BuildRunnerSettings setting : agentRunningBuildEx.getRunnersSettings()) {
      // Steps are selected by the run type string "Maven2".
      if ("Maven2".equals(setting.getRunType())) {
        mavenRunners.add(setting);
      }
    }

    return mavenRunners;
  }

  @NotNull
  static Collection<File> extractChangedFilesFromBuild(@NotNull File basedir, @NotNull List<VcsChangeInfo> changes) {
    final Collection<File> result = new ArrayList<File>(changes.size());
    for (VcsChangeInfo ci : changes) {
      result.add(new File(basedir, ci.getRelativeFileName()));
    }
    return result;
  }

  @NotNull
  static Collection<File> extractChangedFilesFromBuild(@NotNull AgentRunningBuild build) {
    // Personal builds use their personal changes instead of the build's regular VCS changes. Paths
    // are resolved against the checkout directory.
    return extractChangedFilesFromBuild(build.getCheckoutDirectory(), build.isPersonal() ? build.getPersonalVcsChanges() : build.getVcsChanges());
  }

  @NotNull
  static Collection<File> extractChangedFilesFromFile(@NotNull File basedir, @NotNull File changesFile) {
    try {
      // Each line of the file is treated as a path relative to basedir. An IOException is rethrown
      // unchecked as a RuntimeException.
      final List<String> paths = FileUtil.readFile(changesFile);
      final ArrayList<File> result = new ArrayList<File>(paths.size());
      for (String path : paths) {
        result.add(new File(basedir, path));
      }
      return result;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static final Comparator<TCMavenProjectModel> BY_ARTIFACT_ID = new Comparator<TCMavenProjectModel>() {
    public int compare(TCMavenProjectModel o1, TCMavenProjectModel o2) {
      // Comparison uses the natural String order of artifactIds. A null model compares as equal to
      // anything.
      if (o1 == null || o2 == null) {
        return 0;
      }
      return o1.getArtifactId().compareTo(o2.getArtifactId());

    }
  };

  static void sortByArtifactId(@NotNull final List<TCMavenProjectModel> projects) {
    // Sorts in place, so the list must be modifiable.
    Collections.sort(projects, BY_ARTIFACT_ID);
  }

  static void cleanPrivateRepoIfUsed(@NotNull AgentRunningBuild runningBuild,
                                     @NotNull Collection<BuildRunnerSettings> mavenRunners) {
    for (BuildRunnerSettings mavenRunner : mavenRunners) {
      final MavenRunnerParams runnerParams = new MavenRunnerParams(mavenRunner.getRunnerParameters());
      // Only the first step that uses its own local repository triggers cleaning, and the loop
      // then stops. The repository is created per build type, not per step, so it is deleted at
      // most once.
      if (!runnerParams.useOwnLocalRepo()) continue;
      final LocalRepository privateRepo = LocalRepository.createForBuildType(runningBuild);
      runningBuild.getBuildLogger().message("Deleting private local repository: " + privateRepo.getLocalRepoDirectory() + " ...");
      privateRepo.clean();
      runningBuild.getBuildLogger().message("Done");
      break;
    }
  }

  static void addSharedParamsOnBuildStarted(@NotNull final AgentRunningBuild runningBuild, @NotNull MavenToolProvider mavenProvider) {
    for (String paramName : getAllMavenParameterNames()) {
      // Every Maven parameter name from MavenUtil and each CIA parameter name is registered with
      // the "???" placeholder at build start.
      runningBuild.addSharedConfigParameter(paramName, UNKNOWN_VALUE);
    }
    for (String paramName : MavenConstants.ALL_CIA_PARAM_NAMES) {
      runningBuild.addSharedConfigParameter(paramName, UNKNOWN_VALUE);
    }

    File m2home = mavenProvider.getM2Home();
    File m3home = mavenProvider.getM3Home();
    // The bundled Maven 2 and 3 homes are shared as absolute paths, or as "???" when the provider
    // returns none.
    runningBuild.addSharedConfigParameter("teamcity.maven.bundled.m2.home", m2home != null ? m2home.getAbsolutePath() : UNKNOWN_VALUE);
    runningBuild.addSharedConfigParameter("teamcity.maven.bundled.m3.home", m3home != null ? m3home.getAbsolutePath() : UNKNOWN_VALUE);
  }

}
