/*
 * Builds one reactor per test class in a temporary folder and reads it with the Maven embedder,
 * using the 3.0.5 installation under target/. It converts the result and keeps the root, followed
 * by its collected modules, in a shared list. Each test gives that list and one changed file to
 * ChangeImpactAnalyzer. It then compares the sorted artifact ids of the directly affected, all
 * affected and upstream modules with expected strings. The cases cover a main source change, a
 * change in a module another module uses as a build plugin, a change to an aggregator's POM, and a
 * test source change.
 */
package jetbrains.maven;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import jetbrains.buildServer.maven.model.TCMavenProjectModel;
import jetbrains.buildServer.maven.model.converter.MavenProjectModelConverter;
import jetbrains.buildServer.util.FileUtil;
import org.jetbrains.maven.embedder.MavenEmbedder;
import org.jetbrains.maven.embedder.MavenEmbedderSettings;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * root {lib, app -> lib with plugin plug, web -> app, tool -test-> app, use -> tool and child, plug,
 * agg {child with parent agg}}, read as the runner reads it.
 */
public class ChangeImpactAnalyzerTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Static and filled once in readProject, so every test shares the same models.
   */
  private static final List<TCMavenProjectModel> ourModules = new ArrayList<TCMavenProjectModel>();

  @BeforeClass
  public static void readProject() throws IOException {
    // The root aggregator; the pom helper gives every POM, root included, packaging pom.
    pom("", "<modules><module>lib</module><module>app</module><module>web</module><module>tool</module><module>use</module>"
            + "<module>plug</module><module>agg</module></modules>");
    pom("lib", "");
    pom("app", deps("lib") + "<build><plugins><plugin><groupId>org.example.cia</groupId><artifactId>plug</artifactId>"
               + "<version>1.0</version></plugin></plugins></build>");
    pom("web", deps("app"));
    // "app test" makes tool's dependency on app test-scoped.
    pom("tool", deps("app test"));
    // use depends on tool and on child, which lives under agg rather than directly under the root.
    pom("use", deps("tool", "child"));
    pom("plug", "");
    pom("agg", "<modules><module>child</module></modules>");
    // child names agg as its parent, which gives the parent link that the aggregator case follows.
    pom("agg/child", "<parent><groupId>org.example.cia</groupId><artifactId>agg</artifactId><version>1.0</version></parent>");
    final MavenEmbedderSettings settings = new MavenEmbedderSettings();
    // A relative path, resolved against the working directory.
    settings.setMavenHome(new File("target/apache-maven-3.0.5"));
    final TCMavenProjectModel root = MavenProjectModelConverter.mavenToTCProjectModel(new MavenEmbedder(settings).readProjectWithModules(
      new File(tmp.getRoot(), "pom.xml"), Collections.<String>emptyList(), Collections.<String>emptyList()).getMavenProject());
    ourModules.add(root);
    // The root comes first, then every module it collected, child included.
    ourModules.addAll(root.getCollectedProjects());
  }

  @Test
  public void testScopedDependencyStopsAtItsModule() {
    // lib is upstream of app but affected itself, so it is not reported as upstream
    check("lib/src/main/java/L.java", "[lib]", "[app, lib, tool, web]", "[plug]");
  }

  @Test
  public void pluginLinkSpreadsToDependents() {
    check("plug/src/main/java/P.java", "[plug]", "[app, plug, tool, web]", "[lib]");
  }

  @Test
  public void aggregatorPomSpreadsThroughParentLinkButAggregatorIsDropped() {
    check("agg/pom.xml", "[]", "[child, use]", "[app, lib, plug, tool]");
  }

  @Test
  public void testSourceChangeStaysInItsModule() {
    // use depends on child; agg, child's parent, is upstream but an aggregator
    check("agg/child/src/test/java/ChildTest.java", "[child]", "[child]", "[]");
  }

  /**
   * Each expected string lists sorted artifact ids as names() prints them, e.g. "[app, lib, tool,
   * web]".
   */
  private static void check(String change, String direct, String all, String upstream) {
    // The changed path is made absolute under the reactor folder; no file is created there.
    final ChangeImpactAnalyzer cia = new ChangeImpactAnalyzer(ourModules, Collections.singletonList(new File(tmp.getRoot(), change)));
    assertEquals(direct, names(cia.getDirectlyAffectedModules()));
    assertEquals(all, names(cia.getAllAffectedModules()));
    assertEquals(upstream, names(cia.getUpstreamModules()));
  }

  private static String names(Collection<TCMavenProjectModel> modules) {
    // A TreeSet sorts the ids and drops duplicates, so the order of the analyzer's collections
    // does not affect the comparison.
    final TreeSet<String> names = new TreeSet<String>();
    for (TCMavenProjectModel module : modules) names.add(module.getArtifactId());
    return names.toString();
  }

  /** Dependencies on the named modules; a name ending in " test" is test-scoped. */
  private static String deps(String... ids) {
    final StringBuilder result = new StringBuilder("<dependencies>");
    for (String id : ids) {
      // For example, deps("app test") yields a dependency on org.example.cia:app:1.0 with scope
      // test.
      result.append("<dependency><groupId>org.example.cia</groupId><artifactId>").append(id.replace(" test", ""))
            .append("</artifactId><version>1.0</version>").append(id.endsWith(" test") ? "<scope>test</scope>" : "").append("</dependency>");
    }
    return result.append("</dependencies>").toString();
  }

  private static void pom(String path, String body) throws IOException {
    final File pom = new File(tmp.getRoot(), path + "/pom.xml");
    // Creates nested folders such as agg/child before the file is written.
    FileUtil.createParentDirs(pom);
    // An empty path gives the root POM with artifactId root; otherwise the folder name is used, so
    // "agg/child" gives child.
    FileUtil.writeFile(pom, "<project><modelVersion>4.0.0</modelVersion><groupId>org.example.cia</groupId><artifactId>"
                            + (path.isEmpty() ? "root" : pom.getParentFile().getName()) + "</artifactId><version>1.0</version>"
                            + "<packaging>pom</packaging>" + body + "</project>");
  }
}
