package com.jetbrains.maven.util;

/**
 * A folder that holds no Maven installation that can be recognized.
 */
public class UnrecognizedMavenException extends Exception {
  public UnrecognizedMavenException(String message) {
    super(message);
  }
}
