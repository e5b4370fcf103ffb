/*
 * Runs a Maven build as an agent build-runner step, with this one object acting both as the
 * session and as each command it runs. sessionStarted prepares everything up front: it can write
 * predefined user settings to a temp file, read the POM through an embedded Maven, run
 * change-impact analysis and pick the local repository, then fix the environment, PATH and watcher
 * path. getNextCommand then walks a small phase machine (PREPARATION, MAIN, FINISHED), returning
 * this object while another Maven process should run. For each process, makeProgramCommandLine
 * builds a Java command line from the stored state, the output callbacks parse Maven's output, and
 * processFinished records the exit code. Two service-message handlers share myModuleNames to open
 * and close one log block per Maven module, and sessionFinished purges upstream artifacts and
 * resets the state.
 */
package jetbrains.maven;

import com.intellij.openapi.util.io.StreamUtil;
import com.jetbrains.maven.util.MavenDescriptor;
import com.jetbrains.maven.util.UnrecognizedMavenException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildFinishedStatus;
import jetbrains.buildServer.agent.BuildProgressLogger;
import jetbrains.buildServer.agent.BuildRunnerContext;
import jetbrains.buildServer.agent.impl.BuildParametersMapsFactory;
import jetbrains.buildServer.agent.plugins.beans.PluginDescriptor;
import jetbrains.buildServer.agent.runner.CannotBuildCommandLineException;
import jetbrains.buildServer.agent.runner.CommandExecution;
import jetbrains.buildServer.agent.runner.JavaCommandLineBuilder;
import jetbrains.buildServer.agent.runner.JavaRunnerUtil;
import jetbrains.buildServer.agent.runner.MultiCommandBuildSession;
import jetbrains.buildServer.agent.runner.ProgramCommandLine;
import jetbrains.buildServer.agent.runner.TerminationAction;
import jetbrains.buildServer.log.Loggers;
import jetbrains.buildServer.maven.MavenConstants;
import jetbrains.buildServer.maven.MavenEmbedderSession;
import jetbrains.buildServer.maven.model.TCMavenProjectModel;
import jetbrains.buildServer.maven.model.converter.MavenProjectModelConverter;
import jetbrains.buildServer.maven.util.MavenRunnerParams;
import jetbrains.buildServer.maven.util.MavenUtil;
import jetbrains.buildServer.maven.util.PropertyReader;
import jetbrains.buildServer.messages.DefaultMessagesInfo;
import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.messages.serviceMessages.BuildNumber;
import jetbrains.buildServer.messages.serviceMessages.ServiceMessage;
import jetbrains.buildServer.messages.serviceMessages.ServiceMessageHandler;
import jetbrains.buildServer.messages.serviceMessages.ServiceMessagesRegister;
import jetbrains.buildServer.util.FileUtil;
import jetbrains.buildServer.util.StringUtil;
import jetbrains.buildServer.util.Util;
import jetbrains.maven.parser.MavenOutputParser;

import org.apache.log4j.Logger;
import org.apache.maven.project.InvalidProjectModelException;
import org.apache.maven.project.MavenProject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.maven.embedder.MavenEmbedderSettings;
import org.jetbrains.maven.embedder.MavenExecutionResult;

/**
 * getNextCommand returns this same instance for every phase, so the fields set in sessionStarted
 * and the exit code of the last process carry from one phase into the next.
 */
public class MavenBuildService implements MultiCommandBuildSession, CommandExecution {
  private static final Logger LOG = Logger.getLogger(MavenBuildService.class);

  private static final String ENABLE_WATCHER_PROP = "teamcity.maven.enableWatcher";
  private static final String MAVEN_WATCHER_AGENT_PATH_PROP = "teamcity.maven.watcherPath";
  private static final String MAVEN_WATCHER_HOME_PROP = "teamcity.maven.watcher.home";
  /**
   * This system property tells the watcher where to write its report; processFinished looks for
   * the same file name in the build temp directory and publishes it if present.
   */
  private static final String MAVEN_BUILD_INFO_PATH_PROP = "com.jetbrains.maven.watcher.report.file";
  private static final String BIND_WATCHER_TO_NESTED_MAVEN_PROCESSES_PROP = "teamcity.maven.bindWatcherToNestedMavenProcesses";
  private static final String PASS_JVM_ARGS_TO_NESTED_MAVEN_PROCESSES_PROP = "teamcity.maven.passJvmArgsToNestedMavenProcesses";
  private static final String DONT_READ_POM_BEFORE_BUILD_PROP = "teamcity.maven.dontReadPomBeforeBuild";
  private static final String MAVEN_REPO_LOCAL_PROP = "maven.repo.local";

