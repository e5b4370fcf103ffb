// Stand-in for the build agent's API: what the agent asks of a build runner.
package jetbrains.buildServer.agent;

public interface AgentBuildRunnerInfo {
  String getType();

  boolean canRun(BuildAgentConfiguration agentConfiguration);
}
