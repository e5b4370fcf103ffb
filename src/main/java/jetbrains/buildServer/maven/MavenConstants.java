package jetbrains.buildServer.maven;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public interface MavenConstants {
  /**
   * The parameters that carry the change impact analysis results: ids (groupId:artifactId) and POM
   * paths of the directly affected, all affected and upstream modules.
   */
  Collection<String> ALL_CIA_PARAM_NAMES = Collections.unmodifiableList(Arrays.asList(
    "teamcity.maven.directlyAffectedModules.ids",
    "teamcity.maven.directlyAffectedModules.paths",
    "teamcity.maven.affectedModules.ids",
    "teamcity.maven.affectedModules.paths",
    "teamcity.maven.affectedModuleDependencies.ids",
    "teamcity.maven.affectedModuleDependencies.paths"));
}