  private static final String MAVEN_WATCHER_REL_PATH = "maven-watcher/maven-watcher-agent.jar";
  /**
   * Glob appended to each reported test-report directory so the surefire importer picks up only
   * the XML result files.
   */
  private static final String SF_REPORT_MASK = "TEST-*.xml";
  /**
   * For Maven 3 and later, one of these two classworlds configurations is copied into the temp
   * directory, the first when a watcher is in use and the second otherwise.
   */
  private static final String M2_CONF_RESOURCE_NAME = "jetbrains/maven/teamcity.m2.config";
  private static final String M2_CONF_NOWATCHER_RESOURCE_NAME = "jetbrains/maven/teamcity.m2.nowatcher.config";
  /**
   * Handlers for these two message types are registered in sessionStarted and removed in
   * sessionFinished.
   */
  private static final String PROJECT_STARTED_MESSAGE_TYPE = "projectStarted";
  private static final String PROJECT_FINISHED_MESSAGE_TYPE = "projectFinished";
  private static final String PATH_VAR = "PATH";
  @NotNull
  private final PluginDescriptor myPluginDescriptor;
  @NotNull
  private final BuildParametersMapsFactory myMapFactory;
  @NotNull
  private final ServiceMessagesRegister myServiceMessageRegister;
  @NotNull
  private final BuildInfoPublisher myPublisher;
  @NotNull
  private final BuildRunnerContext myRunnerContext;
  @NotNull
  private final MavenOutputParser myParser;
  @NotNull
  private final MavenRunnerParams myRunnerParams;
  /**
   * Maps a projectId to "groupId:artifactId". The projectStarted handler fills it, the
   * projectFinished handler reads it so each block end names the same block as its start, and
   * processFinished clears it.
   */
  @NotNull
  private final Map<String, String> myModuleNames = new ConcurrentHashMap<String, String>();
  /**
   * Set near the end of sessionStarted and cleared in sessionFinished; the command-line builders
   * assert it is present.
   */
  @Nullable
  private NominalBuildEnvironment myNominalEnv;
  /**
   * Per-process state, created in beforeProcessStarted and nulled in processFinished; the output
   * callbacks assert it exists.
   */
  @Nullable
  private MavenExecutionStatus myExecutionStatus;
  /**
   * Null until the first getNextCommand call, which always sets it before makeProgramCommandLine
   * can run.
   */
  @Nullable
  private MavenRunnerExecutionPhase myExecutionPhase;
  /**
   * Only created when the project is multi-module and the change list is non-empty; it drives
   * module selection, the published impact parameters and the purge.
   */
  @Nullable
  private ChangeImpactAnalyzer myChangeImpactAnalyzer;
  /**
   * Null when the watcher is switched off or the jar file doesn't exist.
   */
  @Nullable
  private File myMavenWatcherAgentPath;
  @Nullable
  private MavenDescriptor myMavenDescriptor;
  @Nullable
  private String myNewPathEnvVar;
  @Nullable
  private File myTempSettingsFile;
  /**
   * Either a private per-build-type repository or the embedder's default repository; null if
   * neither was found, and then maven.repo.local is left untouched.
   */
  @Nullable
  private LocalRepository myLocalRepo;
  /**
   * Overwritten by every process, so the final status and the decision to run the main phase both
   * depend on the most recent process only.
   */
  private int myLastExitCode = 0;
  private final ServiceMessageHandler myProjectFinishedHandler;
  private final ServiceMessageHandler myProjectStartedHandler;

  public MavenBuildService(@NotNull PluginDescriptor pluginDescriptor,
                           @NotNull BuildParametersMapsFactory mapFactory,
                           @NotNull ServiceMessagesRegister register,
                           @NotNull BuildInfoPublisher publisher,
                           @NotNull BuildRunnerContext runnerContext) {

    // If the projectId was never cached, the raw projectId is used as the block name and a warning
    // goes to the agent log.
    myProjectFinishedHandler = new ServiceMessageHandler() {
      public void handle(@NotNull final ServiceMessage serviceMessage) {
        String projectId = serviceMessage.getAttributes().get("projectId");
        String moduleName = myModuleNames.get(projectId);
        if (moduleName == null) {
          LOG.warn("couldn't find in cache module name for projectId: " + projectId);
          moduleName = projectId;
        }

        getLogger().logMessage(DefaultMessagesInfo.createBlockEnd(moduleName, "$MODULE_BLOCK$"));
      }
    };

    myProjectStartedHandler = new ServiceMessageHandler() {
      public void handle(@NotNull final ServiceMessage serviceMessage) {
        String projectId = serviceMessage.getAttributes().get("projectId");
        // For example, groupId "org.example" and artifactId "core" give the block name
        // "org.example:core", the same string the finished handler looks up to close the block.
        String moduleName = serviceMessage.getAttributes().get("groupId") + ':' + serviceMessage.getAttributes().get("artifactId");
        myModuleNames.put(projectId, moduleName);
        getLogger().logMessage(DefaultMessagesInfo.createBlockStart(moduleName, "$MODULE_BLOCK$"));

        Map<String, String> attrs = serviceMessage.getAttributes();
        for (Map.Entry<String, String> entry : attrs.entrySet()) {
          // Any attribute whose key starts with testReportsDir triggers an import; for the value
          // "target/surefire-reports" the path becomes "target/surefire-reports/TEST-*.xml". With
          // whenNoDataPublished set to nothing, a directory without reports is skipped without any
          // message.
          if (entry.getKey().startsWith("testReportsDir")) {
            Map<String, String> attributes = Util.map("type", "surefire", "path", entry.getValue() + '/' + SF_REPORT_MASK,
                                                      "whenNoDataPublished", "nothing",
                                                      "logAsInternal", "true",
                                                      "tc:tags", "tc:internal");
            getLogger().message(ServiceMessage.asString("importData", attributes));
          }
        }
      }
    };

    myPluginDescriptor = pluginDescriptor;
    myMapFactory = mapFactory;
    myServiceMessageRegister = register;
    myPublisher = publisher;
    myRunnerContext = runnerContext;
    // The parser writes what it extracts from Maven's standard output straight to the build log.
    myParser = new MavenOutputParser(myRunnerContext.getBuild().getBuildLogger());
    // Runner parameters are looked up from the context each time a value is read, not copied once
    // here.
    myRunnerParams = new MavenRunnerParams(new PropertyReader<String, String>() {
      public String getValue(@NotNull final String key) {
        return myRunnerContext.getRunnerParameters().get(key);
      }
    });
  }

