package jetbrains.maven.parser;

import jetbrains.buildServer.agent.BuildProgressLogger;
import jetbrains.buildServer.messages.BuildMessage1;

import org.jetbrains.annotations.NotNull;

public class MavenOutputParser {
  private final MessageHighlighter myMessageHighlighter;
  private final BuildProgressLogger myLogger;

  public MavenOutputParser(@NotNull BuildProgressLogger logger) {
    myMessageHighlighter = new MessageHighlighter();
    myLogger = logger;
  }

  /**
   * Each line goes to the message highlighter, which keeps its state across lines, and every
   * message it makes of the line is logged.
   */
  public void parseLine(String line) {
    for (BuildMessage1 message : myMessageHighlighter.makeMessages(line)) {
      myLogger.logMessage(message);
    }
  }
}
