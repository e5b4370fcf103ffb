// Stand-in for the build agent's API: the parameters of a build step (env.*, system.* and the rest).
package jetbrains.buildServer.agent;

import java.util.Map;

public interface BuildParametersMap {
  Map<String, String> getEnvironmentVariables();

  Map<String, String> getSystemProperties();

  Map<String, String> getAllParameters();
}
