// Stand-in for the IDE's Maven embedder library: reads projects and settings through Maven's own model and settings builders.
package org.jetbrains.maven.embedder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.maven.model.Parent;
import org.apache.maven.model.Repository;
import org.apache.maven.model.building.DefaultModelBuilderFactory;
import org.apache.maven.model.building.DefaultModelBuildingRequest;
import org.apache.maven.model.building.FileModelSource;
import org.apache.maven.model.building.ModelBuilder;
import org.apache.maven.model.building.ModelBuildingRequest;
import org.apache.maven.model.building.ModelSource;
import org.apache.maven.model.resolution.ModelResolver;
import org.apache.maven.model.resolution.UnresolvableModelException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.building.DefaultSettingsBuilderFactory;
import org.apache.maven.settings.building.DefaultSettingsBuildingRequest;
import org.apache.maven.settings.building.SettingsBuildingException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MavenEmbedder {
  private final MavenEmbedderSettings mySettings;
  private final ModelBuilder myModelBuilder = new DefaultModelBuilderFactory().newInstance();

  public MavenEmbedder(@NotNull MavenEmbedderSettings settings) {
    mySettings = settings;
  }

  /** maven.repo.local when set, else the settings' localRepository, else ~/.m2/repository. */
  @NotNull
  public File getLocalRepositoryFile() {
    Properties props = getSystemProperties();
    File m2 = new File(props.getProperty("user.home"), ".m2");
    String path = props.getProperty("maven.repo.local");
    if (path == null) {
      File userSettings = mySettings.getUserSettingsFile();
      try {
        path = new DefaultSettingsBuilderFactory().newInstance().build(new DefaultSettingsBuildingRequest()
            .setUserSettingsFile(userSettings != null ? userSettings : new File(m2, "settings.xml"))
            .setGlobalSettingsFile(new File(mySettings.getMavenHome(), "conf/settings.xml"))
            .setSystemProperties(props)).getEffectiveSettings().getLocalRepository();
      } catch (SettingsBuildingException e) {
        // unreadable settings: Maven's default below
      }
    }
    return path != null ? new File(path) : new File(m2, "repository");
  }

  /**
   * Reads the effective model of the POM and of every module below it. Problems end up in the
   * result's exceptions; a module that cannot be read is left out, a root that cannot be read
   * leaves the result without a project.
   */
  @NotNull
  public MavenExecutionResult readProjectWithModules(@NotNull File pom, @NotNull Collection<String> activeProfiles,
                                                     @NotNull Collection<String> inactiveProfiles) {
    List<Exception> exceptions = new ArrayList<Exception>();
    MavenProject root = null;
    try {
      DefaultModelBuildingRequest request = new DefaultModelBuildingRequest()
          .setActiveProfileIds(new ArrayList<String>(activeProfiles))
          .setInactiveProfileIds(new ArrayList<String>(inactiveProfiles))
          .setSystemProperties(getSystemProperties())
          .setValidationLevel(ModelBuildingRequest.VALIDATION_LEVEL_MAVEN_2_0)
          .setModelResolver(new LocalRepositoryModelResolver(getLocalRepositoryFile()));
      Map<File, MavenProject> reactor = new LinkedHashMap<File, MavenProject>();
      root = read(pom.getAbsoluteFile().toPath().normalize().toFile(), request, reactor, exceptions);

      Map<String, MavenProject> byId = new HashMap<String, MavenProject>();
      for (MavenProject project : reactor.values()) {
        byId.put(project.getGroupId() + ':' + project.getArtifactId() + ':' + project.getVersion(), project);
      }
      for (MavenProject project : reactor.values()) {
        Parent parent = project.getModel().getParent();
        if (parent != null) {
          project.setParent(byId.get(parent.getGroupId() + ':' + parent.getArtifactId() + ':' + parent.getVersion()));
        }
      }
    } catch (Exception e) {
      exceptions.add(e);
    }
    return new MavenExecutionResult(root, exceptions);
  }

  @Nullable
  private MavenProject read(@NotNull File pom, @NotNull ModelBuildingRequest template,
                            @NotNull Map<File, MavenProject> reactor, @NotNull List<Exception> exceptions) {
    // A module listed twice, or an aggregation cycle, is read once.
    if (reactor.containsKey(pom)) return null;
    MavenProject project;
    try {
      project = new MavenProject(myModelBuilder.build(new DefaultModelBuildingRequest(template).setPomFile(pom)).getEffectiveModel());
    } catch (Exception e) {
      // The remaining modules are still read after this failure, whereas the mvn command stops the
      // whole build when a listed module's POM cannot be built.
      exceptions.add(e);
      return null;
    }
    project.setFile(pom);
    reactor.put(pom, project);

    List<MavenProject> collected = new ArrayList<MavenProject>();
    for (String module : project.getModules()) {
      File moduleFile = new File(project.getBasedir(), module).toPath().normalize().toFile();
      MavenProject child = read(moduleFile.isDirectory() ? new File(moduleFile, "pom.xml") : moduleFile, template, reactor, exceptions);
      if (child != null) {
        collected.add(child);
        collected.addAll(child.getCollectedProjects());
      }
    }
    project.setCollectedProjects(collected);
    return project;
  }

  /** Settings' properties over the JVM's. */
  @NotNull
  private Properties getSystemProperties() {
    Properties props = new Properties();
    props.putAll(System.getProperties());
    props.putAll(mySettings.getProperties());
    return props;
  }

  /** Finds parent and imported POMs that are already in the local repository; it downloads nothing. */
  private static class LocalRepositoryModelResolver implements ModelResolver {
    private final File myRepository;

    LocalRepositoryModelResolver(@NotNull File repository) {
      myRepository = repository;
    }

    public ModelSource resolveModel(String groupId, String artifactId, String version) throws UnresolvableModelException {
      File pom = new File(myRepository, groupId.replace('.', '/') + '/' + artifactId + '/' + version + '/' + artifactId + '-' + version + ".pom");
      if (!pom.isFile()) {
        throw new UnresolvableModelException("Not in the local repository " + myRepository, groupId, artifactId, version);
      }
      return new FileModelSource(pom);
    }

    public ModelSource resolveModel(Parent parent) throws UnresolvableModelException {
      return resolveModel(parent.getGroupId(), parent.getArtifactId(), parent.getVersion());
    }

    public ModelSource resolveModel(org.apache.maven.model.Dependency dependency) throws UnresolvableModelException {
      return resolveModel(dependency.getGroupId(), dependency.getArtifactId(), dependency.getVersion());
    }

    /**
     * Repositories declared in the POMs are ignored here, so only the local repository is ever
     * searched, unlike Maven's own model resolver, which adds each declared repository to the
     * places it looks.
     */
    public void addRepository(Repository repository) {
    }

    public void addRepository(Repository repository, boolean replace) {
    }

    public ModelResolver newCopy() {
      return this;
    }
  }
}
