/*
 * Immutable snapshot of one Maven project: its coordinates, POM file, base directory,
 * dependencies, optional build section, parent model and collected modules. The converter hands
 * the constructor an empty list of collected projects and fills it afterwards, so that list can
 * grow after the model exists. Equality and the hash code use only the coordinates. Two models
 * read from different POMs are therefore equal when their group, artifact and version match.
 */
package jetbrains.buildServer.maven.model;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Maven project as read before the build. Two models are equal when their coordinates are.
 */
public class TCMavenProjectModel {
  private final MavenGAV myGAV;
  private final File myFile;
  private final File myBasedir;
  private final List<Dependency> myDependencies;
  private final TCMavenBuild myBuild;
  /**
   * Null when Maven reported no parent for the project.
   */
  private final TCMavenProjectModel myParent;
  /**
   * Filled by the converter after construction, in the order Maven lists the modules.
   */
  private final List<TCMavenProjectModel> myCollectedProjects;

  public TCMavenProjectModel(@NotNull MavenGAV gav, @Nullable File file, @Nullable File basedir,
                             @NotNull List<Dependency> dependencies, @Nullable TCMavenBuild build,
                             @Nullable TCMavenProjectModel parent, @NotNull List<TCMavenProjectModel> collectedProjects) {
    myGAV = gav;
    myFile = file;
    myBasedir = basedir;
    myDependencies = dependencies;
    myBuild = build;
    myParent = parent;
    myCollectedProjects = collectedProjects;
  }

  public String getGroupId() {
    return myGAV.getGroupId();
  }

  public String getArtifactId() {
    return myGAV.getArtifactId();
  }

  @NotNull
  public MavenGAV getGAV() {
    return myGAV;
  }

  /** The POM. */
  @Nullable
  public File getFile() {
    return myFile;
  }

  @Nullable
  public File getBasedir() {
    return myBasedir;
  }

  @NotNull
  public List<Dependency> getDependencies() {
    return myDependencies;
  }

  @Nullable
  public TCMavenBuild getBuild() {
    return myBuild;
  }

  @Nullable
  public TCMavenProjectModel getParent() {
    return myParent;
  }

  /** Every module below this one, at any depth. */
  @NotNull
  public List<TCMavenProjectModel> getCollectedProjects() {
    return myCollectedProjects;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TCMavenProjectModel && myGAV.equals(((TCMavenProjectModel)o).myGAV);
  }

  @Override
  public int hashCode() {
    return myGAV.hashCode();
  }

  @Override
  public String toString() {
    // Group and artifact only, e.g. "g:a"; the tests compare lists of models through this string.
    return getGroupId() + ':' + getArtifactId();
  }
}
