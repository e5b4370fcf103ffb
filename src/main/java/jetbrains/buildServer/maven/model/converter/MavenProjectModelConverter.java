/*
 * Turns Maven's in-memory project graph into TCMavenProjectModel objects. The public entry starts
 * a recursion that converts a project's parent first, then the project's dependencies and build
 * plugins, and then its collected modules. Every step shares one identity map from MavenProject to
 * model. As a result, each project object yields a single model, even though the recursion reaches
 * it both as a parent and as a module.
 */
package jetbrains.buildServer.maven.model.converter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.maven.model.Dependency;
import jetbrains.buildServer.maven.model.MavenGAV;
import jetbrains.buildServer.maven.model.MavenPlugin;
import jetbrains.buildServer.maven.model.TCMavenBuild;
import jetbrains.buildServer.maven.model.TCMavenProjectModel;
import jetbrains.buildServer.util.FileUtil;

import org.apache.maven.model.Plugin;
import org.apache.maven.project.MavenProject;
import org.jetbrains.annotations.NotNull;

public class MavenProjectModelConverter {
  /**
   * Converts the project with its collected projects and parents. Each Maven project becomes one
   * model, so a module's parent is the very model found among its aggregator's collected projects.
   */
  @NotNull
  public static TCMavenProjectModel mavenToTCProjectModel(@NotNull MavenProject project) {
    // IdentityHashMap keys by object identity, so two distinct project objects with equal
    // coordinates get separate models.
    return convert(project, new IdentityHashMap<MavenProject, TCMavenProjectModel>());
  }

  @NotNull
  private static TCMavenProjectModel convert(@NotNull MavenProject project, @NotNull Map<MavenProject, TCMavenProjectModel> converted) {
    // The parent is converted before this project is looked up in the map, so a module first
    // reached through its parent comes back as the instance the parent already created.
    TCMavenProjectModel parent = project.getParent() == null ? null : convert(project.getParent(), converted);
    // Converting the parent converts its collected projects, this one among them.
    TCMavenProjectModel result = converted.get(project);
    // For example, when module b is converted directly, converting its parent root has already
    // built and stored b's model, which is returned here.
    if (result != null) return result;

    List<Dependency> dependencies = new ArrayList<Dependency>();
    for (org.apache.maven.model.Dependency dep : project.getDependencies()) {
      dependencies.add(new Dependency(MavenGAV.createFrom(dep.getGroupId(), dep.getArtifactId(), dep.getVersion(), dep.getType(), dep.getClassifier()), dep.getScope()));
    }
    TCMavenBuild build = null;
    if (project.getModel().getBuild() != null) {
      List<MavenPlugin> plugins = new ArrayList<MavenPlugin>();
      for (Plugin plugin : project.getBuildPlugins()) {
        // Plugins are given type "maven-plugin", which MavenGAV discards, so only group, artifact
        // and version count.
        plugins.add(new MavenPlugin(MavenGAV.createFrom(plugin.getGroupId(), plugin.getArtifactId(), plugin.getVersion(), "maven-plugin", null)));
      }
      // The configured test source folder is resolved against the base directory, giving for
      // example <basedir>/src/test/java.
      build = new TCMavenBuild(plugins, FileUtil.resolvePath(project.getBasedir(), project.getBuild().getTestSourceDirectory()));
    }

    List<TCMavenProjectModel> collected = new ArrayList<TCMavenProjectModel>();
    MavenGAV gav = MavenGAV.createFrom(project.getGroupId(), project.getArtifactId(), project.getVersion(), project.getPackaging(), null);
    result = new TCMavenProjectModel(gav, project.getFile(), project.getBasedir(), dependencies, build, parent, collected);
    // The model is stored before its modules are converted. A module whose parent is this project
    // then finds it in the map instead of recursing back into it endlessly.
    converted.put(project, result);
    if (project.getCollectedProjects() != null) {
      for (MavenProject module : project.getCollectedProjects()) {
        // Modules are appended to the list this model already holds, so the model is complete once
        // the loop ends.
        collected.add(convert(module, converted));
      }
    }
    return result;
  }
}
