// Stand-in for the build agent's API: the build that the agent is running.
package jetbrains.buildServer.agent;

import java.io.File;
import java.util.List;

import jetbrains.buildServer.vcs.VcsChangeInfo;

public interface AgentRunningBuild {
  long getBuildId();

  String getBuildTypeId();

  /** The build number pattern with its %name% references resolved against the current parameters. */
  String getBuildNumber();

  File getBuildTempDirectory();

  File getCheckoutDirectory();

  BuildAgentConfiguration getAgentConfiguration();

  BuildProgressLogger getBuildLogger();

  boolean isPersonal();

  boolean isCleanBuild();

  List<VcsChangeInfo> getVcsChanges();

  List<VcsChangeInfo> getPersonalVcsChanges();

  void addSharedConfigParameter(String key, String value);
}
