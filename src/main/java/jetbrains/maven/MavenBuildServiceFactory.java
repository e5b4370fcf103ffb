/*
 * Plugs the Maven runner into the build agent by acting as both the runner's info and its session
 * factory. The constructor stores the plugin descriptor, the parameter-map factory, the
 * service-message register and the build info publisher. Each createSession call passes these
 * shared objects, together with that build's runner context, to a new MavenBuildService.
 */
package jetbrains.maven;

import jetbrains.buildServer.RunBuildException;
import jetbrains.buildServer.agent.AgentBuildRunnerInfo;
import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.agent.BuildRunnerContext;
import jetbrains.buildServer.agent.impl.BuildParametersMapsFactory;
import jetbrains.buildServer.agent.plugins.beans.PluginDescriptor;
import jetbrains.buildServer.agent.runner.MultiCommandBuildSession;
import jetbrains.buildServer.agent.runner.MultiCommandBuildSessionFactory;
import jetbrains.buildServer.messages.serviceMessages.ServiceMessagesRegister;

import org.jetbrains.annotations.NotNull;

public class MavenBuildServiceFactory implements MultiCommandBuildSessionFactory, AgentBuildRunnerInfo {
  @NotNull
  private final BuildParametersMapsFactory myMapFactory;
  @NotNull
  private final PluginDescriptor myPluginDescriptor;
  @NotNull
  private final ServiceMessagesRegister myServiceMessageRegister;
  @NotNull
  private final BuildInfoPublisher myPublisher;

  public MavenBuildServiceFactory(@NotNull final PluginDescriptor pluginDescriptor,
                                  @NotNull final BuildParametersMapsFactory mapFactory,
                                  @NotNull final ServiceMessagesRegister register,
                                  @NotNull final BuildInfoPublisher publisher) {
    myPluginDescriptor = pluginDescriptor;
    myMapFactory = mapFactory;
    myServiceMessageRegister = register;
    myPublisher = publisher;
  }

  @NotNull
  public MultiCommandBuildSession createSession(@NotNull final BuildRunnerContext runnerContext) throws RunBuildException {
    // A new session is made for each call, while the four collaborators are shared by all
    // sessions.
    return new MavenBuildService(myPluginDescriptor, myMapFactory, myServiceMessageRegister, myPublisher, runnerContext);
  }

  @NotNull
  public AgentBuildRunnerInfo getBuildRunnerInfo() {
    // The factory describes itself, so getType and canRun below serve as the runner info.
    return this;
  }

  @NotNull
  public String getType() {
    // The runner type string this factory answers for.
    return "Maven2";
  }

  public boolean canRun(@NotNull final BuildAgentConfiguration agentConfiguration) {
    // No agent is excluded, whatever its configuration.
    return true;
  }
}
