// Stand-in for the build agent's API: the factory of environment maps.
package jetbrains.buildServer.agent.impl;

import java.util.HashMap;
import java.util.Map;

public class BuildParametersMapsFactory {
  public Map<String, String> createEnvironmentMap() {
    return new HashMap<String, String>();
  }

  public Map<String, String> createEnvironmentMap(Map<String, String> env) {
    return new HashMap<String, String>(env);
  }
}
