/*
 * Supplies the goals, extra Maven arguments, JVM arguments and module set for each phase of an
 * incremental Maven run. PREPARATION checks build configuration parameters first and falls back to
 * the runner settings or to constants. MAIN passes the runner settings and the affected modules
 * through unchanged. FINISHED throws IllegalStateException from every method, so callers must stop
 * querying once this phase is reached. Each list method in PREPARATION splits its string form with
 * CommandLineArgumentsUtil, so the two forms always agree.
 */
package jetbrains.maven;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jetbrains.buildServer.agent.BuildRunnerContext;
import jetbrains.buildServer.maven.model.TCMavenProjectModel;
import jetbrains.buildServer.maven.util.MavenRunnerParams;
import jetbrains.buildServer.runner.CommandLineArgumentsUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Identifies maven runner execution phase.
 */
enum MavenRunnerExecutionPhase {
  /**
   * Preparation phase, which runs over the upstream modules returned by the change impact
   * analyzer.
   */
  PREPARATION {
    @NotNull
    public List<String> getGoals(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      return CommandLineArgumentsUtil.extractArguments(this.getGoalsAsString(params, context));
    }

    @NotNull
    public String getGoalsAsString(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      String value = context.getConfigParameters().get("teamcity.maven.incremental.preparation.goals");
      // Only a missing parameter falls back to the constant; a parameter that is set but empty is
      // used as given.
      return value != null ? value : MavenRunnerConstants.PRE_PHASE_GOALS;
    }

    @NotNull
    public List<String> getAdditionalMavenArgs(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      return CommandLineArgumentsUtil.extractArguments(this.getAdditionalMavenArgsAsString(params, context));
    }

    @NotNull
    public String getAdditionalMavenArgsAsString(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      // The override parameter replaces the runner's additional arguments outright rather than
      // being merged with them.
      String value = context.getConfigParameters().get("teamcity.maven.incremental.preparation.args");
      if (value == null) value = params.getAdditionalMavenArgsAsString();

      String hardCodedValue = context.getConfigParameters().get("teamcity.maven.incremental.preparation.skipTests.args");
      // The skip-tests arguments come from their own parameter, so they can be overridden
      // separately from the base arguments above.
      if (hardCodedValue == null) hardCodedValue = MavenRunnerConstants.PRE_PHASE_DEFAULT_SKIP_TESTS_ARGS;
      // The marker is appended even when the skip-tests arguments are overridden, so every
      // preparation command line carries it.
      hardCodedValue = hardCodedValue + ' ' + MavenRunnerConstants.PRE_PHASE_MARKER_ARG;

      // The result is the base arguments, then the skip-tests arguments, then the marker,
      // separated by single spaces. With no override and no runner arguments, value is null and
      // only the skip-tests arguments and the marker remain. The result is never null, unlike
      // MAIN's.
      return value != null ? (value + ' ' + hardCodedValue) : hardCodedValue;
    }

    @NotNull
    public List<String> getJvmArgs(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      String jvmArgs = getJvmArgsAsString(params, context);
      // The string form is null when neither the parameter nor the runner setting exists, so an
      // empty list is returned instead of splitting null.
      return jvmArgs!= null ? CommandLineArgumentsUtil.extractArguments(jvmArgs) : Collections.<String>emptyList();
    }

    @Nullable
    public String getJvmArgsAsString(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      String value = context.getConfigParameters().get("teamcity.maven.incremental.preparation.jvm.args");
      return value != null ? value : params.getJvmArgsAsString();
    }

    @NotNull
    public Collection<TCMavenProjectModel> getModules(@NotNull ChangeImpactAnalyzer cia) {
      return cia.getUpstreamModules();
    }
  },
  /**
   * Main phase delegates everything to the runner parameters and never reads the context.
   */
  MAIN {
    @NotNull
    public List<String> getGoals(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      return params.getGoals();
    }

    @Nullable
    public String getGoalsAsString(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      return params.getGoalsAsString();
    }

    @NotNull
    public List<String> getAdditionalMavenArgs(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      return params.getAdditionalMavenArgs();
    }

    @Nullable
    public String getAdditionalMavenArgsAsString(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      return params.getAdditionalMavenArgsAsString();
    }

    @NotNull
    public List<String> getJvmArgs(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      return params.getJvmArgs();
    }

    @Nullable
    public String getJvmArgsAsString(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      return params.getJvmArgsAsString();
    }

    @NotNull
    public Collection<TCMavenProjectModel> getModules(@NotNull ChangeImpactAnalyzer cia) {
      // Unlike preparation, this covers every module the analyzer reports as affected, not only
      // the upstream ones.
      return cia.getAllAffectedModules();
    }
  },
  /**
   * Terminal phase that has nothing to run, so any query here is a caller error.
   */
  FINISHED {
    @NotNull
    public List<String> getGoals(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      throw new IllegalStateException();
    }

    @Nullable
    public String getGoalsAsString(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      throw new IllegalStateException();
    }

    @NotNull
    public List<String> getAdditionalMavenArgs(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      throw new IllegalStateException();
    }

    @Nullable
    public String getAdditionalMavenArgsAsString(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      throw new IllegalStateException();
    }

    @NotNull
    public List<String> getJvmArgs(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      throw new IllegalStateException();
    }

    @Nullable
    public String getJvmArgsAsString(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context) {
      throw new IllegalStateException();
    }

    @NotNull
    public Collection<TCMavenProjectModel> getModules(@NotNull ChangeImpactAnalyzer cia) {
      throw new IllegalStateException();
    }
  }
  ;

  /**
   * List forms must never be null, while string forms may be null because MAIN returns the
   * runner's values unchanged.
   */
  @NotNull
  public abstract List<String> getGoals(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context);

  @Nullable
  public abstract String getGoalsAsString(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context);

  @NotNull
  public abstract List<String> getAdditionalMavenArgs(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context);

  @Nullable
  public abstract String getAdditionalMavenArgsAsString(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context);

  @NotNull
  public abstract List<String> getJvmArgs(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context);

  @Nullable
  public abstract String getJvmArgsAsString(@NotNull MavenRunnerParams params, @NotNull BuildRunnerContext context);

  /**
   * Selects which modules the analyzer reports for this phase; FINISHED has none and throws.
   */
  @NotNull
  public abstract Collection<TCMavenProjectModel> getModules(@NotNull ChangeImpactAnalyzer cia);
}
