// Stand-in for the build agent's API: helpers of java build steps.
package jetbrains.buildServer.agent.runner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildRunnerContext;
import jetbrains.buildServer.runner.CommandLineArgumentsUtil;
import jetbrains.buildServer.util.FileUtil;

public class JavaRunnerUtil {
  /** The step's system.* parameters, without the prefix. */
  public static Map<String, String> composeSystemProperties(AgentRunningBuild build, BuildRunnerContext runner) {
    return new HashMap<String, String>(runner.getBuildParameters().getSystemProperties());
  }

  /** The given home (relative to the checkout folder), else env.JAVA_HOME, else the running JVM's. */
  public static String findJavaHome(String javaHome, Map<String, String> buildParameters, String checkoutDir) {
    if (javaHome != null && javaHome.trim().length() > 0) {
      return FileUtil.resolvePath(new java.io.File(checkoutDir == null ? "." : checkoutDir), javaHome.trim()).getPath();
    }
    final String env = buildParameters.get("env.JAVA_HOME");
    return env != null ? env : System.getProperty("java.home");
  }

  public static List<String> extractJvmArgs(String jvmArgs) {
    return CommandLineArgumentsUtil.extractArguments(jvmArgs);
  }
}
