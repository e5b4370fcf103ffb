// Stand-in for the build agent's API: a plug-in part that tells where a tool is.
package jetbrains.buildServer.agent;

public interface ToolProvider {
  boolean supports(String toolName);

  String getPath(String toolName) throws ToolCannotBeFoundException;

  String getPath(String toolName, AgentRunningBuild build, BuildRunnerContext runner) throws ToolCannotBeFoundException;
}
