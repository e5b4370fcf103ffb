// Stand-in for the build agent's API: publishing of build artifacts.
package jetbrains.buildServer.agent.artifacts;

public interface ArtifactsWatcher {
  /** Publishes files given as "source path => target folder". */
  void addNewArtifactsPath(String artifactsPath);
}
