// Stand-in for the build agent's API: the registry of tools that ship with the agent.
package jetbrains.buildServer.agent;

public interface BundledToolsRegistry {
  BundledTool findTool(String toolName);
}
