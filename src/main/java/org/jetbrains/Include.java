/*
 * Include pattern that prints itself as an Ant include element inside a generated fileset.
 */
package org.jetbrains;

import java.io.PrintStream;

class Include extends Pattern {
  Include(String pattern) {
    super(pattern);
  }

  @Override
  public void printInstruction(PrintStream out) {
    out.println("<include name=\"" + myPattern + "\"/>");
  }
}
