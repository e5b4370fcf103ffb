// Stand-in for the build agent's API: the list of folders the agent may delete to free disk space.
package jetbrains.buildServer.agent;

import java.io.File;
import java.util.Date;

public interface DirectoryCleanersRegistry {
  void addCleaner(File directory, Date lastUsed, Runnable cleaner);
}
