// Stand-in for the build agent's API: the service message that sets the build number.
package jetbrains.buildServer.messages.serviceMessages;

import java.util.Collections;

public class BuildNumber extends ServiceMessage {
  public BuildNumber(String buildNumber) {
    super("buildNumber", buildNumber, Collections.<String, String>emptyMap());
  }
}
