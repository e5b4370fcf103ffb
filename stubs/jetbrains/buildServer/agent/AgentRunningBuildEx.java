// Stand-in for the build agent's API: a running build that also tells its steps.
package jetbrains.buildServer.agent;

import java.util.List;

import jetbrains.buildServer.agent.impl.parameters.BuildRunnerSettings;

public interface AgentRunningBuildEx extends AgentRunningBuild {
  List<BuildRunnerSettings> getRunnersSettings();
}
