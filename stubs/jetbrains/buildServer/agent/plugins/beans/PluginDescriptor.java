// Stand-in for the build agent's API: where the plug-in is unpacked on the agent.
package jetbrains.buildServer.agent.plugins.beans;

import java.io.File;

public interface PluginDescriptor {
  File getPluginRoot();
}
