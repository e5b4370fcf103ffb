package jetbrains.maven;

/**
 * Exception which indicates an error type occurred when publishing
 * Maven build information
 */
public class BuildInfoPublisherException
  extends Exception
{
  /**
   * Carries neither message nor cause; the publisher itself always wraps the failing IOException
   * instead.
   */
  public BuildInfoPublisherException()
  {
  }

  public BuildInfoPublisherException(String message) {
    super(message);
  }

  public BuildInfoPublisherException(String message, Throwable cause) {
    super(message, cause);
  }

  public BuildInfoPublisherException(Throwable cause) {
    super(cause);
  }
}
