package jetbrains.buildServer.maven.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.buildServer.maven.model.TCMavenProjectModel;

import org.jetbrains.annotations.NotNull;

/**
 * Maven helpers shared by the runner's parts.
 */
public class MavenUtil {
  private static final String GROUP_ID_PARAM = "maven.project.groupId";
  private static final String ARTIFACT_ID_PARAM = "maven.project.artifactId";
  private static final String VERSION_PARAM = "maven.project.version";

  protected MavenUtil() {
  }

  /**
   * For example, 0 gives "maven-build-info.0.xml".
   */
  @NotNull
  public static String buildInfoFileName(int number) {
    return "maven-build-info." + number + ".xml";
  }

  /**
   * The messages of the exception and of its causes, each once, joined by ": ".
   */
  @NotNull
  public static String composeMavenErrorMessage(@NotNull Exception e) {
    final StringBuilder result = new StringBuilder();
    for (Throwable t = e; t != null; t = t.getCause()) {
      final String message = t.getMessage();
      if (message != null && result.indexOf(message) < 0) {
        if (result.length() > 0) result.append(": ");
        result.append(message);
      }
    }
    return result.length() > 0 ? result.toString() : e.getClass().getName();
  }

  /**
   * The build parameters that describe the project, keyed by the names of getAllMavenParameterNames.
   */
  @NotNull
  public static Map<String, String> extractMavenParameters(@NotNull TCMavenProjectModel project) {
    final Map<String, String> result = new LinkedHashMap<String, String>();
    result.put(GROUP_ID_PARAM, project.getGroupId());
    result.put(ARTIFACT_ID_PARAM, project.getArtifactId());
    result.put(VERSION_PARAM, project.getGAV().getVersion());
    return result;
  }

  @NotNull
  public static Collection<String> getAllMavenParameterNames() {
    return Arrays.asList(GROUP_ID_PARAM, ARTIFACT_ID_PARAM, VERSION_PARAM);
  }
}
