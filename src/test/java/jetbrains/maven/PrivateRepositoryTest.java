/*
 * Tests the private local Maven repository kept per build type under the agent cache. It checks
 * which repository Maven gets through -Dmaven.repo.local, that a second build reuses what the
 * first filled, and that clean builds and free-space requests delete private repositories. repo()
 * gives the expected folder for a build-type id, and repoLocal() reads the repository actually
 * passed to Maven from the start line.
 */
package jetbrains.maven;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import jetbrains.buildServer.util.FileUtil;
import org.junit.Test;
import standin.StandInBuild;

import static org.junit.Assert.*;

public class PrivateRepositoryTest extends AgentTestBase {
  private static final String OWN = "useOwnLocalRepo=true";

  private File repo(String buildType) {
    return new File(agentDir, "cache/jetbrains.maven.runner/maven.repo.local-" + buildType);
  }

  /** The maven.repo.local the Maven process was started with. */
  private static String repoLocal(StandInBuild build) {
    // Keeps only the non-blank token after -Dmaven.repo.local=; the pattern needs a space after
    // it, and a line without the option comes back unchanged.
    return line(build, "Starting: ").replaceAll(".* -Dmaven\\.repo\\.local=(\\S+) .*", "$1");
  }

  @Test
  public void ownRepositoryIsSharedAndDeletedByCleanBuild() throws IOException {
    final File project = tmp.newFolder("p");
    pom(project, "one", "<packaging>pom</packaging>");
    final String settings = "userSettingsPath=" + mirrorSettings(tmp.getRoot());
    final File installed = new File(repo("bt1"), "org/example/one/1.0/one-1.0.pom");

    // Once useOwnLocalRepo is on, the private repository wins over the user repository parameter.
    StandInBuild build = run(project, "--runner", "goals=install", "--runner", "mavenSelection=bundled3", "--runner", OWN,
                             "--runner", settings, "--param", "system.maven.repo.local=" + tmp.newFolder("user"));
    assertSuccess(build);
    line(build, "Using private local repository at " + repo("bt1"));
    assertEquals(repo("bt1").getPath(), repoLocal(build));
    assertTrue(installed.isFile());
    // The .last-used marker carries the time the repository was last used, which the free-space
    // order relies on.
    assertTrue(new File(repo("bt1"), ".last-used").isFile());

    build = run(project, "--runner", "goals=install", "--runner", "mavenSelection=bundled3", "--runner", OWN, "--runner", settings);
    assertSuccess(build);
    assertEquals(repo("bt1").getPath(), repoLocal(build));
    // Nothing is downloaded because the first build filled the same repository.
    assertFalse("the second build finds what the first downloaded", logged(build, "Downloading: "));

    // --clean deletes the private repository, so the POM installed earlier is gone.
    build = run(project, "--runner", "goals=validate", "--runner", "mavenSelection=bundled3", "--runner", OWN, "--clean");
    assertSuccess(build);
    final int deleting = build.getLog().indexOf(line(build, "Deleting private local repository: " + repo("bt1") + " ..."));
    assertEquals("Done", build.getLog().get(deleting + 1));
    // The deletion must be logged before the repository is set up again.
    assertTrue(deleting < build.getLog().indexOf(line(build, "Using private local repository at " + repo("bt1"))));
    assertFalse(installed.exists());
  }

  @Test
  public void withoutOwnRepositoryUserOrEmbedderRepositoryIsUsedAndCleanBuildDeletesNothing() throws IOException {
    final File project = tmp.newFolder("p");
    pom(project, "one", "");
    // A private repository folder that must survive a clean build when useOwnLocalRepo is off.
    assertTrue(new File(repo("bt1"), "kept").mkdirs());
    final File user = tmp.newFolder("user");

    StandInBuild build = run(project, "--runner", "goals=validate", "--runner", "mavenSelection=bundled3", "--clean",
                             "--param", "system.maven.repo.local=" + user);
    assertSuccess(build);
    assertEquals(user.getPath(), repoLocal(build));
    assertFalse(logged(build, "Deleting private local repository"));
    assertFalse(logged(build, "Using private local repository"));
    assertTrue(new File(repo("bt1"), "kept").isDirectory());

    final File settings = new File(tmp.getRoot(), "settings.xml");
    final File embedderRepo = new File(tmp.getRoot(), "embedder-repo");
    // Without a repository parameter, the localRepository from the user settings is passed to
    // Maven.
    FileUtil.writeFile(settings, "<settings><localRepository>" + embedderRepo + "</localRepository></settings>");
    build = run(project, "--runner", "goals=validate", "--runner", "mavenSelection=bundled3", "--runner", "userSettingsPath=" + settings);
    assertSuccess(build);
    assertEquals(embedderRepo.getPath(), repoLocal(build));
  }

  @Test
  public void freeSpaceDeletesEveryPrivateRepositoryOldestFirst() throws IOException {
    final File project = tmp.newFolder("p");
    pom(project, "one", "");
    // A private repository without a .last-used marker is listed with time 0.
    assertTrue(new File(repo("never"), "x").mkdirs());
    final File marker = new File(repo("bt2"), ".last-used");
    FileUtil.writeFile(marker, "");
    // A fixed millisecond time, so the log line can be matched exactly.
    final long lastUsed = 1500000000000L;
    assertTrue(marker.setLastModified(lastUsed));
    // A cache folder without the maven.repo.local- prefix must be kept.
    final File other = new File(agentDir, "cache/jetbrains.maven.runner/other");
    assertTrue(other.mkdirs());

    final StandInBuild build = run(project, "--runner", "goals=validate", "--runner", "mavenSelection=bundled3", "--free-space");
    assertSuccess(build);
    // The never-used repository is listed before bt2, so the oldest goes first.
    final int never = build.getLog().indexOf(line(build, repo("never") + ", last used " + new Date(0)));
    assertTrue(never < build.getLog().indexOf(line(build, repo("bt2") + ", last used " + new Date(lastUsed))));
    assertFalse(repo("never").exists());
    assertFalse(repo("bt2").exists());
    assertTrue(other.isDirectory());
  }
}
