package jetbrains.maven.parser;

import jetbrains.buildServer.agent.BuildProgressLogger;

import org.jetbrains.annotations.NotNull;

public class MavenOutputParser {
  private final MessageHighlighter myMessageHighlighter;
  private final BuildProgressLogger myLogger;

  public MavenOutputParser(@NotNull BuildProgressLogger logger) {
    myMessageHighlighter = new MessageHighlighter();
    myLogger = logger;
  }

  /**
   * Prefixes are checked on the trimmed line, so an indented "[ERROR]" still counts, but the
   * untrimmed line is logged. Errors are logged as warnings too.
   */
  public void parseLine(String line) {
    final String t = line.trim();
    if (t.startsWith("[ERROR]") || t.startsWith("[WARNING]")) {
      myLogger.warning(line);
    } else {
      myLogger.message(line);
    }
  }
}
