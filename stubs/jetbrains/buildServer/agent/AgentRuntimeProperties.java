// Stand-in for the build agent's API: names of the parameters that the agent adds to each step.
package jetbrains.buildServer.agent;

import java.util.Map;

public class AgentRuntimeProperties {
  public static final String BUILD_CHECKOUT_DIR = "teamcity.build.checkoutDir";

  public static String getCheckoutDir(Map<String, String> runnerParameters) {
    return runnerParameters.get(BUILD_CHECKOUT_DIR);
  }
}
