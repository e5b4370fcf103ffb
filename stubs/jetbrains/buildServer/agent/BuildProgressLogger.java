// Stand-in for the build agent's API: the build log.
package jetbrains.buildServer.agent;

import jetbrains.buildServer.messages.BuildMessage1;

public interface BuildProgressLogger {
  void message(String message);

  void warning(String message);

  void error(String message);

  void exception(Throwable th);

  void logMessage(BuildMessage1 message);
}
