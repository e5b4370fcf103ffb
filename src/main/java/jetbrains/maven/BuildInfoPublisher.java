package jetbrains.maven;

import java.io.File;

import jetbrains.buildServer.agent.AgentRunningBuild;

import org.jetbrains.annotations.NotNull;

/**
 * Publishes build information
 */
public interface BuildInfoPublisher
{
  /**
   * Assigns an incremented number to the given build info file and
   * then publishes it as an artifact of the given build.
   *
   * @param buildInfoFile a build info file
   * @param build the current build
   * @throws BuildInfoPublisherException if an error occurs when publishing
   * build info
   */
  void publishBuildInfo(@NotNull AgentRunningBuild build, @NotNull File buildInfoFile)
    throws BuildInfoPublisherException;
}
