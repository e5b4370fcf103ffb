// Stand-in for the build agent's API: a build step that runs one process after another.
package jetbrains.buildServer.agent.runner;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.BuildFinishedStatus;

public interface MultiCommandBuildSession {
  void sessionStarted() throws RunBuildException;

  /** The next process to run, or null when the step is done. */
  CommandExecution getNextCommand() throws RunBuildException;

  BuildFinishedStatus sessionFinished();
}
