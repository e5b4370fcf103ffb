// Stand-in for the build agent's API: one build step as the agent hands it to a runner.
package jetbrains.buildServer.agent;

import java.io.File;
import java.util.Collection;
import java.util.Map;

public interface BuildRunnerContext {
  AgentRunningBuild getBuild();

  Map<String, String> getRunnerParameters();

  Map<String, String> getConfigParameters();

  BuildParametersMap getBuildParameters();

  String getToolPath(String toolName) throws ToolCannotBeFoundException;

  File getWorkingDirectory();

  /** True when a parameter of the step refers to one of the names as %name%. */
  boolean parametersHaveReferencesTo(Collection<String> names);
}
