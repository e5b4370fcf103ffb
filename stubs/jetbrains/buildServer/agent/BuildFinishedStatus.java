// Stand-in for the build agent's API: how a build step or build ended.
package jetbrains.buildServer.agent;

public enum BuildFinishedStatus {
  FINISHED_SUCCESS, FINISHED_FAILED
}
