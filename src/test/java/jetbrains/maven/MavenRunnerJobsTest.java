/*
 * Tests single Maven build steps run by the agent. It covers how the Maven installation, user
 * settings, JDK and arguments are chosen and turned into the started command, which parameters are
 * published, and how process output is sorted into warnings, errors and blocks. Most tests write a
 * POM with pom(), start one or more builds in the same folder with run(), and check the log and
 * the build status. The last test checks profile parsing directly on MavenRunnerParams, without a
 * build.
 */
package jetbrains.maven;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import jetbrains.buildServer.agent.BuildFinishedStatus;
import jetbrains.buildServer.maven.util.MavenRunnerParams;
import jetbrains.buildServer.util.FileUtil;
import org.junit.Test;
import standin.AgentStandIn;
import standin.StandInBuild;

import static org.junit.Assert.*;

public class MavenRunnerJobsTest extends AgentTestBase {
  /**
   * Resolved against the working directory so the value matches the absolute paths in the log.
   */
  private static final String M2_HOME = new File("target/apache-maven-2.2.1").getAbsolutePath();
  private static final String M3_HOME = new File("target/apache-maven-3.0.5").getAbsolutePath();

  @Test
  public void runsStepWithBundledMaven3() throws Exception {
    File dir = tmp.newFolder("p");
    File pom = pom(dir, "one", "<packaging>pom</packaging>");
    // The build number refers to maven.project.version, so the POM must be read before the build;
    // -q is dropped with a warning while -e is passed on.
    StandInBuild build = run(dir, "--runner", "goals=validate", "--runner", "mavenSelection=bundled3", "--runner", "pomLocation=pom.xml",
                             "--runner", "runnerArgs=-q -e", "--build-number", "7.%maven.project.version%");
    assertSuccess(build);
    // The version parameter is published with the ??? value, yet the build number resolves to
    // 7.1.0, so the POM's version 1.0 was read.
    assertTrue(logged(build, "[parameter] maven.project.version = ???"));
    line(build, "[parameter] maven.project.groupId = org.example");
    line(build, "[service message] ##ci[buildNumber '7.1.0']");
    line(build, "Initial M2_HOME not set");
    line(build, "Current M2_HOME = " + M3_HOME);
    line(build, "PATH = " + M3_HOME + "/bin");
    line(build, "Initial MAVEN_OPTS");
    line(build, "[warning] Option ignored: -q");
    String cmd = line(build, "Starting: ");
    // Maven 3 starts through the classworlds launcher, with a generated config in the build temp
    // folder and the POM passed by -f before -B.
    assertTrue(cmd, cmd.contains("-Dclassworlds.conf=" + new File(agentDir, "temp/buildTmp/teamcity.m2.conf")));
    assertTrue(cmd, cmd.contains("-Dmaven.home=" + M3_HOME));
    assertTrue(cmd, cmd.contains("-classpath " + M3_HOME + "/boot/plexus-classworlds-2.4.jar"));
    assertTrue(cmd, cmd.endsWith("org.codehaus.plexus.classworlds.launcher.Launcher -f " + pom + " -B validate -e"));
    line(build, "[INFO] BUILD SUCCESS");
  }

  @Test
  public void runsStepWithBundledMaven2AndFailsOnRejectedGoal() throws Exception {
    File dir = tmp.newFolder("p");
    pom(dir, "one", "<packaging>pom</packaging>");
    StandInBuild build = run(dir, "--runner", "goals=validate", "--runner", "mavenSelection=bundled2");
    assertSuccess(build);
    // Bundled Maven 2 keeps its own m2.conf and the older launcher class.
    assertTrue(line(build, "Starting: ").contains("-Dclassworlds.conf=" + M2_HOME + "/bin/m2.conf"));
    line(build, "org.codehaus.classworlds.Launcher -B validate");

    // An unknown phase fails the build, and Maven's failure lines are logged as errors.
    build = run(dir, "--runner", "goals=nosuchphase", "--runner", "mavenSelection=bundled2");
    assertEquals(BuildFinishedStatus.FINISHED_FAILED, build.getStatus());
    line(build, "[error] [ERROR] BUILD FAILURE");
    line(build, "[error] [INFO] Invalid task 'nosuchphase'");
  }

  @Test
  public void selectsMavenInstallation() throws Exception {
    File dir = tmp.newFolder("p");
    pom(dir, "one", "<packaging>pom</packaging>");
    // customMavenHome is given relative to the checkout and must resolve to the absolute M2_HOME.
    String relativeM2 = FileUtil.getRelativePath(dir, new File(M2_HOME));
    StandInBuild build = run(dir, "--runner", "goals=validate", "--runner", "mavenSelection=custom", "--runner", "customMavenHome=" + relativeM2);
    line(build, "Current M2_HOME = " + M2_HOME);

    // Without mavenSelection, env.M2_HOME or system.maven.home picks the installation.
    build = run(dir, "--runner", "goals=validate", "--param", "env.M2_HOME=" + M2_HOME);
    line(build, "Current M2_HOME = " + M2_HOME);
    build = run(dir, "--runner", "goals=validate", "--param", "system.maven.home=" + M3_HOME);
    line(build, "Current M2_HOME = " + M3_HOME);

    // An agent built on a new empty folder has no Maven installation to locate, so the build
    // fails.
    agent = new AgentStandIn(agentDir, tmp.newFolder("no-tools"));
    build = run(dir, "--runner", "goals=validate");
    assertEquals(BuildFinishedStatus.FINISHED_FAILED, build.getStatus());
    line(build, "[error] Couldn't locate Maven installation");
  }

