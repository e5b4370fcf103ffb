/*
 * Tests the watcher attached to Maven runs: it opens and closes a log block per module, points
 * test-report import at each module, and packs numbered build-info files into the build's
 * artifacts. Parameters can disable it, point it at another jar, or forward it to nested Maven
 * processes through MAVEN_OPTS. Before each test, twoModules() writes a root POM with modules a
 * and b, b depending on a. maven() runs validate with bundled Maven 3 on that project plus extra
 * options. tempFile() and buildInfo() read back the generated classworlds config and an unpacked
 * build-info file.
 */
package jetbrains.maven;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import jetbrains.buildServer.maven.util.MavenUtil;
import jetbrains.buildServer.util.FileUtil;
import org.junit.Before;
import org.junit.Test;
import standin.StandInBuild;

import static org.junit.Assert.*;

public class WatcherJobsTest extends AgentTestBase {
  /**
   * A pom-type dependency on module a, added to b so that b lies downstream of a.
   */
  private static final String DEP_A = "<dependencies><dependency><groupId>org.example</groupId><artifactId>a</artifactId>"
                                      + "<version>1.0</version><type>pom</type></dependency></dependencies>";
  private File myProject;

  @Before
  public void twoModules() throws IOException {
    myProject = tmp.newFolder("p");
    pom(myProject, "root", "<packaging>pom</packaging><modules><module>a</module><module>b</module></modules>");
    // newFolder with two names creates a inside the p folder made just above.
    pom(tmp.newFolder("p", "a"), "a", "<packaging>pom</packaging>");
    pom(tmp.newFolder("p", "b"), "b", "<packaging>pom</packaging>" + DEP_A);
  }

  @Test
  public void watcherOpensModuleBlocksAndPublishesNumberedBuildInfo() throws IOException {
    // b depends on a: the preparation run builds a, the main run b, each publishes its build info
    StandInBuild build = maven("--runner", "incremental=true", "--runner", "useOwnLocalRepo=true", "--changed", "b/pom.xml",
                               "--config", "teamcity.maven.incremental.preparation.goals=validate");
    // The preparation run builds a and the main run builds b, so both get module blocks.
    assertSuccess(build);
    line(build, "Using watcher: ");
    // With the watcher on, the generated classworlds config refers to the watcher home property.
    assertTrue(tempFile("teamcity.m2.conf").contains("${teamcity.maven.watcher.home}"));
    for (String module : new String[]{"a", "b"}) {
      line(build, "[block start] org.example:" + module + " ($MODULE_BLOCK$)");
      line(build, "[block end] org.example:" + module + " ($MODULE_BLOCK$)");
      // Surefire reports are imported from each module's own target folder.
      line(build, "importData type='surefire' path='" + new File(myProject, module) + "/target/surefire-reports/TEST-*.xml'");
    }
    // Build 1 gives two files: number 0 from the preparation run with a, number 1 from the main
    // run with b.
    assertTrue(buildInfo(1, 0).contains("artifactId=\"a\""));
    assertTrue(buildInfo(1, 1).contains("artifactId=\"b\""));

    // The next build, id 2, has a single run and so only build-info number 0.
    assertSuccess(maven());
    assertEquals(Arrays.asList(MavenUtil.buildInfoFileName(0) + ".gz"),
                 Arrays.asList(new File(agent.getArtifactsDirectory(2), ".teamcity").list()));
  }

  @Test
  public void disabledOrMissingWatcherRunsWithoutIt() throws IOException {
    StandInBuild build = maven("--param", "system.teamcity.maven.enableWatcher=false");
    assertSuccess(build);
    // With the watcher disabled there are no module blocks, no watcher in the config and no
    // artifacts directory; the missing build info only goes to the agent log.
    assertFalse(logged(build, "Using watcher") || logged(build, "[block start]") || logged(build, "wasn't built"));
    assertFalse(tempFile("teamcity.m2.conf").contains("watcher"));
    assertFalse(agent.getArtifactsDirectory(1).exists());
    assertTrue(new String(Files.readAllBytes(new File(agentDir, "logs/agent.log").toPath())).contains("Maven build information file wasn't built"));

    final File missing = new File(tmp.getRoot(), "none.jar");
    // A watcher path to a jar that does not exist is logged, and the build runs without blocks.
    build = maven("--param", "system.teamcity.maven.watcherPath=" + missing);
    assertSuccess(build);
    line(build, "Couldn't locate watcher: " + missing);
    assertFalse(logged(build, "[block start]"));
  }