  public void sessionStarted() throws RunBuildException {
    try {
      myServiceMessageRegister.registerHandler(PROJECT_STARTED_MESSAGE_TYPE, myProjectStartedHandler);
      myServiceMessageRegister.registerHandler(PROJECT_FINISHED_MESSAGE_TYPE, myProjectFinishedHandler);

      // The predefined settings must be written before any nominal environment is created, because
      // createNominalBuildEnvironment takes its user settings path from myTempSettingsFile.
      if (myRunnerParams.isUserSettingsContentProvided()) {
        String userSettingsName = myRunnerParams.getUserSettingsName();
        getLogger().message("Using predefined Maven user settings: " + userSettingsName);

        String settingsContent = myRunnerParams.getUserSettingsContent();
        if (settingsContent != null) {
          File settingsTempFile = FileUtil.createTempFile(getBuild().getBuildTempDirectory(), "maven_settings_", ".xml", true);
          FileUtil.writeFile(settingsTempFile, settingsContent);
          myTempSettingsFile = settingsTempFile;
        } else {
          // A settings name without matching content fails the step before any Maven process runs.
          throw new RunBuildException("Runner is configured to use predefined Maven settings \"" + userSettingsName + "\", " +
                                      "however none is found for this name. Please check runner settings.", null, "BUILD_RUNNER_ERROR");
        }
      }

      TCMavenProjectModel mavenProject = null;
      File initialLocalRepository = null;

      // Boolean.valueOf returns false for null, so the POM is read unless the parameter is set to
      // "true", in any letter case.
      boolean dontReadPom = Boolean.valueOf(myRunnerContext.getConfigParameters().get(DONT_READ_POM_BEFORE_BUILD_PROP));
      if (!dontReadPom) {
        // The previous value of the JVM-wide maven.home property is saved here, and the finally
        // block restores it, or removes it if it was unset, whatever the embedder session left
        // behind.
        String currentMavenHome = System.getProperty("maven.home");

        MavenEmbedderSession embedderSession = createMavenEmbedderSession(createNominalBuildEnvironment());
        try {
          // Captured before the session closes; it is used below as the local repository when no
          // private one is requested.
          initialLocalRepository = embedderSession.getEmbedder().getLocalRepositoryFile();
          mavenProject = readMavenProject(embedderSession);
        } finally {
          embedderSession.close();
          if (currentMavenHome != null) {
            System.setProperty("maven.home", currentMavenHome);
          } else {
            System.getProperties().remove("maven.home");
          }
        }
      } else {
        getLogger().message("Skipping reading POM: configuration parameter " + DONT_READ_POM_BEFORE_BUILD_PROP + " = true");
      }

      final boolean isIncremental = myRunnerParams.isIncremental();
      if (mavenProject != null) {
        // Impact analysis runs when an incremental build is requested or when any parameter
        // references one of the impact parameters, so the shared parameters can be published even
        // for a full build.
        if (isIncremental || thereAreCIAUsages()) {
          if (isMultiModuleProject(mavenProject)) {
            final boolean changeListTooBig = isChangeListTooBigForIncrementalBuild();
            // Personal builds always try the analysis, whatever the incremental-mode property says
            // about the size of the change list.
            if (getBuild().isPersonal() || !changeListTooBig) {
              Collection<File> changedFiles = extractChangeList();
              if (!changedFiles.isEmpty()) {
                // The root project is placed first, followed by every collected submodule, so the
                // analyzer sees the whole reactor.
                ArrayList<TCMavenProjectModel> modules = new ArrayList<TCMavenProjectModel>(mavenProject.getCollectedProjects().size() + 1);
                modules.add(mavenProject);
                modules.addAll(mavenProject.getCollectedProjects());
                myChangeImpactAnalyzer = new ChangeImpactAnalyzer(modules, changedFiles);
                reportCIAResults(isIncremental);
              } else if (isIncremental) {
                getLogger().warning("Incremental building isn't possible because there are no changes");
              }
            } else {
              getLogger().warning("Incremental building isn't possible because the change list is too big");
            }
          } else if (isIncremental) {
            getLogger().warning("Incremental building isn't possible because Maven project is not multi-module");
          }
        }

        // The build number is updated whenever the POM was read, whether or not the build is
        // incremental.
        updateBuildNumber(mavenProject);
      } else {
        getLogger().warning("TeamCity is unable to read Maven project. Some features may be unavailable");
      }

      if (myRunnerParams.useOwnLocalRepo()) {
        AgentRunningBuild build = getBuild();
        LocalRepository privateLocalRepo = LocalRepository.createForBuildType(build);
        myLocalRepo = privateLocalRepo;
        privateLocalRepo.touch();
        getLogger().message("Using private local repository at " + privateLocalRepo.getLocalRepoDirectory());
      } else if (initialLocalRepository != null) {
        myLocalRepo = LocalRepository.createForPath(initialLocalRepository);
      }

      // This environment is kept for the later phases; it is built after the settings file and the
      // local repository have been settled.
      NominalBuildEnvironment nominalEnv = createNominalBuildEnvironment();
      myNominalEnv = nominalEnv;
      myMavenWatcherAgentPath = getWatcherPath(nominalEnv.getSystemProps());

      myNewPathEnvVar = MavenRunnerUtil.makeNewPath(nominalEnv.getEnv().get(PATH_VAR), nominalEnv.getMavenHome());

      final String initialM2Home = nominalEnv.getEnv().get("M2_HOME");
      final String newM2Home = nominalEnv.getMavenHome();
      logM2Home(initialM2Home, newM2Home);
      getLogger().message("PATH = " + myNewPathEnvVar);

      // The Maven version and launcher details come from the installation itself; an installation
      // it cannot recognise becomes a runner error.
      myMavenDescriptor = MavenDescriptor.create(new File(nominalEnv.getMavenHome()));
    } catch (UnrecognizedMavenException e) {
      throw new RunBuildException(e.getMessage(), e, "BUILD_RUNNER_ERROR");
    } catch (IOException e) {
      throw new RunBuildException(e.getMessage(), e, "BUILD_RUNNER_ERROR");
    }
  }

  private boolean isMultiModuleProject(TCMavenProjectModel mavenProject) {
    return !mavenProject.getCollectedProjects().isEmpty();
  }

