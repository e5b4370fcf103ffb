/*
 * Prepares Maven runner steps when a build starts on the agent; the listener registers itself with
 * the agent dispatcher in its constructor. Builds without Maven steps are left alone; for a clean
 * build the private repository is cleaned if the steps use one, and then shared parameters from
 * the Maven tool provider are added.
 */
package jetbrains.maven;

import java.util.Collection;

import jetbrains.buildServer.agent.AgentLifeCycleAdapter;
import jetbrains.buildServer.agent.AgentLifeCycleListener;
import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.impl.parameters.BuildRunnerSettings;
import jetbrains.buildServer.util.EventDispatcher;

import org.jetbrains.annotations.NotNull;

public class LifecycleListener
  extends AgentLifeCycleAdapter
{
  @NotNull
  private final MavenToolProvider myMavenProvider;

  public LifecycleListener(@NotNull EventDispatcher<AgentLifeCycleListener> disp,
                           @NotNull MavenToolProvider mavenProvider)
  {
    super();
    myMavenProvider = mavenProvider;
    disp.addListener(this);
  }

  @Override
  public void buildStarted(@NotNull AgentRunningBuild runningBuild)
  {
    Collection<BuildRunnerSettings> mavenRunners = MavenRunnerUtil.getMavenRunnerSteps(runningBuild);
    if (mavenRunners.isEmpty()) return;
    if (runningBuild.isCleanBuild()) MavenRunnerUtil.cleanPrivateRepoIfUsed(runningBuild, mavenRunners);
    MavenRunnerUtil.addSharedParamsOnBuildStarted(runningBuild, myMavenProvider);
  }
}
