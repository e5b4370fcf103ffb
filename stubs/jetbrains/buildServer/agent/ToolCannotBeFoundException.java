// Stand-in for the build agent's API: a tool that no provider could find.
package jetbrains.buildServer.agent;

public class ToolCannotBeFoundException extends RuntimeException {
  public ToolCannotBeFoundException(String message) {
    super(message);
  }
}
