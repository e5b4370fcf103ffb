// Stand-in for the build agent's API: one build log message: text, or the start or end of a block.
package jetbrains.buildServer.messages;

public class BuildMessage1 {
  public static final String TEXT = "text";
  public static final String BLOCK_START = "blockStart";
  public static final String BLOCK_END = "blockEnd";

  private final String myType;
  private final String myText;
  private final Status myStatus;
  private final String myBlockType;

  public BuildMessage1(String type, String text, Status status, String blockType) {
    myType = type;
    myText = text;
    myStatus = status;
    myBlockType = blockType;
  }

  /** TEXT, BLOCK_START or BLOCK_END. */
  public String getType() {
    return myType;
  }

  /** The text, or the block's name. */
  public String getText() {
    return myText;
  }

  public Status getStatus() {
    return myStatus;
  }

  public String getBlockType() {
    return myBlockType;
  }
}
