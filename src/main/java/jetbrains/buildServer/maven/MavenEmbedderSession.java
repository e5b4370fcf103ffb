package jetbrains.buildServer.maven;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.maven.embedder.MavenEmbedder;
import org.jetbrains.maven.embedder.MavenEmbedderSettings;

/**
 * One use of the Maven embedder: opened with the build's Maven settings, closed when the POM has
 * been read.
 */
public class MavenEmbedderSession {
  private final MavenEmbedder myEmbedder;

  public MavenEmbedderSession(@NotNull MavenEmbedderSettings settings) {
    myEmbedder = new MavenEmbedder(settings);
  }

  @NotNull
  public MavenEmbedder getEmbedder() {
    return myEmbedder;
  }

  /** Ends the session. The embedder reads each file whole when asked and keeps nothing open to release. */
  public void close() {
  }
}
