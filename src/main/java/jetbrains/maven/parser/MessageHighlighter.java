/*
 * Turns Maven console lines into build log messages with a four-state machine that remembers
 * across calls whether output is inside an error section or a compiler error block. makeMessages
 * reads one line, may switch state, and returns the messages for it, opening or closing a compiler
 * block around compilation failure output. Lines are matched only by prefix, so the four-space
 * indented forms need their own entries. reset puts the machine back to REGULAR for a new stream.
 */
package jetbrains.maven.parser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jetbrains.buildServer.messages.BuildMessage1;
import jetbrains.buildServer.messages.Status;

import org.jetbrains.annotations.NotNull;

import static jetbrains.buildServer.messages.DefaultMessagesInfo.createCompilationBlockEnd;
import static jetbrains.buildServer.messages.DefaultMessagesInfo.createCompilationBlockStart;
import static jetbrains.buildServer.messages.DefaultMessagesInfo.createTextMessage;
import static jetbrains.maven.parser.ParsingUtil.getMatchingPattern;

public class MessageHighlighter {
  private static final String[] FAILURE_PATTERNS =
      {"[INFO] Error for project:", "    [INFO] Error for project:",
          "[ERROR] BUILD ERROR", "[ERROR] BUILD FAILURE", "[ERROR] FATAL ERROR", "    [ERROR] BUILD ERROR", "    [ERROR] BUILD FAILURE", "    [ERROR] FATAL ERROR"};


  /**
   * A match here whose line ends with the compilation failure text opens a compiler block instead
   * of a plain error section.
   */
  private static final String[] ERROR_PATTERNS =
      {"[INFO] Trace", "[DEBUG] Trace", "    [INFO] Trace", "    [DEBUG] Trace",
          "[ERROR] Failed to execute goal "};

  private static final String[] REGULAR_PATTERNS =
      {"[INFO] For more information", "    [INFO] For more information"};

  private static final String[] WARNING_PREFIXES = {"[WARNING] ", "    [WARNING] ", "WARNING: "};
  private static final String[] ERROR_PREFIXES = {"[ERROR] ", "    [ERROR] "};
  /**
   * A line with one of these prefixes counts as ordinary logger output; a line without one counts
   * as continuation text of the current section.
   */
  private static final String[] LOGGER_PREFIXES = {"[INFO] ", "[DEBUG] ", "[ERROR] ", "[WARNING] ", "[Maven Watcher] ", "    [INFO] ", "    [DEBUG] ", "    [ERROR] ", "    [WARNING] "};


  private static final String COMP_FAILURE_TEXT = "Compilation failure";

  private static final String[] COMPILATION_FAILURE = {"[INFO] Compilation failure", "    [INFO] Compilation failure"};

  private static final String COMPILATION_BLOCK_NAME = "Compiler";

  /**
   * Kept between calls, so one instance must see the lines of a single stream in order.
   */
  private ParsingState myState = ParsingState.REGULAR;

  private enum ParsingState {
    REGULAR, ERROR_TITLE, ERROR_DETAILS, COMPILER_ERROR_DETAILS
  }

  @NotNull
  public List<BuildMessage1> makeMessages(String line) {
    List<BuildMessage1> messages = null;
    // Every branch assigns messages, and any new branch must too, because
    // Collections.unmodifiableList throws on null.
    switch (myState) {
      case REGULAR:
        if (getMatchingPattern(line, FAILURE_PATTERNS) != null) {
          myState = ParsingState.ERROR_TITLE;
          messages = errors(line);
        } else if (getMatchingPattern(line, ERROR_PATTERNS) != null) {
          if (line.endsWith(COMP_FAILURE_TEXT)) {
            myState = ParsingState.COMPILER_ERROR_DETAILS;
            messages = Arrays.asList(createCompilationBlockStart(COMPILATION_BLOCK_NAME), msg(line, Status.ERROR));
          } else {
            myState = ParsingState.ERROR_TITLE;
            messages = errors(line);
          }
        } else if (getMatchingPattern(line, WARNING_PREFIXES) != null || getMatchingPattern(line, ERROR_PREFIXES) != null) {
          messages = Arrays.asList(msg(line, Status.WARNING));
        } else {
          messages = autoMsgs(line);
        }
        break;
      case ERROR_TITLE:
        final String inTitle = getMatchingPattern(line, LOGGER_PREFIXES);
        // A line with no logger prefix or with an error prefix starts the detail section; other
        // prefixed lines stay errors within the title unless they open a compiler block or match
        // REGULAR_PATTERNS.
        if (isPlainTextOrError(inTitle)) {
          myState = ParsingState.ERROR_DETAILS;
          messages = errors(line);
        } else if (getMatchingPattern(line, COMPILATION_FAILURE) != null) {
          myState = ParsingState.COMPILER_ERROR_DETAILS;
          messages = Arrays.asList(createCompilationBlockStart(COMPILATION_BLOCK_NAME), msg(line, Status.ERROR));
        } else if (getMatchingPattern(line, REGULAR_PATTERNS) != null) {
          myState = ParsingState.REGULAR;
          messages = autoMsgs(line);
        } else
          messages = errors(line);
        break;
      case COMPILER_ERROR_DETAILS:
        final String inDetails = getMatchingPattern(line, LOGGER_PREFIXES);
        if (isPlainTextOrError(inDetails)) {
          messages = errors(line);
        } else {
          myState = ParsingState.REGULAR;
          // The block end goes first so that the line that closed the compiler output lands
          // outside the block.
          messages = Arrays.asList(createCompilationBlockEnd(COMPILATION_BLOCK_NAME), autoMsg(line));
        }
        break;
      case ERROR_DETAILS:
        final String inDetails2 = getMatchingPattern(line, LOGGER_PREFIXES);
        if (isPlainTextOrError(inDetails2)) {
          messages = errors(line);
        } else {
          myState = ParsingState.REGULAR;
          messages = autoMsgs(line);
        }
        break;
    }
    return Collections.unmodifiableList(messages);
  }

  /**
   * For example, a stack trace line "\tat Foo.bar" has no prefix and keeps a section open, while
   * "[INFO] Done" closes it.
   */
  private static boolean isPlainTextOrError(String loggerPrefix) {
    return loggerPrefix == null || Arrays.asList(ERROR_PREFIXES).contains(loggerPrefix);
  }

  private List<BuildMessage1> autoMsgs(String line) {
    return Arrays.asList(autoMsg(line));
  }

  private static BuildMessage1 autoMsg(String line) {
    if (getMatchingPattern(line, ERROR_PREFIXES) != null || getMatchingPattern(line, WARNING_PREFIXES) != null)
      return createTextMessage(line, Status.WARNING);
    return createTextMessage(line);
  }

  private static List<BuildMessage1> errors(String line) {
    return Arrays.asList(msg(line, Status.ERROR));
  }

  private static BuildMessage1 msg(String line, final Status status) {
    return createTextMessage(line, status);
  }


  public void reset() {
    myState = ParsingState.REGULAR;
  }
}
