/*
 * Writes small reactors into a temporary folder, reads them with the Maven embedder using the
 * 3.0.5 installation under target/, and checks what MavenProjectModelConverter builds from the
 * result. The first test uses a root aggregator with two modules that name it as parent. It checks
 * the shared parent instance, dependencies with default and explicit scope, plugin coordinates and
 * the resolved test source folder. The second test shows that a broken module POM appears among
 * the execution result's exceptions while the rest still converts, and that reading the broken POM
 * alone gives no project.
 */
package jetbrains.buildServer.maven.model.converter;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import jetbrains.buildServer.maven.model.Dependency;
import jetbrains.buildServer.maven.model.TCMavenProjectModel;
import org.jetbrains.maven.embedder.MavenEmbedder;
import org.jetbrains.maven.embedder.MavenEmbedderSettings;
import org.jetbrains.maven.embedder.MavenExecutionResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class MavenProjectModelConverterTest {
  /**
   * Modules that start with this block inherit groupId g and version 1, so module a becomes g:a:1.
   */
  private static final String PARENT = "<parent><groupId>g</groupId><artifactId>root</artifactId><version>1</version></parent>";

  @Rule
  public TemporaryFolder myTemp = new TemporaryFolder();

  @Test
  public void readsReactorWithParentsDependenciesPluginsAndTestSources() throws Exception {
    File dir = myTemp.getRoot();
    pom("pom.xml", "<groupId>g</groupId><artifactId>root</artifactId><version>1</version><packaging>pom</packaging>" +
                   "<modules><module>a</module><module>b</module></modules>");
    pom("a/pom.xml", PARENT + "<artifactId>a</artifactId>");
    pom("b/pom.xml", PARENT + "<artifactId>b</artifactId><dependencies>" +
                     "<dependency><groupId>g</groupId><artifactId>a</artifactId><version>1</version></dependency>" +
                     "<dependency><groupId>junit</groupId><artifactId>junit</artifactId><version>4.13.2</version><scope>test</scope></dependency>" +
                     "</dependencies><build><plugins><plugin><groupId>org.example</groupId><artifactId>tool-plugin</artifactId><version>2</version></plugin></plugins></build>");

    MavenExecutionResult result = read(new File(dir, "pom.xml"));
    // An empty exception list confirms that every POM parsed, so the checks below see the whole
    // reactor.
    assertEquals(Collections.emptyList(), result.getExceptions());
    TCMavenProjectModel root = MavenProjectModelConverter.mavenToTCProjectModel(result.getMavenProject());

    // Module order follows the modules element, and each model prints as group:artifact.
    assertEquals("[g:a, g:b]", root.getCollectedProjects().toString());
    TCMavenProjectModel b = root.getCollectedProjects().get(1);
    // The same instance, not merely an equal one, because the converter keeps one model per
    // project object.
    assertSame(root, b.getParent());
    assertNull(root.getParent());
    assertEquals(new File(dir, "b/pom.xml"), b.getFile());
    List<Dependency> deps = b.getDependencies();
    // b's dependency on g:a:1 equals a's own coordinates; a dependency with no scope in the POM is
    // reported as compile.
    assertEquals(root.getCollectedProjects().get(0).getGAV(), deps.get(0).getGAV());
    assertEquals("compile", deps.get(0).getScope());
    assertEquals("junit:junit:4.13.2", deps.get(1).getGAV().getTypelessVersionedKey());
    assertEquals("test", deps.get(1).getScope());
    assertEquals("org.example:tool-plugin:2", b.getBuild().getPlugins().get(0).getGAV().getTypelessVersionedKey());
    // Maven's default test source folder, resolved against b's base directory.
    assertEquals(new File(dir, "b/src/test/java"), b.getBuild().getTestSourceDirectory());
  }

  @Test
  public void malformedPomsComeBackAsExceptions() throws Exception {
    pom("pom.xml", "<groupId>g</groupId><artifactId>root</artifactId><version>1</version><packaging>pom</packaging>" +
                   "<modules><module>a</module><module>b</module></modules>");
    pom("a/pom.xml", PARENT + "<artifactId>a</artifactId>");
    // Truncated XML written directly rather than through pom(), so b cannot be parsed.
    Files.write(myTemp.newFolder("b").toPath().resolve("pom.xml"), "<project><broken".getBytes());

    MavenExecutionResult result = read(new File(myTemp.getRoot(), "pom.xml"));
    assertEquals(1, result.getExceptions().size());
    // The root still converts, with only a among its modules.
    assertEquals("[g:a]", MavenProjectModelConverter.mavenToTCProjectModel(result.getMavenProject()).getCollectedProjects().toString());

    result = read(new File(myTemp.getRoot(), "b/pom.xml"));
    assertTrue(result.hasExceptions());
    assertNull(result.getMavenProject());
  }

  private MavenExecutionResult read(File pom) {
    MavenEmbedderSettings settings = new MavenEmbedderSettings();
    // Built from the user.dir property, so the Maven home path is absolute.
    settings.setMavenHome(new File(System.getProperty("user.dir"), "target/apache-maven-3.0.5"));
    return new MavenEmbedder(settings).readProjectWithModules(pom, Collections.<String>emptyList(), Collections.<String>emptyList());
  }

  private void pom(String path, String body) throws Exception {
    File file = new File(myTemp.getRoot(), path);
    // Creates a/ or b/ before writing; the result of mkdirs is not checked.
    file.getParentFile().mkdirs();
    // The body must supply the coordinates and any other elements, since only the project element
    // and model version are added here.
    Files.write(file.toPath(), ("<project><modelVersion>4.0.0</modelVersion>" + body + "</project>").getBytes());
  }
}
