/*
 * Tests GenerateJUnitTask, which reads a patterns file and writes an Ant build file that runs
 * JUnit. run() sets up path references for two modules, core and util, named module.<name>.<kind>,
 * and optionally a clear.classes target. It then writes the given lines as the patterns file, runs
 * the task and returns the generated XML. In these tests the first line names the classpath module
 * or #DO_NOT_OVERRIDE#, and later lines give +include or -exclude patterns per module.
 */
package org.jetbrains;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.types.Path;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class GenerateJUnitTaskTest {
  @Rule public TemporaryFolder myTemp = new TemporaryFolder();
  private final Project myProject = new Project();

  @After
  public void tearDown() {
    // junit.jvmargs is a process-wide property, so it is cleared after each test to keep it out of
    // the others.
    System.clearProperty("junit.jvmargs");
  }

  private void addPath(String id, String path) {
    myProject.addReference(id, new Path(myProject, path));
  }

  private String run(boolean clearClasses, String... lines) throws Exception {
    myProject.init();
    // Two entries joined by the platform path separator, so core's sources yield two filesets.
    addPath("module.core.source.path", "/m/core/src" + File.pathSeparator + "/m/core/gen");
    addPath("module.core.test.path", "/m/core/test");
    addPath("module.core.runtime.classpath", "/m/core/classes");
    addPath("module.util.test.path", "/m/util/test");
    addPath("module.util.runtime.classpath", "/m/util/classes");
    // Without a clear.classes target the task writes only an echo target, as
    // withoutClearClassesOnlyEchoes checks.
    if (clearClasses) {
      Target target = new Target();
      target.setName("clear.classes");
      myProject.addTarget(target);
    }
    File patterns = myTemp.newFile("patterns.txt");
    Files.write(patterns.toPath(), String.join("\n", lines).getBytes());
    File out = new File(myTemp.getRoot(), "out.xml");
    GenerateJUnitTask task = new GenerateJUnitTask();
    task.setProject(myProject);
    task.setOutputFile(out.getPath());
    task.setPropertiesFile(patterns.getPath());
    task.execute();
    return new String(Files.readAllBytes(out.toPath()));
  }

  @Test
  public void firstLineClasspathAndOneFilesetPerPathElement() throws Exception {
    // The first line picks core's classpath; util gets no fileset, so its exclude never appears.
    String out = run(true, "core", "+core:**/*Test.java", "-core:**/Abstract*", "-util:**/Slow*");
    String patterns = "\n<include name=\"**/*Test.java\"/>\n<exclude name=\"**/Abstract*\"/>\n</fileset>";
    assertTrue(out, out.contains("<classpath>\n<path refid=\"module.core.runtime.classpath\"/>\n</classpath>"));
    assertTrue(out, out.contains("<fileset dir=\"/m/core/src\">" + patterns));
    assertTrue(out, out.contains("<fileset dir=\"/m/core/gen\">" + patterns));
    assertTrue(out, out.contains("<fileset dir=\"/m/core/test\">" + patterns));
    assertFalse(out, out.contains("/m/util/test"));
    assertTrue(out, out.contains("<antcall target=\"check_test\"/>"));
  }

  @Test
  public void doNotOverrideKeepsEachModulesClasspath() throws Exception {
    String out = run(true, "#DO_NOT_OVERRIDE#", "**/*Test.java");
    assertTrue(out, out.contains("<path refid=\"module.core.runtime.classpath\"/>"));
    assertTrue(out, out.contains("<path refid=\"module.util.runtime.classpath\"/>"));
    assertTrue(out, out.contains("<fileset dir=\"/m/util/test\">\n<include name=\"**/*Test.java\"/>"));
  }

  @Test
  public void jvmArgsFromSystemPropertyAndBuildProperties() throws Exception {
    // Blank lines are dropped and quotes and < are escaped; build.properties beside the patterns
    // file adds -Da=b after the property's args.
    System.setProperty("junit.jvmargs", "-Xmx64m\n\n-Dq=\"<\"");
    Files.write(myTemp.newFile("build.properties").toPath(), "a=b".getBytes());
    String out = run(true, "core", "core:**/*Test.java");
    assertTrue(out, out.contains("<jvmarg value=\"-Xmx64m\"/>\n<jvmarg value=\"-Dq=&quot;&lt;&quot;\"/>\n<jvmarg value=\"-Da=b\"/>\n<classpath>"));
  }

  @Test
  public void withoutClearClassesOnlyEchoes() throws Exception {
    String out = run(false, "core", "core:**/*Test.java");
    assertTrue(out, out.contains("<target name=\"test\"><echo message='No tests to run'/></target>"));
    assertFalse(out, out.contains("<junit"));
  }

  @Test
  public void unknownClasspathModuleFails() throws Exception {
    try {
      // A first line naming no known module makes the task fail.
      run(true, "missing", "core:**/*Test.java");
      fail();
    } catch (BuildException e) {
      assertEquals("Module 'missing' not found", e.getMessage());
    }
  }
}
