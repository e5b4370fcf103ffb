// Stand-in for the build agent's API: a command line that could not be made.
package jetbrains.buildServer.agent.runner;

public class CannotBuildCommandLineException extends Exception {
  public CannotBuildCommandLineException(String message) {
    super(message);
  }
}
