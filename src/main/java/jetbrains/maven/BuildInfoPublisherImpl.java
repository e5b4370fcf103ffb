/*
 * Publishes Maven build info files as build artifacts, numbering them per build. Each
 * publishBuildInfo call reads the build's counter from a map keyed by build id, copies the file
 * under the build's temp directory with a name derived from the counter, packs the copy and
 * registers the packed file with the artifacts watcher. A lifecycle listener added in the
 * constructor drops the build's counter when that build is about to finish.
 */
package jetbrains.maven;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jetbrains.buildServer.agent.AgentLifeCycleAdapter;
import jetbrains.buildServer.agent.AgentLifeCycleListener;
import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildFinishedStatus;
import jetbrains.buildServer.agent.artifacts.ArtifactsWatcher;
import jetbrains.buildServer.maven.util.MavenUtil;
import jetbrains.buildServer.util.ArchiveUtil;
import jetbrains.buildServer.util.EventDispatcher;
import jetbrains.buildServer.util.FileUtil;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BuildInfoPublisherImpl
  implements BuildInfoPublisher
{
  private static final Logger LOG = Logger.getLogger(BuildInfoPublisherImpl.class);

  private static final String BUILD_INFO_TMP_DIR = ".tc-maven-bi";

  @NotNull
  private final ArtifactsWatcher myArtifacts;

  /**
   * Next number to hand out for each build id; a missing entry stands for 0.
   */
  @NotNull
  private final Map<Long, Integer> mySequences;

  public BuildInfoPublisherImpl(@NotNull ArtifactsWatcher artifacts,
                                @NotNull EventDispatcher<AgentLifeCycleListener> agentDispatcher)
  {
    mySequences = new HashMap<Long, Integer>();
    myArtifacts = artifacts;
    agentDispatcher.addListener(new AgentLifeCycleAdapter()
    {
      @Override
      public void beforeBuildFinish(@NotNull AgentRunningBuild build, @NotNull BuildFinishedStatus buildStatus)
      {
        mySequences.remove(build.getBuildId());
      }
    });
  }

  public void publishBuildInfo(@NotNull AgentRunningBuild build, @NotNull File buildInfoFile)
    throws BuildInfoPublisherException
  {
    try {
      // The first call for a build gets 0, the next 1, and so on.
      int currentNumber = getCurrentNumber(build.getBuildId());
      String newName = MavenUtil.buildInfoFileName(currentNumber);
      File newBuildInfoFile = new File(build.getBuildTempDirectory(), BUILD_INFO_TMP_DIR + "/" + newName);
      FileUtil.copy(buildInfoFile, newBuildInfoFile);
      packAndPublish(newBuildInfoFile);
      // Advanced only after copy and publish both succeed; if either throws IOException the
      // counter stays put and the next call reuses the same number.
      setCurrentNumber(build.getBuildId(), currentNumber + 1);
    }
    catch (IOException e) {
      throw new BuildInfoPublisherException("Unable to publish maven build info", e);
    }
  }

  private void packAndPublish(File buildInfoFile)
          throws IOException {
    File packedBuildInfoFile = ArchiveUtil.packFile(buildInfoFile);
    LOG.info("maven build information file was packed to " + packedBuildInfoFile);
    // Uses the artifact path rule form source => target, so the packed file is published into the
    // .teamcity directory of the build's artifacts.
    myArtifacts.addNewArtifactsPath(packedBuildInfoFile.getAbsolutePath() + " => " +
    ".teamcity");
  }

  private void setCurrentNumber(long key, int value)
  {
    mySequences.put(key, value);
  }

  /**
   * The id is boxed to Long here and in setCurrentNumber, so get and put use equal keys.
   */
  private int getCurrentNumber(@NotNull final Long key)
  {
    Integer current = mySequences.get(key);
    return current != null ? current.intValue() : 0;
  }
}
