// Stand-in for the build agent's API: the agent's configuration.
package jetbrains.buildServer.agent;

import java.io.File;

public interface BuildAgentConfiguration {
  /** The agent's cache folder for the given key; it exists when returned. */
  File getCacheDirectory(String key);
}
