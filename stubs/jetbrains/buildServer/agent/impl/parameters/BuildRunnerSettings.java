// Stand-in for the build agent's API: the settings of one build step.
package jetbrains.buildServer.agent.impl.parameters;

import java.util.Map;

public interface BuildRunnerSettings {
  String getRunType();

  Map<String, String> getRunnerParameters();
}