  @Test
  public void maven2GetsWatcherAsJavaAgent() throws IOException {
    final StandInBuild build = maven("--runner", "mavenSelection=bundled2");
    assertSuccess(build);
    // With Maven 2 the watcher jar goes on the command line as a -javaagent option.
    assertTrue(line(build, "Starting: ").contains(" -javaagent:" + new File("target/plugin/maven-watcher/maven-watcher-agent.jar").getAbsolutePath() + " "));
  }

  @Test
  public void nestedMavenOptsGetQuotedWatcherAndJvmArgs() throws IOException {
    // A folder name with a space checks that the -javaagent option is quoted in MAVEN_OPTS.
    final File jar = new File(tmp.newFolder("with space"), "w.jar");
    FileUtil.copy(new File("target/plugin/maven-watcher/maven-watcher-agent.jar"), jar);
    final String[] args = {"--runner", "jvmArgs=-Xmx300m", "--param", "env.MAVEN_OPTS=-Xms10m", "--param", "system.teamcity.maven.watcherPath=" + jar,
                           "--param", "system.teamcity.maven.bindWatcherToNestedMavenProcesses=true"};
    final String agentOpt = " \"-javaagent:" + jar.getAbsolutePath() + "\"";
    // By default the runner's jvmArgs replace the env MAVEN_OPTS value, and the quoted agent
    // option is appended.
    assertEquals("Current MAVEN_OPTS = -Xmx300m" + agentOpt, line(maven(args), "Current MAVEN_OPTS"));

    final List<String> keepOpts = new ArrayList<String>(Arrays.asList(args));
    // Turning off JVM-arg passing keeps the env MAVEN_OPTS value in front of the agent option.
    keepOpts.addAll(Arrays.asList("--param", "system.teamcity.maven.passJvmArgsToNestedMavenProcesses=false"));
    assertEquals("Current MAVEN_OPTS = -Xms10m" + agentOpt, line(maven(keepOpts.toArray(new String[0])), "Current MAVEN_OPTS"));
  }

  @Test
  public void projectFinishedOfUnknownIdClosesBlockNamedById() throws IOException {
    // a JDK whose java prints the message instead of running Maven
    final File java = new File(tmp.newFolder("jdk", "bin"), "java");
    // The message names a project that never started, and the closed block takes that id as its
    // name.
    FileUtil.writeFile(java, "#!/bin/sh\necho \"##ci[projectFinished projectId='ghost']\"\n");
    assertTrue(java.setExecutable(true));
    line(maven("--runner", "target.jdk.home=" + java.getParentFile().getParent()), "[block end] ghost ($MODULE_BLOCK$)");
  }

  private StandInBuild maven(String... args) throws IOException {
    final List<String> all = new ArrayList<String>(Arrays.asList("--runner", "goals=validate", "--runner", "mavenSelection=bundled3"));
    all.addAll(Arrays.asList(args));
    return run(myProject, all.toArray(new String[0]));
  }

  private String tempFile(String name) throws IOException {
    return new String(Files.readAllBytes(new File(agentDir, "temp/buildTmp/" + name).toPath()));
  }

  private String buildInfo(long buildId, int number) throws IOException {
    // Build-info files are gzip-packed in the artifacts of the given build id; MavenUtil gives the
    // file name for a run number.
    final File packed = new File(agent.getArtifactsDirectory(buildId), ".teamcity/" + MavenUtil.buildInfoFileName(number) + ".gz");
    try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(packed))) {
      return new String(in.readAllBytes());
    }
  }
}
