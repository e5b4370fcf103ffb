/*
 * Fixed goals and arguments for a preparatory Maven run that skips tests.
 */
package jetbrains.maven;

public interface MavenRunnerConstants {
  String PRE_PHASE_GOALS = "clean install";
  String PRE_PHASE_DEFAULT_SKIP_TESTS_ARGS = "-DskipTests";
  String PRE_PHASE_MARKER_ARG = "-Dteamcity.maven.incremental.preparation";
}
