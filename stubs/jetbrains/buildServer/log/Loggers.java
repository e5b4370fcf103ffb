// Stand-in for the build agent's API: the agent's log.
package jetbrains.buildServer.log;

import org.apache.log4j.Logger;

public class Loggers {
  public static final Logger AGENT = Logger.getLogger("agent");
}