  /**
   * The three module lists are sorted by artifactId so output is stable. They are logged only for
   * incremental builds, but the six shared parameters (ids and POM paths, each comma-separated)
   * are always published for other steps to reference.
   */
  private void reportCIAResults(boolean incremental) {
    ChangeImpactAnalyzer cia = myChangeImpactAnalyzer;
    assert cia != null;

    ArrayList<TCMavenProjectModel> directlyAffectedModules = new ArrayList<TCMavenProjectModel>(cia.getDirectlyAffectedModules());
    ArrayList<TCMavenProjectModel> allAffectedModules = new ArrayList<TCMavenProjectModel>(cia.getAllAffectedModules());
    ArrayList<TCMavenProjectModel> upstreamModules = new ArrayList<TCMavenProjectModel>(cia.getUpstreamModules());

    MavenRunnerUtil.sortByArtifactId(directlyAffectedModules);
    MavenRunnerUtil.sortByArtifactId(allAffectedModules);
    MavenRunnerUtil.sortByArtifactId(upstreamModules);

    if (incremental) {
      getLogger().message("Directly affected modules: " + directlyAffectedModules);
      getLogger().message("All affected modules: " + allAffectedModules);
      getLogger().message("Required dependency modules: " + upstreamModules);
    }

    getBuild().addSharedConfigParameter("teamcity.maven.directlyAffectedModules.ids",
        MavenRunnerUtil.makeCommaSeparatedList(MavenRunnerUtil.makeGAList(directlyAffectedModules)));

    getBuild().addSharedConfigParameter("teamcity.maven.directlyAffectedModules.paths",
        MavenRunnerUtil.makeCommaSeparatedList(MavenRunnerUtil.makePomPathList(myRunnerContext.getWorkingDirectory(), directlyAffectedModules)));

    getBuild().addSharedConfigParameter("teamcity.maven.affectedModules.ids",
        MavenRunnerUtil.makeCommaSeparatedList(MavenRunnerUtil.makeGAList(allAffectedModules)));

    getBuild().addSharedConfigParameter("teamcity.maven.affectedModules.paths",
        MavenRunnerUtil.makeCommaSeparatedList(MavenRunnerUtil.makePomPathList(myRunnerContext.getWorkingDirectory(), allAffectedModules)));

    getBuild().addSharedConfigParameter("teamcity.maven.affectedModuleDependencies.ids",
        MavenRunnerUtil.makeCommaSeparatedList(MavenRunnerUtil.makeGAList(upstreamModules)));

    getBuild().addSharedConfigParameter("teamcity.maven.affectedModuleDependencies.paths",
        MavenRunnerUtil.makeCommaSeparatedList(MavenRunnerUtil.makePomPathList(myRunnerContext.getWorkingDirectory(), upstreamModules)));
  }

  private boolean thereAreCIAUsages() {
    return myRunnerContext.parametersHaveReferencesTo(MavenConstants.ALL_CIA_PARAM_NAMES);
  }

  /**
   * Returns true only when the property is present and isn't "true": "false" gives true, "true"
   * gives false and an absent property gives false.
   */
  private boolean isChangeListTooBigForIncrementalBuild() {
    final String incrementalMode = myRunnerContext.getBuildParameters().getSystemProperties().get("teamcity.build.incrementalMode.enabled");
    return (incrementalMode != null) && !Boolean.parseBoolean(incrementalMode);
  }

  /**
   * Upstream artifacts are purged from the local repository only for incremental builds with
   * impact results and a known repository; then handlers are removed, per-session state is cleared
   * and the temp settings file is deleted. The status reflects the last process's exit code.
   */
  public BuildFinishedStatus sessionFinished() {
    if (myLocalRepo != null && myChangeImpactAnalyzer != null && myRunnerParams.isIncremental()) {
      Collection<TCMavenProjectModel> upstreamModules = myChangeImpactAnalyzer.getUpstreamModules();
      if (upstreamModules.size() > 0) {
        getLogger().message("Purging installed artifacts...");
        myLocalRepo.purge(upstreamModules, new LocalRepository.PurgeListener() {
          public void deleted(@NotNull final File deleted) {
            getLogger().message("Deleted: " + deleted.getAbsolutePath());
          }
        });
        getLogger().message("Done purging artifacts");
      }
    }

    myServiceMessageRegister.removeHandler(PROJECT_STARTED_MESSAGE_TYPE);
    myServiceMessageRegister.removeHandler(PROJECT_FINISHED_MESSAGE_TYPE);

    myNewPathEnvVar = null;
    myNominalEnv = null;
    myChangeImpactAnalyzer = null;
    myMavenDescriptor = null;
    myMavenWatcherAgentPath = null;
    myLocalRepo = null;

    if (myTempSettingsFile != null) {
      FileUtil.delete(myTempSettingsFile);
      myTempSettingsFile = null;
    }

    return myLastExitCode == 0 ? BuildFinishedStatus.FINISHED_SUCCESS : BuildFinishedStatus.FINISHED_FAILED;
  }

  /**
   * In test mode an existing changes file replaces the build's own change list; if either source
   * can't be read, an IllegalStateException is thrown, and since it is unchecked it passes through
   * sessionStarted's catch blocks.
   */
  @NotNull
  private Collection<File> extractChangeList() {
    if (isTestMode()) {
      final String changesFilePath = myRunnerContext.getConfigParameters().get("teamcity.maven.runner.changesFilePath");
      if (changesFilePath != null) {
        final File changesFile = new File(changesFilePath);
        if (changesFile.exists()) {
          Collection<File> result = MavenRunnerUtil.extractChangedFilesFromFile(myRunnerContext.getBuild().getCheckoutDirectory(), changesFile);
          if (result != null) return result;
          throw new IllegalStateException("Unable to extract change list");
        }
      }
    }

    Collection<File> files = MavenRunnerUtil.extractChangedFilesFromBuild(getBuild());
    if (files != null) return files;

    throw new IllegalStateException("Unable to extract change list");
  }

  @NotNull
  public ProgramCommandLine makeProgramCommandLine() throws RunBuildException {
    return createCommandLine();
  }

