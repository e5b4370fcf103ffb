/*
 * Tests incremental Maven builds of the multi-module project that project() writes again before
 * each test. Each test starts a build through build(), then checks the log. runs() pulls the Maven
 * arguments of each started process, published() checks the module ids and paths reported as
 * parameters, and plainRun() checks the fallback to one ordinary run. The expected runs follow the
 * module graph: a change in app needs lib built first, in a preparation run marked by a system
 * property, before the main run builds app alone.
 */
package jetbrains.maven;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jetbrains.buildServer.agent.BuildFinishedStatus;
import jetbrains.buildServer.util.FileUtil;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.StandInBuild;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;

/**
 * Incremental builds of proj {lib, app -> lib, tool -test-> lib, other, agg {child}}; lib, app and
 * tool have proj as parent. All builds share one local repository, so plugins are fetched once.
 */
public class IncrementalBuildTest extends AgentTestBase {
  /**
   * A class rule, so one folder lives across every test method of the class and is deleted only
   * after the last of them.
   */
  @ClassRule
  public static TemporaryFolder repo = new TemporaryFolder();
  /**
   * Group prefix of every module id in expected log lines; for example G + "lib" gives
   * org.example.incremental:lib.
   */
  private static final String G = "org.example.incremental:";
  /**
   * Prefix of configuration keys that apply to the preparation run only; for example PREP +
   * "goals=validate" sets that run's goals.
   */
  private static final String PREP = "teamcity.maven.incremental.preparation.";
  private File proj;

  @Before
  public void project() throws IOException {
    proj = tmp.newFolder("proj");
    // Format of a parent section; %s is the parent's artifactId, proj or agg.
    final String parent = "<parent><groupId>org.example.incremental</groupId><artifactId>%s</artifactId><version>1.0</version></parent>";
    // Format of a pom-type dependency on lib; %s takes extra elements, empty for app and a test
    // scope for tool.
    final String lib = "<dependencies><dependency><groupId>org.example.incremental</groupId><artifactId>lib</artifactId>"
                       + "<version>1.0</version><type>pom</type>%s</dependency></dependencies>";
    // The root aggregates five modules; child is reached only through agg.
    mod(proj, "", "<modules><module>lib</module><module>app</module><module>tool</module><module>other</module><module>agg</module></modules>");
    mod(proj, "lib", String.format(parent, "proj"));
    mod(proj, "app", String.format(parent, "proj") + String.format(lib, ""));
    mod(proj, "tool", String.format(parent, "proj") + String.format(lib, "<scope>test</scope>"));
    // other has neither parent nor dependencies, so it has no upstream module to prepare.
    mod(proj, "other", "");
    mod(proj, "agg", "<modules><module>child</module></modules>");
    mod(proj, "agg/child", String.format(parent, "agg"));
  }

  @Test
  public void changeInAppInstallsLibFirstAndPurgesIt() throws IOException {
    final String settings = mirrorSettings(tmp.getRoot()).getPath();
    // Only app/pom.xml is reported as changed, so app is the single affected module, and lib,
    // which app depends on, must be installed first.
    final StandInBuild build = build(proj, "--runner", "goals=install", "--runner", "userSettingsPath=" + settings, "--changed", "app/pom.xml");
    assertSuccess(build);
    line(build, "Directly affected modules: [" + G + "app]");
    line(build, "All affected modules: [" + G + "app]");
    line(build, "Required dependency modules: [" + G + "lib]");
    published(build);
    // The first run builds lib with -am plus clean, -DskipTests and the preparation property; the
    // second builds app only, with the runner's goals and settings.
    assertEquals(asList("-B -pl " + G + "lib -am clean install -s " + settings + " -DskipTests -Dteamcity.maven.incremental.preparation",
                        "-B -pl " + G + "app install -s " + settings), runs(build));
    line(build, "Installing " + new File(proj, "lib/pom.xml"));
    line(build, "Installing " + new File(proj, "app/pom.xml"));
    final File installed = new File(repo.getRoot(), "org/example/incremental");
    // lib, installed only for the preparation run, is purged from the shared repository after the
    // build, while app stays installed.
    line(build, "Deleted: " + new File(installed, "lib"));
    assertFalse(new File(installed, "lib").exists());
    assertTrue(new File(installed, "app").exists());
  }

