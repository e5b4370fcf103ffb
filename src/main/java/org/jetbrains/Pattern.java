package org.jetbrains;

import java.io.PrintStream;

/**
 * One include or exclude line of the patterns file, printed into a module's fileset.
 */
abstract class Pattern {
  protected final String myPattern;

  Pattern(String pattern) {
    myPattern = pattern;
  }

  public abstract void printInstruction(PrintStream out);
}