  /**
   * Requires sessionStarted and getNextCommand to have run first. The watcher is attached as a
   * java agent only for Maven major versions below 3: for version 2 the watcher path is passed,
   * for version 3 it is null and the watcher comes in through the copied classworlds configuration
   * instead.
   */
  @NotNull
  private ProgramCommandLine createCommandLine() throws RunBuildException {
    NominalBuildEnvironment nominalEnv = myNominalEnv;
    assert nominalEnv != null;
    assert myExecutionPhase != null;

    try {
      List<String> jvmArgs = MavenRunnerUtil.getJvmArgs(getUserDefinedJvmArgs(), nominalEnv.getEnv().get("MAVEN_OPTS"),
          myMavenDescriptor.getVersion().getMajorVersion() < 3 ? myMavenWatcherAgentPath : null);

      // In test mode the goals, extra arguments and JVM arguments for the current phase are echoed
      // to the build log.
      if (isTestMode()) {
        getLogger().message("Goals = " + myExecutionPhase.getGoals(myRunnerParams, myRunnerContext));
        getLogger().message("Additional args = " + myExecutionPhase.getAdditionalMavenArgs(myRunnerParams, myRunnerContext));
        getLogger().message("JVM args = " + jvmArgs);
      }

      JavaCommandLineBuilder clBuilder = new JavaCommandLineBuilder();

      clBuilder.setJavaHome(myRunnerParams.getJdkHome());
      clBuilder.setBaseDir(myRunnerContext.getBuild().getCheckoutDirectory().getAbsolutePath());
      clBuilder.setWorkingDir(myRunnerContext.getWorkingDirectory().getAbsolutePath());
      // Whether a watcher path was found decides which classworlds resource is used for Maven 3
      // and later.
      clBuilder.setSystemPrperties(getSystemProps(nominalEnv, myMavenWatcherAgentPath, getM2Conf(myMavenDescriptor, nominalEnv, myMavenWatcherAgentPath != null)));
      clBuilder.setEnvVariables(makeFinalEnv());
      clBuilder.setJvmArgs(jvmArgs);
      // Built from the Maven installation's boot jars; the main class is its launcher.
      clBuilder.setClassPath(composeClasspath(myMavenDescriptor.getBootJars()));
      clBuilder.setMainClass(myMavenDescriptor.getLauncherClassName());

      // The set stays empty unless the build is incremental with impact results, in which case the
      // current phase picks its modules from the analyzer.
      Collection<TCMavenProjectModel> modules = new HashSet<TCMavenProjectModel>();
      if (myRunnerParams.isIncremental() && null != myChangeImpactAnalyzer) {
        modules.addAll(myExecutionPhase.getModules(myChangeImpactAnalyzer));
      }
      clBuilder.setProgramArgs(MavenRunnerUtil.getMavenArgs(myRunnerContext, nominalEnv, myMavenDescriptor.getVersion().getMajorVersion(), myRunnerParams, myExecutionPhase, modules));

      return clBuilder.build();

    } catch (CannotBuildCommandLineException e) {
      throw new RunBuildException(e.getMessage(), e, "BUILD_RUNNER_ERROR");
    }
  }

  /**
   * Starts from the factory's map, copies the nominal environment, then forces M2_HOME to the
   * chosen Maven home and PATH to the recomputed value. MAVEN_OPTS is replaced only when
   * makeMavenOpts returns non-null; otherwise the copied value stays.
   */
  @NotNull
  private Map<String, String> makeFinalEnv() {
    NominalBuildEnvironment nominalEnv = myNominalEnv;
    assert nominalEnv != null;
    Map<String, String> finalEnv = myMapFactory.createEnvironmentMap();
    finalEnv.putAll(nominalEnv.getEnv());
    finalEnv.put("M2_HOME", nominalEnv.getMavenHome());

    finalEnv.put(PATH_VAR, myNewPathEnvVar);
    final String initialMavenOpts = nominalEnv.getEnv().get("MAVEN_OPTS");
    final String updatedMavenOpts =
      MavenRunnerUtil.makeMavenOpts(initialMavenOpts, shouldPassJvmArgsToNestedMavenProcesses(nominalEnv) ? getUserDefinedJvmArgs() : null,
        shouldBindWatcherToNestedMavenProcesses(nominalEnv) ? myMavenWatcherAgentPath : null);
    if (updatedMavenOpts != null) {
      finalEnv.put("MAVEN_OPTS", updatedMavenOpts);
    }
    logMavenOpts(initialMavenOpts, updatedMavenOpts);
    return finalEnv;
  }

  private boolean isTestMode() {
    return myRunnerContext.getConfigParameters().get("teamcity.maven.runner.testMode") != null;
  }

  @NotNull
  private BuildProgressLogger getLogger() {
    return myRunnerContext.getBuild().getBuildLogger();
  }

  @NotNull
  private AgentRunningBuild getBuild() {
    return myRunnerContext.getBuild();
  }

  @NotNull
  private BuildRunnerContext getRunnerContext() {
    return myRunnerContext;
  }  

  /**
   * The phase's JVM arguments, with null turned into an empty string.
   */
  @Nullable
  private String getUserDefinedJvmArgs() {
    assert myExecutionPhase != null;
    return StringUtil.emptyIfNull(myExecutionPhase.getJvmArgsAsString(myRunnerParams, myRunnerContext));
  }

  private void logMavenOpts(final String initialMavenOpts, final String updatedMavenOpts) {
    if (initialMavenOpts != null) {
      getLogger().message("Initial MAVEN_OPTS = " + initialMavenOpts);
    } else {
      getLogger().message("Initial MAVEN_OPTS not set");
    }

    if (updatedMavenOpts != null) {
      getLogger().message("Current MAVEN_OPTS = " + updatedMavenOpts);
    } else {
      getLogger().message("Current MAVEN_OPTS not set");
    }
  }

  private void logM2Home(final String initialM2Home, final String updatedM2Home) {
    if (initialM2Home != null) {
      getLogger().message("Initial M2_HOME = " + initialM2Home);
    } else {
      getLogger().message("Initial M2_HOME not set");
    }

    if (updatedM2Home != null) {
      getLogger().message("Current M2_HOME = " + updatedM2Home);
    } else {
      getLogger().message("Current M2_HOME not set");
    }
  }

