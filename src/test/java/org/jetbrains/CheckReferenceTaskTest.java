/*
 * Tests that CheckReferenceTask accepts a project reference holding an Ant Path, and that it fails
 * with the same not-found message for an absent reference and for one holding another type.
 */
package org.jetbrains;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.junit.Test;

import static org.junit.Assert.*;

public class CheckReferenceTaskTest {
  /**
   * Each call uses a new task on the given project; a failed check surfaces as a BuildException
   * from execute.
   */
  private void check(Project project, String name) {
    CheckReferenceTask task = new CheckReferenceTask();
    task.setProject(project);
    task.setName(name);
    task.execute();
  }

  @Test
  public void passesForPathReference() {
    Project project = new Project();
    project.addReference("p", new Path(project));
    check(project, "p");
  }

  @Test
  public void failsForMissingOrNonPathReference() {
    Project project = new Project();
    project.addReference("s", "not a path");
    for (String name : new String[]{"x", "s"}) {
      try {
        check(project, name);
        // Reached only if the check passed, which fails the test under the reference name.
        fail(name);
      } catch (BuildException e) {
        assertEquals("Reference '" + name + "' not found", e.getMessage());
      }
    }
  }
}
