// Stand-in for the build agent's API: the registry of tool providers.
package jetbrains.buildServer.agent;

public interface ToolProvidersRegistry {
  void registerToolProvider(ToolProvider provider);
}
