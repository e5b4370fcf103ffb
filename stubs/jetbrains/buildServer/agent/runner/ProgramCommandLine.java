// Stand-in for the build agent's API: a process for the agent to start.
package jetbrains.buildServer.agent.runner;

import java.util.List;
import java.util.Map;

public interface ProgramCommandLine {
  String getExecutablePath();

  String getWorkingDirectory();

  List<String> getArguments();

  Map<String, String> getEnvironment();
}