  /**
   * Binding is on when the property evaluates true or any goal starts with "release:", so goals
   * like "release:prepare" always get the watcher in nested Maven processes.
   */
  private boolean shouldBindWatcherToNestedMavenProcesses(final NominalBuildEnvironment nominalEnv) {
    assert myMavenDescriptor != null;
    return MavenRunnerUtil.eval(nominalEnv.getSystemProps().get(BIND_WATCHER_TO_NESTED_MAVEN_PROCESSES_PROP), false) ||
           containsReleaseGoal(myRunnerParams.getGoals());
  }

  private static boolean containsReleaseGoal(List<String> goals) {
    for (String goal : goals) {
      if (goal.startsWith("release:")) return true;
    }
    return false;
  }

  /**
   * Defaults to true when the property is absent.
   */
  private static boolean shouldPassJvmArgsToNestedMavenProcesses(final NominalBuildEnvironment nominalEnv) {
    return MavenRunnerUtil.eval(nominalEnv.getSystemProps().get(PASS_JVM_ARGS_TO_NESTED_MAVEN_PROCESSES_PROP), true);
  }

  /**
   * For Maven 2 the installation's own bin/m2.conf is used as is. For later versions the bundled
   * resource is copied over teamcity.m2.conf in the build temp directory on every call, and a
   * missing resource or write failure becomes a RunBuildException.
   */
  private File getM2Conf(@NotNull final MavenDescriptor mavenDescriptor, @NotNull final NominalBuildEnvironment nominalEnv, boolean useWatcher) throws RunBuildException {
    final String m2ConfResourceName = useWatcher ? M2_CONF_RESOURCE_NAME : M2_CONF_NOWATCHER_RESOURCE_NAME;

    final File m2ConfFile;
    if (mavenDescriptor.getVersion().getMajorVersion() < 3) {
      m2ConfFile = new File(nominalEnv.getMavenHome(), "bin/m2.conf");
    } else {
      m2ConfFile = new File(myRunnerContext.getBuild().getBuildTempDirectory(), "teamcity.m2.conf");
      m2ConfFile.deleteOnExit();

      final InputStream m2ConfStream = getClass().getClassLoader().getResourceAsStream(m2ConfResourceName);
      if (m2ConfStream == null) {
        throw new RunBuildException("Cannot retrieve resource: " + m2ConfResourceName);
      } else {
        try {
          FileOutputStream os = new FileOutputStream(m2ConfFile);
          try {
            StreamUtil.copyStreamContent(m2ConfStream, os);
          } finally {
            FileUtil.close(os);
            FileUtil.close(m2ConfStream);
          }
        } catch (IOException e) {
          throw new RunBuildException("Unable to create " + m2ConfFile, e);
        }
      }
    }
    return m2ConfFile;
  }

  /**
   * Copies the nominal system properties, adds the watcher report and home paths only when a
   * watcher is used, and always overrides maven.home and classworlds.conf.
   */
  @NotNull
  private Map<String, String> getSystemProps(@NotNull final NominalBuildEnvironment nominalEnv, @Nullable final File mavenWatcherPath,
                                             @NotNull final File m2ConfFile) {
    Map<String, String> finalSystemProps = new HashMap<String, String>(nominalEnv.getSystemProps());
    if (mavenWatcherPath != null) {
      File buildInfoPath = new File(getBuild().getBuildTempDirectory(), "maven-build-info.xml");
      finalSystemProps.put(MAVEN_BUILD_INFO_PATH_PROP, buildInfoPath.getAbsolutePath());

      File mavenWatcherHome = mavenWatcherPath.getParentFile();
      finalSystemProps.put(MAVEN_WATCHER_HOME_PROP, mavenWatcherHome != null ? mavenWatcherHome.getAbsolutePath() : "");
    }
    finalSystemProps.put("maven.home", nominalEnv.getMavenHome());
    finalSystemProps.put("classworlds.conf", m2ConfFile.getAbsolutePath());

    // A user-supplied maven.repo.local is kept unless a private repository is requested: with the
    // property set and no private repo it stays, with a private repo it is replaced by the private
    // directory.
    boolean shouldSetMavenRepoLocal = !finalSystemProps.containsKey(MAVEN_REPO_LOCAL_PROP) || myRunnerParams.useOwnLocalRepo();
    if (myLocalRepo != null && shouldSetMavenRepoLocal) {
      File localRepoDirectory = myLocalRepo.getLocalRepoDirectory();
      finalSystemProps.put(MAVEN_REPO_LOCAL_PROP, MavenRunnerUtil.unifyPath(localRepoDirectory.getAbsolutePath()));
    }
    return finalSystemProps;
  }

  /**
   * The watcher is enabled unless the property reads as false. The candidate comes from the
   * properties or the plugin root, and is returned only if the file exists, with the outcome
   * logged either way.
   */
  @Nullable
  private File getWatcherPath(@NotNull Map<String, String> systemProps) {
    File mavenWatcherPath;

    boolean enableMavenWatcher = !MavenRunnerUtil.isFalse(systemProps.get(ENABLE_WATCHER_PROP));
    if (enableMavenWatcher) {
      File watcherPathCandidate = getWatcherPathFromProps(systemProps);
      if (watcherPathCandidate != null) {
        if (watcherPathCandidate.exists()) {
          mavenWatcherPath = watcherPathCandidate;
          getLogger().message("Using watcher: " + mavenWatcherPath.getAbsolutePath());
        } else {
          getLogger().message("Couldn't locate watcher: " + watcherPathCandidate.getAbsolutePath());
          mavenWatcherPath = null;
        }
      } else
        mavenWatcherPath = null;
    } else
      mavenWatcherPath = null;
    return mavenWatcherPath;
  }

  /**
   * Every path is followed by the platform separator, so jars /a.jar and /b.jar on Unix give
   * "/a.jar:/b.jar:".
   */
  private static String composeClasspath(final Collection<File> files) {
    final StringBuilder sb = new StringBuilder();
    for (File file : files) {
      sb.append(file.getAbsolutePath()).append(File.pathSeparator);
    }

    return sb.toString();
  }

