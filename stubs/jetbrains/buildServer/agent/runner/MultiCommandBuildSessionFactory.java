// Stand-in for the build agent's API: a build runner made of sessions.
package jetbrains.buildServer.agent.runner;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.AgentBuildRunnerInfo;
import jetbrains.buildServer.agent.BuildRunnerContext;

public interface MultiCommandBuildSessionFactory {
  MultiCommandBuildSession createSession(BuildRunnerContext runnerContext) throws RunBuildException;

  AgentBuildRunnerInfo getBuildRunnerInfo();
}
