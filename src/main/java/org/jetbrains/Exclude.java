/*
 * Exclude pattern that prints itself as an Ant exclude element inside a generated fileset.
 */
package org.jetbrains;

import java.io.PrintStream;

class Exclude extends Pattern {
  Exclude(String pattern) {
    super(pattern);
  }

  @Override
  public void printInstruction(PrintStream out) {
    out.println("<exclude name=\"" + myPattern + "\"/>");
  }
}
