// Stand-in for the build agent's API: a listener that ignores every build event.
package jetbrains.buildServer.agent;

public class AgentLifeCycleAdapter implements AgentLifeCycleListener {
  public void buildStarted(AgentRunningBuild runningBuild) {
  }

  public void beforeBuildFinish(AgentRunningBuild build, BuildFinishedStatus buildStatus) {
  }
}
