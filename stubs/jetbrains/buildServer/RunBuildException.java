// Stand-in for the build agent's API: a checked failure of a build step.
package jetbrains.buildServer;

public class RunBuildException extends Exception {
  public RunBuildException(String message) {
    super(message);
  }

  public RunBuildException(String message, Throwable cause) {
    super(message, cause);
  }

  public RunBuildException(String message, Throwable cause, String type) {
    super(message, cause);
  }
}
