// Stand-in for the build agent's API: the build for which the agent frees disk space.
package jetbrains.buildServer.agent;

public interface DirectoryCleanersProviderContext {
  AgentRunningBuild getRunningBuild();
}
