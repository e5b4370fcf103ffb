package jetbrains.buildServer.maven.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maven coordinates. Modules are told apart by group, artifact and version alone, so type and
 * classifier are not kept and play no part in equality.
 */
public class MavenGAV {
  private final String myGroupId;
  private final String myArtifactId;
  private final String myVersion;

  private MavenGAV(String groupId, String artifactId, String version) {
    myGroupId = groupId;
    myArtifactId = artifactId;
    myVersion = version;
  }

  @NotNull
  public static MavenGAV createFrom(String groupId, String artifactId, @Nullable String version,
                                    @Nullable String type, @Nullable String classifier) {
    return new MavenGAV(groupId, artifactId, version);
  }

  public String getGroupId() {
    return myGroupId;
  }

  public String getArtifactId() {
    return myArtifactId;
  }

  @Nullable
  public String getVersion() {
    return myVersion;
  }

  /** "groupId:artifactId:version", e.g. "org.example:core:1.0". */
  @NotNull
  public String getTypelessVersionedKey() {
    return myGroupId + ':' + myArtifactId + ':' + myVersion;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MavenGAV && getTypelessVersionedKey().equals(((MavenGAV)o).getTypelessVersionedKey());
  }

  @Override
  public int hashCode() {
    return getTypelessVersionedKey().hashCode();
  }
}
