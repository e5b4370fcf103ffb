// Stand-in for the build agent's API: makes build log messages.
package jetbrains.buildServer.messages;

public class DefaultMessagesInfo {
  public static final String COMPILATION_BLOCK = "compilation";

  public static BuildMessage1 createTextMessage(String text) {
    return createTextMessage(text, Status.NORMAL);
  }

  public static BuildMessage1 createTextMessage(String text, Status status) {
    return new BuildMessage1(BuildMessage1.TEXT, text, status, null);
  }

  public static BuildMessage1 createBlockStart(String name, String blockType) {
    return new BuildMessage1(BuildMessage1.BLOCK_START, name, Status.NORMAL, blockType);
  }

  public static BuildMessage1 createBlockEnd(String name, String blockType) {
    return new BuildMessage1(BuildMessage1.BLOCK_END, name, Status.NORMAL, blockType);
  }

  public static BuildMessage1 createCompilationBlockStart(String name) {
    return createBlockStart(name, COMPILATION_BLOCK);
  }

  public static BuildMessage1 createCompilationBlockEnd(String name) {
    return createBlockEnd(name, COMPILATION_BLOCK);
  }
}