  /**
   * User settings come first from the predefined temp file, then from a configured location
   * resolved against the checkout directory, and otherwise stay null so Maven uses its default.
   */
  @NotNull
  private NominalBuildEnvironment createNominalBuildEnvironment() {
    final String m2Home = myRunnerContext.getToolPath(MavenRunnerUtil.GENERAL_MAVEN_TOOL_NAME);
    String userSettingsPath = null;
    if (myTempSettingsFile != null) {
      userSettingsPath = myTempSettingsFile.getAbsolutePath();
    } else if (myRunnerParams.isUserSettingsPathProvided()) {
      String userSettingsLocation = myRunnerParams.getUserSettingsLocation();
      if (userSettingsLocation != null) {
        userSettingsPath = FileUtil.resolvePath(getBuild().getCheckoutDirectory(), userSettingsLocation).getPath();
      }
    }
    return new NominalBuildEnvironment(m2Home, userSettingsPath,
        JavaRunnerUtil.composeSystemProperties(getBuild(), getRunnerContext()),
        myMapFactory.createEnvironmentMap(myRunnerContext.getBuildParameters().getEnvironmentVariables()));
  }

  /**
   * Without the override property, the jar is expected at maven-watcher/maven-watcher-agent.jar
   * under the plugin root; existence is checked by the caller.
   */
  @Nullable
  private File getWatcherPathFromProps(@NotNull Map<String, String> systemProps) {
    // look for an alternate maven watcher in the system properties
    String alternateMavenWatcherPath = systemProps.get(MAVEN_WATCHER_AGENT_PATH_PROP);

    File mavenWatcherPath;
    if (alternateMavenWatcherPath != null) {
      mavenWatcherPath = new File(alternateMavenWatcherPath);
    } else {
      mavenWatcherPath = new File(myPluginDescriptor.getPluginRoot(), MAVEN_WATCHER_REL_PATH);
    }

    return mavenWatcherPath;
  }

  /**
   * A fresh status per process, since processFinished discards the previous one.
   */
  public void beforeProcessStarted() throws RunBuildException {
    myExecutionStatus = new MavenExecutionStatus();
  }

  @NotNull
  public TerminationAction interruptRequested() {
    // Interrupting stops the whole process tree, including any Maven processes the launcher
    // started.
    return TerminationAction.KILL_PROCESS_TREE;
  }

  public boolean isCommandLineLoggingEnabled() {
    return true;
  }

  /**
   * Maven-derived parameters are published as shared config parameters, and the build number is
   * read before and after because publishing them may change it; only a changed number is
   * announced with a buildNumber service message.
   */
  private void updateBuildNumber(@NotNull TCMavenProjectModel mavenProject) {
    final String buildNumber = getBuild().getBuildNumber();
    final Map<String, String> params = MavenRunnerUtil.extractMavenParameters(mavenProject);
    for (Map.Entry<String, String> entry : params.entrySet()) {
      getBuild().addSharedConfigParameter(entry.getKey(), entry.getValue());
    }

    final String newBuildNumber = getBuild().getBuildNumber();
    if (!newBuildNumber.equals(buildNumber)) {
      getLogger().message(new BuildNumber(newBuildNumber).asString());
    }
  }

  /**
   * Read errors are only logged: if the embedder still produced a project it is converted and
   * returned, otherwise null comes back and the caller warns that features may be unavailable.
   */
  @Nullable
  private TCMavenProjectModel readMavenProject(@NotNull final MavenEmbedderSession embedderSession) {
    TCMavenProjectModel mavenProject = null;    
    File pomFile = FileUtil.resolvePath(getBuild().getCheckoutDirectory(), myRunnerParams.getPomLocationWithDefaults());

    MavenRunnerParams.Profiles profiles = myRunnerParams.getProfiles();
    MavenExecutionResult mavenExecutionResult = embedderSession.getEmbedder().readProjectWithModules(pomFile,
        profiles.getActiveProfiles(), profiles.getInactiveProfiles());
    if (mavenExecutionResult.hasExceptions()) {
      logDiagnostics(mavenExecutionResult);
    }

    MavenProject rawProject = mavenExecutionResult.getMavenProject();
    if (rawProject != null) {
      mavenProject = MavenProjectModelConverter.mavenToTCProjectModel(rawProject);
    }
    return mavenProject;
  }

  /**
   * Only the first exception goes to the build log, as a warning; every exception, plus any
   * model-validation messages found in its causes, goes to the agent log.
   */
  private void logDiagnostics(MavenExecutionResult mavenExecutionResult) {
    if (mavenExecutionResult.getExceptions() != null && !mavenExecutionResult.getExceptions().isEmpty()) {
      BuildProgressLogger logger = getLogger();
      logger.logMessage(DefaultMessagesInfo.createTextMessage("Error reading Maven project: " +
          MavenUtil.composeMavenErrorMessage(mavenExecutionResult.getExceptions().get(0)), Status.WARNING));

      Loggers.AGENT.warn("Error reading Maven project");
      for (Exception e : mavenExecutionResult.getExceptions()) {
        Loggers.AGENT.warn(e);
        InvalidProjectModelException ipme = Util.unwrapCause(e, InvalidProjectModelException.class);
        if (ipme != null && ipme.getValidationResult() != null) {
          if (ipme.getValidationResult().getMessageCount() > 0) {
            Loggers.AGENT.warn("Validation results:");
          }
          List messages = ipme.getValidationResult().getMessages();
          for (Object message : messages) {
            Loggers.AGENT.warn(message.toString());
          }
        }
      }

    }
  }

  /**
   * Properties from the nominal environment are handed to the embedder so POM reading sees the
   * same env and system values as the real build.
   */
  @NotNull
  private MavenEmbedderSession createMavenEmbedderSession(@NotNull NominalBuildEnvironment nominalEnv) {
    MavenEmbedderSettings mavenSettings = new MavenEmbedderSettings();
    mavenSettings.setMavenHome(new File(nominalEnv.getMavenHome()));
    if (nominalEnv.getUserSettingsPath() != null) {
      mavenSettings.setUserSettingsFile(new File(nominalEnv.getUserSettingsPath()));
    }
    mavenSettings.setProperties(buildExecutionProperties(nominalEnv));

    return new MavenEmbedderSession(mavenSettings);
  }

