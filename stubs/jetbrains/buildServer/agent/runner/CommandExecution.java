// Stand-in for the build agent's API: one process of a build step.
package jetbrains.buildServer.agent.runner;

import java.io.File;

import jetbrains.buildServer.RunBuildException;

public interface CommandExecution {
  void beforeProcessStarted() throws RunBuildException;

  ProgramCommandLine makeProgramCommandLine() throws RunBuildException;

  TerminationAction interruptRequested();

  boolean isCommandLineLoggingEnabled();

  void processStarted(String programCommandLine, File workingDirectory);

  void onStandardOutput(String text);

  void onErrorOutput(String text);

  void processFinished(int exitCode);
}
