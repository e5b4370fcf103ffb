// Stand-in for the build agent's API: a tool that ships with the agent.
package jetbrains.buildServer.agent;

import java.io.File;

public interface BundledTool {
  File getRootPath();
}
