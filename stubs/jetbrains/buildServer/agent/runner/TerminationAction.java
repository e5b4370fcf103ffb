// Stand-in for the build agent's API: what the agent does when a step is interrupted.
package jetbrains.buildServer.agent.runner;

public enum TerminationAction {
  KILL_PROCESS_TREE
}
