// Stand-in for the IDE's Maven embedder library: what reading a project gave, with its problems.
package org.jetbrains.maven.embedder;

import java.util.List;

import org.apache.maven.project.MavenProject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MavenExecutionResult {
  private final MavenProject myMavenProject;
  private final List<Exception> myExceptions;

  public MavenExecutionResult(@Nullable MavenProject mavenProject, @NotNull List<Exception> exceptions) {
    myMavenProject = mavenProject;
    myExceptions = exceptions;
  }

  /** Null when the root POM could not be read. */
  @Nullable
  public MavenProject getMavenProject() {
    return myMavenProject;
  }

  @NotNull
  public List<Exception> getExceptions() {
    return myExceptions;
  }

  public boolean hasExceptions() {
    return !myExceptions.isEmpty();
  }
}
