/*
 * Registers, on construction, a tool provider that resolves the Maven home for agent builds,
 * choosing between bundled Maven 2, bundled Maven 3, a custom home and a home found from build
 * parameters or the checkout directory. Bundled homes are looked up by name in the bundled-tools
 * registry held in myToolRegistry, through getM2Home and getM3Home.
 */
package jetbrains.maven;

import java.io.File;

import jetbrains.buildServer.agent.AgentRunningBuild;
import jetbrains.buildServer.agent.BuildRunnerContext;
import jetbrains.buildServer.agent.BundledTool;
import jetbrains.buildServer.agent.BundledToolsRegistry;
import jetbrains.buildServer.agent.ToolCannotBeFoundException;
import jetbrains.buildServer.agent.ToolProvider;
import jetbrains.buildServer.agent.ToolProvidersRegistry;
import jetbrains.buildServer.maven.util.MavenRunnerParams;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MavenToolProvider {
  public static final String BUNDLED_MAVEN2_TOOL_NAME = "maven";
  public static final String BUNDLED_MAVEN3_TOOL_NAME = "maven3";

  @NotNull
  private final BundledToolsRegistry myToolRegistry;

  public MavenToolProvider(@NotNull ToolProvidersRegistry registry, @NotNull BundledToolsRegistry toolRegistry) {
    myToolRegistry = toolRegistry;
    // The provider claims only the name in BUNDLED_MAVEN2_TOOL_NAME and leaves every other tool
    // name to other providers.
    registry.registerToolProvider(new ToolProvider() {
      public boolean supports(@NotNull String toolName) {
        return BUNDLED_MAVEN2_TOOL_NAME.equals(toolName);
      }

      // With no build context there are no runner parameters to read, so this form always answers
      // with the bundled Maven 3 home or throws.
      @NotNull
      public String getPath(@NotNull String toolName) throws ToolCannotBeFoundException {
        final File home = getM3Home();
        if (home == null) throw new ToolCannotBeFoundException("Failed to find bundled Maven");
        return home.getAbsolutePath();
      }

      @NotNull
      public String getPath(@NotNull String toolName, @NotNull final AgentRunningBuild build, @NotNull BuildRunnerContext runner) throws ToolCannotBeFoundException {
        final MavenRunnerParams params = new MavenRunnerParams(runner.getRunnerParameters());

        // Maven 2 becomes the fallback only when it is explicitly selected; otherwise Maven 3 is
        // used.
        final File bundledHome = params.bundledM2Selected() ? getM2Home() : getM3Home();
        String result = null;
        // A bundled selection whose directory is missing falls through to the general search below
        // instead of failing at once.
        if (params.bundledMavenSelected() && bundledHome != null) {
          result = bundledHome.getAbsolutePath();
        } else {
          final String customMavenHome = params.customMavenSelected() ? params.getCustomMavenHome() : null;
          result = MavenRunnerUtil.getMavenHome(runner.getBuildParameters().getAllParameters(), build.getCheckoutDirectory(), customMavenHome, bundledHome);
          if (result == null) {
            throw new ToolCannotBeFoundException("Couldn't locate Maven installation. Please install Maven and set enviroment variable M2_HOME");
          }
        }
        return result;
      }
    });
  }

  @Nullable
  public File getM2Home() {
    return getToolPath(myToolRegistry, BUNDLED_MAVEN2_TOOL_NAME);
  }

  @Nullable
  public File getM3Home() {
    return getToolPath(myToolRegistry, BUNDLED_MAVEN3_TOOL_NAME);
  }

  /**
   * Returns null both when the registry has no such tool and when its root is not an existing
   * directory, so callers treat either case as not installed.
   */
  @Nullable
  private static File getToolPath(@NotNull BundledToolsRegistry toolRegistry, @NotNull String toolName) {
    final BundledTool bundledTool = toolRegistry.findTool(toolName);
    if (bundledTool == null) return null;
    final File rootPath = bundledTool.getRootPath();
    return rootPath.isDirectory() ? rootPath : null;
  }

}