  @Test
  public void passesUserSettings() throws Exception {
    File dir = tmp.newFolder("p");
    pom(dir, "one", "<packaging>pom</packaging>");
    // Shared settings content is written to a file in the build temp folder and passed with -s.
    StandInBuild build = run(dir, "--runner", "goals=validate", "--runner", "userSettingsSelection=shared",
                             "--runner", "userSettingsContent=<settings/>");
    assertSuccess(build);
    line(build, "Using predefined Maven user settings: shared");
    String cmd = line(build, "Starting: ");
    // The first word after " -s " is the settings file path.
    String settings = cmd.substring(cmd.indexOf(" -s ") + 4).split(" ")[0];
    assertTrue(settings, settings.startsWith(new File(agentDir, "temp/buildTmp/maven_settings_").getPath()));
    // The generated settings file no longer exists once the build is over.
    assertFalse(new File(settings).exists());

    FileUtil.writeFile(new File(dir, "conf/s.xml"), "<settings/>");
    build = run(dir, "--runner", "goals=validate", "--runner", "userSettingsPath=conf/s.xml");
    // A user settings path relative to the checkout is resolved and appended after the goals.
    assertTrue(line(build, "Starting: ").endsWith("-B validate -s " + new File(dir, "conf/s.xml")));

    // A predefined settings name given without content fails the build.
    build = run(dir, "--runner", "goals=validate", "--runner", "userSettingsSelection=missing");
    assertEquals(BuildFinishedStatus.FINISHED_FAILED, build.getStatus());
    line(build, "[error] Runner is configured to use predefined Maven settings \"missing\"");
  }

  @Test
  public void highlightsOutput() throws Exception {
    File dir = tmp.newFolder("p");
    pom(dir, "one", "<packaging>pom</packaging>");
    // A script takes the place of the JDK's java. It prints an option error to stderr, then
    // Maven-style lines, and exits 1, so highlighting is checked without running Maven.
    File java = new File(dir, "jdk/bin/java");
    FileUtil.writeFile(java, "#!/bin/sh\necho 'Unrecognized option: -javaagent:/w.jar' >&2\nsleep 0.5\n"
                             + "printf '[WARNING] careful\\n[ERROR] BUILD FAILURE\\n[INFO] Compilation failure\\nA.java:[1,1] cannot find symbol\\n[INFO] done\\n'\n"
                             + "exit 1\n");
    java.setExecutable(true);
    StandInBuild build = run(dir, "--runner", "goals=validate", "--runner", "target.jdk.home=jdk");
    assertEquals(BuildFinishedStatus.FINISHED_FAILED, build.getStatus());
    // After the stderr line, WARNING and ERROR keep their levels. The compilation failure opens a
    // compiler block whose lines are errors, and it closes before the next [INFO] line, which is
    // logged plain.
    int first = build.getLog().indexOf("[warning] Unrecognized option: -javaagent:/w.jar");
    assertEquals(Arrays.asList("[warning] [WARNING] careful", "[error] [ERROR] BUILD FAILURE", "[block start] Compiler (compilation)",
                               "[error] [INFO] Compilation failure", "[error] A.java:[1,1] cannot find symbol",
                               "[block end] Compiler (compilation)", "[INFO] done"), build.getLog().subList(first + 1, first + 8));
    // Exiting after an unrecognized option is reported as a Java that is too old.
    line(build, "[error] You've tried to execute Maven with Java older than 1.5");
  }

  @Test
  public void setsSharedParametersOnlyForMavenBuilds() throws Exception {
    // A step of another type gets no Maven parameters and fails because no runner exists for it.
    StandInBuild build = run(tmp.newFolder("p"), "--runner-type", "Ant");
    assertFalse(logged(build, "[parameter]"));
    line(build, "[error] No runner for step type Ant");
    // A build with a Maven2 step gets them, see runsStepWithBundledMaven3; the bundled homes too:
    build = run(tmp.newFolder("q"), "--config", "teamcity.maven.dontReadPomBeforeBuild=true", "--runner", "goals=validate");
    // With POM reading switched off, the module parameters still appear with the ??? value.
    line(build, "[parameter] teamcity.maven.affectedModuleDependencies.paths = ???");
    line(build, "[parameter] teamcity.maven.bundled.m2.home = " + M2_HOME);
    line(build, "[parameter] teamcity.maven.bundled.m3.home = " + M3_HOME);
    line(build, "Skipping reading POM: configuration parameter teamcity.maven.dontReadPomBeforeBuild = true");
  }

  @Test
  public void runsMavenWhenPomCannotBeRead() throws Exception {
    File dir = tmp.newFolder("p");
    // Malformed XML leaves the POM unreadable; both reading problems are logged as warnings, and
    // Maven is still started.
    FileUtil.writeFile(new File(dir, "pom.xml"), "<project><broken></project>");
    StandInBuild build = run(dir, "--runner", "goals=validate");
    line(build, "[warning] Error reading Maven project: ");
    assertTrue(line(build, "is unable to read Maven project").startsWith("[warning] "));
    line(build, "Starting: ");
  }

  @Test
  public void readsProfilesFromAdditionalArguments() {
    // A leading ! or - marks a profile inactive, so "-P a,!b" and "--activate-profiles -d" give a
    // inactive b and d; -X is not a profile.
    MavenRunnerParams.Profiles profiles = new MavenRunnerParams(Collections.singletonMap("runnerArgs", "-X -P a,!b -Pc --activate-profiles -d")).getProfiles();
    assertEquals(Arrays.asList("a", "c"), profiles.getActiveProfiles());
    assertEquals(Arrays.asList("b", "d"), profiles.getInactiveProfiles());
  }
}