  @Test
  public void maven2SelectsModulesByPomPaths() throws IOException {
    // With bundled Maven 2 the expected runs select modules through -N -r and
    // maven.reactor.includes with relative POM paths, not -pl with ids.
    final StandInBuild build = build(proj, "--runner", "mavenSelection=bundled2", "--config", PREP + "goals=validate", "--changed", "app/pom.xml");
    assertSuccess(build);
    assertEquals(asList("-B -N -r -Dmaven.reactor.includes=lib/pom.xml validate -DskipTests -Dteamcity.maven.incremental.preparation",
                        "-B -N -r -Dmaven.reactor.includes=app/pom.xml validate"), runs(build));
  }

  @Test
  public void configuredPreparationRunFailsAndSkipsMainRun() throws IOException {
    // Each PREP key shapes only the preparation run: extra args, a skip-tests switch that replaces
    // -DskipTests, and JVM args that show on the started command line but not among the Maven
    // arguments.
    final StandInBuild build = build(proj, "--config", PREP + "goals=validate", "--config", PREP + "args=--no-such-option",
                                     "--config", PREP + "skipTests.args=-Dmy.skip", "--config", PREP + "jvm.args=-Xmx200m", "--changed", "app/pom.xml");
    // The unknown option makes the preparation run fail, so exactly one run starts and no main
    // phase is logged.
    assertEquals(BuildFinishedStatus.FINISHED_FAILED, build.getStatus());
    assertEquals(singletonList("-B -pl " + G + "lib -am validate --no-such-option -Dmy.skip -Dteamcity.maven.incremental.preparation"), runs(build));
    assertTrue(line(build, "Starting:").contains(" -Xmx200m "));
    assertFalse(logged(build, "main phase"));
  }

  @Test
  public void changesOutsideModulesRunNothingAndModulesWithoutUpstreamSkipPreparation() throws IOException {
    // A change outside every module directory affects no module, so no Maven process starts.
    StandInBuild build = build(proj, "--changed", "README.txt");
    assertSuccess(build);
    line(build, "No modules affected by changed files detected");
    assertEquals(0, runs(build).size());

    // other depends on no module, so the preparation run is skipped and only the main run for
    // other starts.
    build = build(proj, "--changed", "other/src/main/java/Other.java");
    assertSuccess(build);
    line(build, "*** Skipping incremental build preparation phase: there are no dependencies to build ***");
    assertEquals(singletonList("-B -pl " + G + "other validate"), runs(build));
  }

  @Test
  public void withoutUsableChangesTheWholeProjectIsBuilt() throws IOException {
    // A project without modules cannot be built incrementally.
    final File single = tmp.newFolder("single");
    mod(single, "", "");
    plainRun(build(single, "--changed", "pom.xml"), "Maven project is not multi-module");
    // No --changed option is given, so there is no change list.
    plainRun(build(proj), "there are no changes");
    // With the incremental mode parameter off, a regular build falls back with the change-list
    // reason, while the personal build below still runs only other.
    final String off = "system.teamcity.build.incrementalMode.enabled=false";
    plainRun(build(proj, "--param", off, "--changed", "app/pom.xml"), "the change list is too big");
    final StandInBuild personal = build(proj, "--param", off, "--personal", "--changed", "other/pom.xml");
    assertSuccess(personal);
    assertEquals(singletonList("-B -pl " + G + "other validate"), runs(personal));
  }

