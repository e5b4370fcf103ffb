/*
 * Base for tests that run builds through an agent created in a fresh temporary folder before each
 * test, with target/ passed as its second folder. Subclasses write POMs and user settings with the
 * static helpers, then call run with a checkout folder and further arguments. They then query the
 * returned build's log lines and status.
 */
package jetbrains.maven;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.buildServer.agent.BuildFinishedStatus;
import jetbrains.buildServer.util.FileUtil;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import standin.AgentStandIn;
import standin.StandInBuild;

import static org.junit.Assert.*;

/**
 * Runs builds on the agent stand-in with the bundled Maven installations of target/.
 */
public abstract class AgentTestBase {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  protected File agentDir;
  protected AgentStandIn agent;

  @Before
  public void createAgent() throws IOException {
    // A new agent folder for each test; the TemporaryFolder rule deletes it after the test.
    agentDir = tmp.newFolder("agent");
    agent = new AgentStandIn(agentDir, new File("target"));
  }

  /** Writes dir/pom.xml of org.example:artifactId:1.0; the body goes after the coordinates. */
  protected static File pom(File dir, String artifactId, String body) throws IOException {
    final File pom = new File(dir, "pom.xml");
    // The body is placed right after the version, so it can hold packaging, modules, dependencies
    // or build elements.
    FileUtil.writeFile(pom, "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>"
                            + "<groupId>org.example</groupId><artifactId>" + artifactId + "</artifactId><version>1.0</version>"
                            + body + "</project>");
    return pom;
  }

  /** User settings that fetch from the central repository over https, which Maven 2 and 3.0 do not by default. */
  protected static File mirrorSettings(File dir) throws IOException {
    final File settings = new File(dir, "mirror-settings.xml");
    // Mirrors every repository, through mirrorOf *, to the single https URL.
    FileUtil.writeFile(settings, "<settings><mirrors><mirror><id>central-https</id><mirrorOf>*</mirrorOf>"
                                 + "<url>https://repo.maven.apache.org/maven2</url></mirror></mirrors></settings>");
    return settings;
  }

  protected StandInBuild run(File checkout, String... args) throws IOException {
    // --checkout and its path always come first, so callers pass only the remaining options.
    final List<String> all = new ArrayList<String>(Arrays.asList("--checkout", checkout.getPath()));
    all.addAll(Arrays.asList(args));
    return agent.runBuild(all.toArray(new String[0]));
  }

  /** The first log line that contains the text. */
  protected static String line(StandInBuild build, String text) {
    for (String line : build.getLog()) {
      if (line.contains(text)) return line;
    }
    // fail throws, so the return below is never reached; the message carries the whole log to show
    // what was printed instead.
    fail("No log line contains \"" + text + "\":\n" + String.join("\n", build.getLog()));
    return null;
  }

  /**
   * Same search as line(), but answers false instead of failing the test.
   */
  protected static boolean logged(StandInBuild build, String text) {
    for (String line : build.getLog()) {
      if (line.contains(text)) return true;
    }
    return false;
  }

  protected static void assertSuccess(StandInBuild build) {
    // The full log is the assertion message, shown whenever the status is not FINISHED_SUCCESS.
    assertEquals(String.join("\n", build.getLog()), BuildFinishedStatus.FINISHED_SUCCESS, build.getStatus());
  }
}
