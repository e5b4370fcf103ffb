/*
 * Manages one Maven local repository directory, either a per-build-configuration directory in the
 * agent's Maven cache or any given path. The last use is recorded as the modification time of a
 * marker file inside it: touch recreates the marker and whenUsedLast reads its time. clean deletes
 * the whole directory. purge deletes project artifact directories whose paths come from groupId
 * and artifactId, and reports each deletion to an optional listener. getAllPrivateRepos finds the
 * per-configuration directories by their name prefix.
 */
package jetbrains.maven;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildAgentConfiguration;
import jetbrains.buildServer.maven.model.TCMavenProjectModel;
import jetbrains.buildServer.util.FileUtil;
import jetbrains.buildServer.util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LocalRepository {
  /**
   * Per-configuration directories are named with this prefix followed by the build type id.
   */
  public static final String PRIVATE_REPO_PREFIX = "maven.repo.local-";
  public static final String LAST_USED_MARKER_FILE_NAME = ".last-used";

  @NotNull
  private final File myLocalRepoDirectory;

  @NotNull
  public static LocalRepository createForBuildType(@NotNull final AgentRunningBuild build) {
    return new LocalRepository(build);
  }

  @NotNull
  public static LocalRepository createForPath(@NotNull final File baseDir) {
    return new LocalRepository(baseDir);
  }

  @NotNull
  public static Collection<LocalRepository> getAllPrivateRepos(@NotNull final BuildAgentConfiguration agentConfiguration) {
    final List<LocalRepository> result = new ArrayList<LocalRepository>();
    final File cacheDirectory = agentConfiguration.getCacheDirectory(MavenRunnerUtil.CACHE_DIRECTORY_KEY);
    // Only subdirectories are taken, so plain files whose names start with the prefix are skipped.
    final File[] list = cacheDirectory.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        return pathname.isDirectory() && pathname.getName().startsWith(PRIVATE_REPO_PREFIX);
      }
    });
    for (File file : list) {
      result.add(new LocalRepository(file));
    }
    // Callers get a read-only view of the found repositories.
    return Collections.unmodifiableCollection(result);
  }

  public void clean() {
    FileUtil.delete(myLocalRepoDirectory);
  }

  public long whenUsedLast() {
    final File markerFile = getLastUsedMarker();
    // File.lastModified returns 0 when the marker does not exist, so a repository that was never
    // touched reads as the oldest.
    return markerFile.lastModified();
  }

  public void touch() {
    final File lastUsedMarker = getLastUsedMarker();
    // The marker is deleted and then created again so its modification time becomes the current
    // time.
    FileUtil.delete(lastUsedMarker);
    // Creating the parent directories lets touch work before the repository directory itself
    // exists.
    FileUtil.createParentDirs(lastUsedMarker);
    FileUtil.createIfDoesntExist(lastUsedMarker);
  }

  public void purge(@NotNull final Collection<TCMavenProjectModel> projectModels, @Nullable PurgeListener listener) {
    for (TCMavenProjectModel projectModel : projectModels) {
      purge(projectModel, listener);
    }
  }

  public void purge(@NotNull final TCMavenProjectModel projectModel, @Nullable PurgeListener listener) {
    // The path stops at the artifactId, so every version of the artifact under it is removed
    // together.
    final File artifactDir = new File(myLocalRepoDirectory, getArtifactPath(projectModel));
    if (artifactDir.exists()) {
      FileUtil.delete(artifactDir);
      // The listener is called only when the directory existed, and never for artifacts that are
      // absent.
      if (listener != null) {
        listener.deleted(artifactDir);
      }
    }
  }

  private File getLastUsedMarker() {
    return new File(myLocalRepoDirectory, LAST_USED_MARKER_FILE_NAME);
  }

  private LocalRepository(@NotNull final AgentRunningBuild build) {
    // Builds of the same configuration resolve to the same directory, so they share one
    // repository.
    this(new File(build.getAgentConfiguration().getCacheDirectory(MavenRunnerUtil.CACHE_DIRECTORY_KEY), PRIVATE_REPO_PREFIX + build.getBuildTypeId()));
  }

  private LocalRepository(@NotNull final File repoDir) {
    myLocalRepoDirectory = repoDir;
  }

  // Relative path of the artifact: groupId segments followed by artifactId
  @NotNull
  static String getArtifactPath(@NotNull final TCMavenProjectModel projectModel) {
    // Example: groupId "org.example" and artifactId "app" give "org/example/app" with a '/'
    // separator.
    final List<String> pathElements = new ArrayList<String>(StringUtil.split(projectModel.getGroupId(), "."));
    pathElements.add(projectModel.getArtifactId());
    final StringBuilder relPathBuilder = new StringBuilder();
    for (Iterator<String> it = pathElements.iterator(); it.hasNext();) {
      String pathElement = it.next();
      relPathBuilder.append(pathElement);
      // A separator goes only between elements, so the path has no trailing separator.
      if (it.hasNext()) {
        relPathBuilder.append(File.separatorChar);
      }
    }
    return relPathBuilder.toString();
  }

  @NotNull
  public File getLocalRepoDirectory() {
    return myLocalRepoDirectory;
  }

  /**
   * Receives each artifact directory that purge deleted.
   */
  public interface PurgeListener {
    void deleted(@NotNull File artifactDir);
  }
}
