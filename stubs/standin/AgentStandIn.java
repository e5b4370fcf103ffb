// Stand-in for the build agent: creates the plug-in's parts as the agent does and runs one build with one step.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.AgentLifeCycleListener;
import jetbrains.buildServer.agent.AgentRuntimeProperties;
import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.agent.BuildFinishedStatus;
import jetbrains.buildServer.agent.BundledTool;
import jetbrains.buildServer.agent.BundledToolsRegistry;
import jetbrains.buildServer.agent.DirectoryCleanersProvider;
import jetbrains.buildServer.agent.ToolProvider;
import jetbrains.buildServer.agent.ToolProvidersRegistry;
import jetbrains.buildServer.agent.artifacts.ArtifactsWatcher;
import jetbrains.buildServer.agent.impl.BuildParametersMapsFactory;
import jetbrains.buildServer.agent.plugins.beans.PluginDescriptor;
import jetbrains.buildServer.agent.runner.CommandExecution;
import jetbrains.buildServer.agent.runner.MultiCommandBuildSession;
import jetbrains.buildServer.agent.runner.MultiCommandBuildSessionFactory;
import jetbrains.buildServer.agent.runner.ProgramCommandLine;
import jetbrains.buildServer.messages.serviceMessages.ServiceMessage;
import jetbrains.buildServer.messages.serviceMessages.ServiceMessageHandler;
import jetbrains.buildServer.messages.serviceMessages.ServiceMessagesRegister;
import jetbrains.buildServer.util.EventDispatcher;
import jetbrains.buildServer.util.FileUtil;
import jetbrains.maven.BuildInfoPublisherImpl;
import jetbrains.maven.LifecycleListener;
import jetbrains.maven.MavenBuildServiceFactory;
import jetbrains.maven.MavenToolProvider;
import jetbrains.maven.PrivateRepositoryCleaner;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * The agent's registries live here; the plug-in root is target/plugin, as the project's build
 * leaves it.
 */
