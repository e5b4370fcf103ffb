// Stand-in for the build agent's running build: one build with one step, its parameters and its build log.
package standin;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.AgentRunningBuildEx;
import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.agent.BuildFinishedStatus;
import jetbrains.buildServer.agent.BuildParametersMap;
import jetbrains.buildServer.agent.BuildProgressLogger;
import jetbrains.buildServer.agent.BuildRunnerContext;
import jetbrains.buildServer.agent.DirectoryCleanersProviderContext;
import jetbrains.buildServer.agent.ToolCannotBeFoundException;
import jetbrains.buildServer.agent.ToolProvider;
import jetbrains.buildServer.agent.impl.parameters.BuildRunnerSettings;
import jetbrains.buildServer.messages.BuildMessage1;
import jetbrains.buildServer.messages.DefaultMessagesInfo;
import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.messages.serviceMessages.ServiceMessage;
import jetbrains.buildServer.vcs.VcsChangeInfo;

/**
 * The build is also its only step's runner context and settings, its parameters and its log.
 */
public class StandInBuild implements AgentRunningBuildEx, BuildRunnerContext, BuildRunnerSettings, BuildProgressLogger,
                                     BuildParametersMap, DirectoryCleanersProviderContext {
  private static final java.util.regex.Pattern REFERENCE = java.util.regex.Pattern.compile("%([^%\\s]+)%");

  private final AgentStandIn myAgent;
  private final long myBuildId;
  private final File myTempDir;
  String myBuildTypeId = "bt1";
  String myRunType = "Maven2";
  String myBuildNumberPattern = "%build.counter%";
  File myCheckoutDir;
  boolean myPersonal;
  boolean myClean;
  final Map<String, String> myRunnerParameters = new LinkedHashMap<String, String>();
  final Map<String, String> myConfigParameters = new LinkedHashMap<String, String>();
  final Map<String, String> myEnv = new LinkedHashMap<String, String>();
  final Map<String, String> mySystemProperties = new LinkedHashMap<String, String>();
  final List<VcsChangeInfo> myChanges = new ArrayList<VcsChangeInfo>();
  private final List<String> myLog = Collections.synchronizedList(new ArrayList<String>());
  BuildFinishedStatus myStatus;

  StandInBuild(AgentStandIn agent, long buildId, File tempDir) {
    myAgent = agent;
    myBuildId = buildId;
    myTempDir = tempDir;
    myConfigParameters.put("build.counter", String.valueOf(buildId));
  }

  /** Every line of the build log so far, as printed. */
  public List<String> getLog() {
    return myLog;
  }

  public BuildFinishedStatus getStatus() {
    return myStatus;
  }

  public long getBuildId() {
    return myBuildId;
  }

  public String getBuildTypeId() {
    return myBuildTypeId;
  }

  public String getBuildNumber() {
    // The pattern is resolved again on each call from the current parameters, so a parameter added
    // during the build changes the number; the real build number is fixed when the build starts
    // unless a service message changes it.
    return resolve(myBuildNumberPattern);
  }

  public File getBuildTempDirectory() {
    return myTempDir;
  }

  public File getCheckoutDirectory() {
    return myCheckoutDir;
  }

  public BuildAgentConfiguration getAgentConfiguration() {
    return myAgent;
  }

  public BuildProgressLogger getBuildLogger() {
    return this;
  }

  public boolean isPersonal() {
    return myPersonal;
  }

  public boolean isCleanBuild() {
    return myClean;
  }

  public List<VcsChangeInfo> getVcsChanges() {
    // A build's changes are either all personal or all regular here; a real personal build carries
    // both its regular changes and the personal ones.
    return myPersonal ? Collections.<VcsChangeInfo>emptyList() : myChanges;
  }

  public List<VcsChangeInfo> getPersonalVcsChanges() {
    return myPersonal ? myChanges : Collections.<VcsChangeInfo>emptyList();
  }

  public void addSharedConfigParameter(String key, String value) {
    myConfigParameters.put(key, value);
    log("[parameter] " + key + " = " + value);
  }

  public List<BuildRunnerSettings> getRunnersSettings() {
    return Collections.<BuildRunnerSettings>singletonList(this);
  }

  public String getRunType() {
    return myRunType;
  }

  public AgentRunningBuild getBuild() {
    return this;
  }

  public AgentRunningBuild getRunningBuild() {
    return this;
  }

  public Map<String, String> getRunnerParameters() {
    return myRunnerParameters;
  }

  public Map<String, String> getConfigParameters() {
    return myConfigParameters;
  }

  public BuildParametersMap getBuildParameters() {
    return this;
  }

  /** The agent's own environment with the build's env.* parameters over it. */
  public Map<String, String> getEnvironmentVariables() {
    final Map<String, String> env = new HashMap<String, String>(System.getenv());
    env.putAll(myEnv);
    return env;
  }

  public Map<String, String> getSystemProperties() {
    return mySystemProperties;
  }

  public Map<String, String> getAllParameters() {
    final Map<String, String> all = new HashMap<String, String>(myConfigParameters);
    for (Map.Entry<String, String> e : getEnvironmentVariables().entrySet()) all.put("env." + e.getKey(), e.getValue());
    for (Map.Entry<String, String> e : mySystemProperties.entrySet()) all.put("system." + e.getKey(), e.getValue());
    return all;
  }

  public String getToolPath(String toolName) throws ToolCannotBeFoundException {
    for (ToolProvider provider : myAgent.myToolProviders) {
      if (provider.supports(toolName)) return provider.getPath(toolName, this, this);
    }
    throw new ToolCannotBeFoundException("No provider for tool " + toolName);
  }

  public File getWorkingDirectory() {
    return myCheckoutDir;
  }

  public boolean parametersHaveReferencesTo(Collection<String> names) {
    for (Map<String, String> map : List.of(myRunnerParameters, myConfigParameters, myEnv, mySystemProperties)) {
      for (String value : map.values()) {
        final Matcher m = REFERENCE.matcher(value);
        while (m.find()) {
          if (names.contains(m.group(1))) return true;
        }
      }
    }
    return false;
  }

  /** Replaces each %name% with the parameter's current value; unknown names stay. */
  private String resolve(String text) {
    final Map<String, String> all = getAllParameters();
    final Matcher m = REFERENCE.matcher(text);
    final StringBuffer sb = new StringBuffer();
    while (m.find()) {
      final String value = all.get(m.group(1));
      // Each reference is replaced once, so a value that itself holds %name% stays as it is,
      // whereas the real agent resolves references inside referenced values too.
      m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
    }
    return m.appendTail(sb).toString();
  }

  public void message(String message) {
    logMessage(DefaultMessagesInfo.createTextMessage(message));
  }

  public void warning(String message) {
    logMessage(DefaultMessagesInfo.createTextMessage(message, Status.WARNING));
  }

  public void error(String message) {
    logMessage(DefaultMessagesInfo.createTextMessage(message, Status.ERROR));
  }

  public void exception(Throwable th) {
    final StringWriter trace = new StringWriter();
    th.printStackTrace(new PrintWriter(trace));
    error(trace.toString().trim());
  }

  /** Prints the message; a service message in its text goes to the handler registered for its name. */
  public synchronized void logMessage(BuildMessage1 message) {
    if (BuildMessage1.BLOCK_START.equals(message.getType())) {
      log("[block start] " + message.getText() + " (" + message.getBlockType() + ")");
    } else if (BuildMessage1.BLOCK_END.equals(message.getType())) {
      log("[block end] " + message.getText() + " (" + message.getBlockType() + ")");
    } else {
      final ServiceMessage serviceMessage = ServiceMessage.parse(message.getText());
      if (serviceMessage != null) {
        log("[service message] " + message.getText());
        myAgent.handle(serviceMessage);
      } else {
        log((message.getStatus() == Status.NORMAL ? "" : "[" + message.getStatus().name().toLowerCase() + "] ") + message.getText());
      }
    }
  }

  synchronized void log(String line) {
    myLog.add(line);
    System.out.println(line);
  }
}