  /**
   * Environment variables get an "env." prefix, so PATH becomes env.PATH; system properties are
   * added afterwards, so one with the same key replaces that entry.
   */
  @NotNull
  private Properties buildExecutionProperties(@NotNull NominalBuildEnvironment buildEnv) {
    Properties result = new Properties();

    for (Map.Entry<String, String> entry : buildEnv.getEnv().entrySet()) {
      result.put("env." + entry.getKey(), entry.getValue());
    }

    result.putAll(buildEnv.getSystemProps());
    return result;
  }

  /**
   * Every standard output line is counted before parsing so onErrorOutput can tell whether it sees
   * the very first line.
   */
  public void onStandardOutput(@NotNull final String text) {
    MavenExecutionStatus executionStatus = myExecutionStatus;
    assert executionStatus != null;
    executionStatus.incrementNumberOfLines();
    myParser.parseLine(text);
  }

  public void onErrorOutput(@NotNull final String text) {
    MavenExecutionStatus executionStatus = myExecutionStatus;
    assert executionStatus != null;
    int numberOfLines = executionStatus.getNumberOfLines();
    // Only when the first line of output on either stream starts with "unrecognized option:
    // -javaagent:", compared in lower case, is the JVM flagged as too old; the message is shown
    // later only if the process also fails.
    if (numberOfLines == 0 && text.toLowerCase().startsWith("unrecognized option: -javaagent:")) {
      executionStatus.setTooOldJavaDetected();
    }
    executionStatus.incrementNumberOfLines();
    getLogger().warning(text);
  }

  public void processStarted(@NotNull final String programCommandLine, @NotNull final File workingDirectory) {
  }

  /**
   * Resets the per-process status and the module cache after each process. The build info file is
   * looked up at the same temp path that getSystemProps gave the watcher, and a publishing failure
   * is logged as an error without changing the exit code.
   */
  public void processFinished(final int exitCode) {
    myLastExitCode = exitCode;
    MavenExecutionStatus executionStatus = myExecutionStatus;
    assert executionStatus != null;
    if (exitCode != 0 && executionStatus.isTooOldJavaDetected()) {
      logError("You've tried to execute Maven with Java older than 1.5. TeamCity Maven runner supports only Java version 1.5 and higher.", null);
    }
    myExecutionStatus = null;
    myModuleNames.clear();

    //publish build info, if file exists
    final File buildInfoFile = new File(getBuild().getBuildTempDirectory(), "maven-build-info.xml");
    if (buildInfoFile.exists()) {
      try {
        myPublisher.publishBuildInfo(getBuild(), buildInfoFile);
      } catch (BuildInfoPublisherException e) {
        logError("Maven build information wasn't published", e);
      }
    } else {
      LOG.warn("Maven build information file wasn't built");
    }
  }

  private void logError(@NotNull final String msg, @Nullable final Exception e) {
    LOG.error(msg, e);
    getLogger().error(msg);
    if (e != null) {
      getLogger().exception(e);
    }
  }

  /**
   * Traces: a non-incremental build goes null to MAIN (returns this), then MAIN to FINISHED
   * (null). An incremental build with dependencies goes to PREPARATION, then to MAIN only if the
   * last exit code is 0, then to FINISHED. Without dependencies, control falls through to the
   * PREPARATION branch with myLastExitCode still 0 and goes straight to MAIN.
   */
  public CommandExecution getNextCommand() throws RunBuildException {
    if (myExecutionPhase == null) {
      if (!myRunnerParams.isIncremental() || myChangeImpactAnalyzer == null) {
        myExecutionPhase = MavenRunnerExecutionPhase.MAIN;
        // We know nothing about Maven modules => can't separate build in phases
        return this;
      }
      final ChangeImpactAnalyzer cia = myChangeImpactAnalyzer;
      if (cia.getAllAffectedModules().isEmpty()) {
        getLogger().message("No modules affected by changed files detected");
        myExecutionPhase = MavenRunnerExecutionPhase.FINISHED;
        return null;
      }
      // OK, CIA results are here. Can separate build in phases
      myExecutionPhase = MavenRunnerExecutionPhase.PREPARATION;
      // There are some dependencies in a project - need to install them first
      if (!cia.getUpstreamModules().isEmpty()) {
        getLogger().message("*** Starting incremental build preparation phase ***");
        return this;
      } else {
        getLogger().message("*** Skipping incremental build preparation phase: there are no dependencies to build ***");
        // and then execute main build phase
      }
    }
    assert myExecutionPhase != null;
    if (myExecutionPhase.equals(MavenRunnerExecutionPhase.PREPARATION)) {
      if (myLastExitCode != 0) {
        // Preparation has failed => no sense to execute main phase
        myExecutionPhase = MavenRunnerExecutionPhase.FINISHED;
        return null;
      }
      if (myRunnerParams.isIncremental()) {
        getLogger().message("*** Starting incremental build main phase ***");
      }
      myExecutionPhase = MavenRunnerExecutionPhase.MAIN;
      return this;
    }
    // Main phase is finished
    myExecutionPhase = MavenRunnerExecutionPhase.FINISHED;
    return null;
  }

  /**
   * Per-process bookkeeping: the number of output lines seen on both streams, and whether the
   * first line showed that the JVM rejected the java agent option.
   */
  private static class MavenExecutionStatus {
    private int myNumberOfLines = 0;
    private boolean myTooOldJavaDetected = false;

    public MavenExecutionStatus() {
    }

    public int getNumberOfLines() {
      return myNumberOfLines;
    }

    public void incrementNumberOfLines() {
      myNumberOfLines++;
    }

    public boolean isTooOldJavaDetected() {
      return myTooOldJavaDetected;
    }

    public void setTooOldJavaDetected() {
      myTooOldJavaDetected = true;
    }
  }
}