  @Test
  public void referencedResultsArePublishedForAPlainBuild() throws IOException {
    // incremental=false gives one plain run; a configuration parameter that refers to the
    // affected-module ids still makes the module results get published.
    final StandInBuild build = build(proj, "--runner", "incremental=false", "--config", "my.modules=%teamcity.maven.affectedModules.ids%",
                                     "--changed", "app/pom.xml");
    assertSuccess(build);
    published(build);
    // No affected-module lines are logged for the plain run.
    assertFalse(logged(build, "modules: ["));
    assertEquals(singletonList("-B validate"), runs(build));
  }

  @Test
  public void testModeReadsChangesFromFileAndLogsArguments() throws IOException {
    // In test mode the change list is read from this file instead of from --changed options.
    final File changes = tmp.newFile("changes.txt");
    FileUtil.writeFile(changes, "other/pom.xml\n");
    final StandInBuild build = build(proj, "--config", "teamcity.maven.runner.testMode=true", "--config", "teamcity.maven.runner.changesFilePath=" + changes,
                                     "--runner", "runnerArgs=-Dx=1", "--runner", "jvmArgs=-Xmx300m");
    assertSuccess(build);
    line(build, "Directly affected modules: [" + G + "other]");
    // Test mode logs the parsed goals and both argument lists; runnerArgs reach the Maven
    // arguments, jvmArgs do not.
    line(build, "Goals = [validate]");
    line(build, "Additional args = [-Dx=1]");
    line(build, "JVM args = [-Xmx300m]");
    assertEquals(singletonList("-B -pl " + G + "other validate -Dx=1"), runs(build));
  }

  /** Writes the POM of dir/path, whose artifactId is the folder's name. */
  private static void mod(File dir, String path, String body) throws IOException {
    // An empty path gives the root POM, whose artifactId is then proj; "agg/child" gives child.
    final File pom = new File(dir, path + "/pom.xml");
    FileUtil.writeFile(pom, "<project><modelVersion>4.0.0</modelVersion><groupId>org.example.incremental</groupId><artifactId>"
                            + pom.getParentFile().getName() + "</artifactId><version>1.0</version>"
                            + "<packaging>pom</packaging>" + body + "</project>");
  }

  /** An incremental validate build with bundled Maven 3; later options override these. */
  private StandInBuild build(File checkout, String... args) throws IOException {
    // The repository parameter points every build at the class-level repo folder.
    final List<String> all = new ArrayList<String>(asList("--runner", "incremental=true", "--runner", "mavenSelection=bundled3",
        "--runner", "goals=validate", "--param", "system.maven.repo.local=" + repo.getRoot()));
    all.addAll(asList(args));
    return run(checkout, all.toArray(new String[0]));
  }

  /** The Maven arguments of each started run. */
  private static List<String> runs(StandInBuild build) {
    final List<String> result = new ArrayList<String>();
    for (String line : build.getLog()) {
      // Keeps the text from -B on, dropping everything before it; a Starting line without " -B "
      // makes indexOf return -1, and the whole line is kept.
      if (line.startsWith("Starting: ")) result.add(line.substring(line.indexOf(" -B ") + 1));
    }
    return result;
  }

  /** The six results of a change in app. */
  private static void published(StandInBuild build) {
    // Each pair yields an .ids parameter with the prefixed id and a .paths parameter with the
    // relative POM; for example affectedModuleDependencies gives org.example.incremental:lib and
    // lib/pom.xml.
    for (String[] p : new String[][]{{"directlyAffectedModules", "app"}, {"affectedModules", "app"}, {"affectedModuleDependencies", "lib"}}) {
      assertTrue(build.getLog().contains("[parameter] teamcity.maven." + p[0] + ".ids = " + G + p[1]));
      assertTrue(build.getLog().contains("[parameter] teamcity.maven." + p[0] + ".paths = " + p[1] + "/pom.xml"));
    }
  }

  /**
   * Checks a successful fallback: the warning gives the reason and one plain validate run starts
   * without module selection.
   */
  private static void plainRun(StandInBuild build, String reason) {
    assertSuccess(build);
    line(build, "[warning] Incremental building isn't possible because " + reason);
    assertEquals(singletonList("-B validate"), runs(build));
  }
}