public class AgentStandIn implements ToolProvidersRegistry, BundledToolsRegistry, ServiceMessagesRegister, ArtifactsWatcher,
                                     BuildAgentConfiguration, PluginDescriptor {
  private static final String USAGE = "Usage: AgentStandIn --checkout DIR [--agent DIR] [--runner name=value]... [--config name=value]...\n"
    + "  [--param system.name=value|env.NAME=value]... [--build-number PATTERN] [--changed PATH]... [--personal] [--clean]\n"
    + "  [--build-type ID] [--runner-type TYPE] [--free-space]";

  private final File myAgentDir;
  final List<ToolProvider> myToolProviders = new ArrayList<ToolProvider>();
  private final Map<String, File> myBundledTools = new HashMap<String, File>();
  private final Map<String, ServiceMessageHandler> myHandlers = new HashMap<String, ServiceMessageHandler>();
  private final EventDispatcher<AgentLifeCycleListener> myDispatcher = new EventDispatcher<AgentLifeCycleListener>();
  private final MultiCommandBuildSessionFactory myRunner;
  private final DirectoryCleanersProvider myCleanersProvider;
  private long myLastBuildId;
  private StandInBuild myBuild;

  /** The bundled Maven 2 and 3 are taken from apache-maven-2.2.1 and apache-maven-3.0.5 in the tools folder. */
  public AgentStandIn(File agentDir, File toolsDir) throws IOException {
    myAgentDir = agentDir.getAbsoluteFile();
    Logger.getRootLogger().removeAllAppenders();
    Logger.getRootLogger().addAppender(new FileAppender(new PatternLayout("%d %-5p [%c{1}] %m%n"), new File(myAgentDir, "logs/agent.log").getPath()));
    myBundledTools.put(MavenToolProvider.BUNDLED_MAVEN2_TOOL_NAME, new File(toolsDir, "apache-maven-2.2.1").getAbsoluteFile());
    myBundledTools.put(MavenToolProvider.BUNDLED_MAVEN3_TOOL_NAME, new File(toolsDir, "apache-maven-3.0.5").getAbsoluteFile());

    // The plug-in's five parts, made as the agent makes them.
    final MavenToolProvider mavenToolProvider = new MavenToolProvider(this, this);
    new LifecycleListener(myDispatcher, mavenToolProvider);
    final BuildInfoPublisherImpl publisher = new BuildInfoPublisherImpl(this, myDispatcher);
    myRunner = new MavenBuildServiceFactory(this, new BuildParametersMapsFactory(), this, publisher);
    myCleanersProvider = new PrivateRepositoryCleaner();
  }

  public static void main(String[] args) throws Exception {
    File agentDir = new File("target/agent");
    for (int i = 0; i + 1 < args.length; i++) {
      if (args[i].equals("--agent")) agentDir = new File(args[i + 1]);
    }
    final StandInBuild build = new AgentStandIn(agentDir, new File("target")).runBuild(args);
    System.exit(build.getStatus() == BuildFinishedStatus.FINISHED_SUCCESS ? 0 : 1);
  }

  /** Runs one build as the command line describes it; the build keeps its log and status. */
  public StandInBuild runBuild(String... args) throws IOException {
    final File tempDir = new File(myAgentDir, "temp/buildTmp");
    FileUtil.delete(tempDir);
    tempDir.mkdirs();
    final StandInBuild build = new StandInBuild(this, ++myLastBuildId, tempDir);
    boolean freeSpace = false;
    for (int i = 0; i < args.length; i++) {
      final String option = args[i];
      if (option.equals("--personal")) build.myPersonal = true;
      else if (option.equals("--clean")) build.myClean = true;
      else if (option.equals("--free-space")) freeSpace = true;
      else if (i + 1 >= args.length) throw new IllegalArgumentException(USAGE);
      else {
        final String value = args[++i];
        final int eq = value.indexOf('=');
        final String name = eq < 0 ? value : value.substring(0, eq);
        final String paramValue = eq < 0 ? "" : value.substring(eq + 1);
        switch (option) {
          case "--agent": break;
          case "--checkout": build.myCheckoutDir = new File(value).getAbsoluteFile().toPath().normalize().toFile(); break;
          case "--runner": build.myRunnerParameters.put(name, paramValue); break;
          case "--config": build.myConfigParameters.put(name, paramValue); break;
          case "--param":
            if (name.startsWith("env.")) build.myEnv.put(name.substring(4), paramValue);
            else if (name.startsWith("system.")) build.mySystemProperties.put(name.substring(7), paramValue);
            else build.myConfigParameters.put(name, paramValue);
            break;
          case "--build-number": build.myBuildNumberPattern = value; break;
          case "--changed": build.myChanges.add(() -> value); break;
          case "--build-type": build.myBuildTypeId = value; break;
          case "--runner-type": build.myRunType = value; break;
          default: throw new IllegalArgumentException("Unknown option " + option + "\n" + USAGE);
        }
      }
    }
    if (build.myCheckoutDir == null) throw new IllegalArgumentException(USAGE);
    build.myRunnerParameters.put(AgentRuntimeProperties.BUILD_CHECKOUT_DIR, build.myCheckoutDir.getPath());
    myBuild = build;

    if (freeSpace) freeDiskSpace(build);
    build.log("Build #" + build.getBuildId() + " started: " + build.getBuildNumber());
    // Only buildStarted and beforeBuildFinish are sent; the real agent also tells listeners when
    // each runner starts and finishes and when the build has finished, so code hooked only to
    // those events never runs here.
    myDispatcher.dispatch(l -> l.buildStarted(build));
    build.myStatus = runStep(build);
    myDispatcher.dispatch(l -> l.beforeBuildFinish(build, build.myStatus));
    build.log("Build #" + build.getBuildId() + " " + build.getBuildNumber() + " finished: "
              + (build.myStatus == BuildFinishedStatus.FINISHED_SUCCESS ? "SUCCESS" : "FAILURE"));
    return build;
  }

  private BuildFinishedStatus runStep(StandInBuild build) {
    if (!myRunner.getBuildRunnerInfo().getType().equals(build.getRunType()) || !myRunner.getBuildRunnerInfo().canRun(this)) {
      build.error("No runner for step type " + build.getRunType());
      return BuildFinishedStatus.FINISHED_FAILED;
    }
    MultiCommandBuildSession session = null;
    try {
      session = myRunner.createSession(build);
      session.sessionStarted();
      for (CommandExecution command; (command = session.getNextCommand()) != null; ) {
        command.beforeProcessStarted();
        runProcess(build, command);
      }
      return session.sessionFinished();
    } catch (RunBuildException | IOException | InterruptedException | RuntimeException e) {
      build.error(e.getMessage());
      if (session != null) session.sessionFinished();
      return BuildFinishedStatus.FINISHED_FAILED;
    }
  }

  private void runProcess(StandInBuild build, final CommandExecution command) throws RunBuildException, IOException, InterruptedException {
    final ProgramCommandLine commandLine = command.makeProgramCommandLine();
    final List<String> line = new ArrayList<String>();
    line.add(commandLine.getExecutablePath());
    line.addAll(commandLine.getArguments());
    final File workingDir = new File(commandLine.getWorkingDirectory());
    if (command.isCommandLineLoggingEnabled()) {
      build.message("Starting: " + String.join(" ", line));
      build.message("in directory: " + workingDir);
    }
    final ProcessBuilder processBuilder = new ProcessBuilder(line).directory(workingDir);
    processBuilder.environment().clear();
    processBuilder.environment().putAll(commandLine.getEnvironment());
    final Process process = processBuilder.start();
    command.processStarted(String.join(" ", line), workingDir);
    final Thread errors = new Thread(() -> readLines(process.getErrorStream(), command, true));
    errors.start();
    readLines(process.getInputStream(), command, false);
    errors.join();
    final int exitCode = process.waitFor();
    build.message("Process exited with code " + exitCode);
    command.processFinished(exitCode);
  }

  private static void readLines(InputStream stream, CommandExecution command, boolean errors) {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
      for (String text; (text = reader.readLine()) != null; ) {
        synchronized (command) {
          if (errors) command.onErrorOutput(text);
          else command.onStandardOutput(text);
        }
      }
    } catch (IOException e) {
      Logger.getLogger(AgentStandIn.class).warn("Output of the process could not be read", e);
    }
  }

  /** Asks the plug-in for folders to delete, then deletes them, the least recently used first. */
  private void freeDiskSpace(StandInBuild build) {
    record Cleaner(File dir, Date lastUsed, Runnable cleaner) {}
    final List<Cleaner> cleaners = new ArrayList<Cleaner>();
    myCleanersProvider.registerDirectoryCleaners(build, (dir, lastUsed, cleaner) -> cleaners.add(new Cleaner(dir, lastUsed, cleaner)));
    // Every registered folder is cleaned, oldest first, however much space is already free; the
    // real agent asks for cleaning only when it runs short of disk space.
    cleaners.sort(Comparator.comparing(Cleaner::lastUsed));
    for (Cleaner cleaner : cleaners) {
      build.log("Freeing disk space (" + myCleanersProvider.getCleanerName() + "): " + cleaner.dir() + ", last used " + cleaner.lastUsed());
      cleaner.cleaner().run();
    }
  }

  /**
   * A message name with no registered handler is dropped; the real agent also acts on its own
   * service messages, such as setting the build number, setting a parameter or publishing
   * artifacts, and none of these take effect here.
   */
  void handle(ServiceMessage message) {
    final ServiceMessageHandler handler = myHandlers.get(message.getMessageName());
    if (handler != null) handler.handle(message);
  }

  public void registerToolProvider(ToolProvider provider) {
    myToolProviders.add(provider);
  }

  public BundledTool findTool(String toolName) {
    final File root = myBundledTools.get(toolName);
    return root == null ? null : () -> root;
  }

  public void registerHandler(String messageName, ServiceMessageHandler handler) {
    myHandlers.put(messageName, handler);
  }

  public void removeHandler(String messageName) {
    myHandlers.remove(messageName);
  }

  /** Copies "source => target folder" into the build's artifacts folder under the agent. */
  public void addNewArtifactsPath(String artifactsPath) {
    final String[] parts = artifactsPath.split("=>");
    final File source = new File(parts[0].trim());
    final File target = new File(getArtifactsDirectory(myBuild.getBuildId()), parts.length > 1 ? parts[1].trim() : "");
    try {
      FileUtil.copy(source, new File(target, source.getName()));
      myBuild.log("[artifact] " + source.getName() + " published to " + target);
    } catch (IOException e) {
      myBuild.error("Artifact " + source + " was not published: " + e.getMessage());
    }
  }

  public File getArtifactsDirectory(long buildId) {
    return new File(myAgentDir, "artifacts/" + buildId);
  }

  public File getCacheDirectory(String key) {
    final File dir = new File(myAgentDir, "cache/" + key);
    dir.mkdirs();
    return dir;
  }

  public File getPluginRoot() {
    return new File("target/plugin").getAbsoluteFile();
  }
}
