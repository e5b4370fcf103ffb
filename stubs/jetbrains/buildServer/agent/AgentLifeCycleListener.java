// Stand-in for the build agent's API: build events that the agent sends to plug-ins.
package jetbrains.buildServer.agent;

public interface AgentLifeCycleListener {
  void buildStarted(AgentRunningBuild runningBuild);

  void beforeBuildFinish(AgentRunningBuild build, BuildFinishedStatus buildStatus);
}
