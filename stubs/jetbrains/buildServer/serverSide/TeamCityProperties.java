// Stand-in for the build agent's API: internal properties, read from the JVM's system properties.
package jetbrains.buildServer.serverSide;

public class TeamCityProperties {
  public static String getPropertyOrNull(String key) {
    return System.getProperty(key);
  }
}
