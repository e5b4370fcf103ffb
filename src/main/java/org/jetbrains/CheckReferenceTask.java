/*
 * Ant task that fails with a "not found" BuildException unless the project holds a Path reference
 * under the configured name; a missing or non-Path reference fails alike.
 */
package org.jetbrains;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class CheckReferenceTask extends Task {

  private String myName;

  public void setName(String name) {
    myName = name;
  }
  
  @Override
  public void execute() throws BuildException {
    final Object ref = getProject().getReference(myName);

    if (!(ref instanceof Path)) {
      throw new BuildException("Reference '" + myName + "' not found");
    }
  }
}
