// Stand-in for the build agent's API: the status of a build log message.
package jetbrains.buildServer.messages;

public enum Status {
  NORMAL, WARNING, ERROR
}
