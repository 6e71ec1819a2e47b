package net.obvavik.ai.anthropic;

/**
 * An exception thrown when a low-level exception occurs while calling Anthropic
 * <p>
 *   This would typically be when an Anthropic response causes an IOException while
 *   parsing the JSON response.
 * </p>
 *
 */
public class ClaudeException extends Exception {

  /**
   * Message-only form, with no underlying cause.
   */
  public ClaudeException(String message) {
    super(message);
  }

  /**
   * Wraps a lower-level failure such as an IOException from the HTTP call.
   */
  public ClaudeException(Throwable cause) {
    super(cause);
  }

  public ClaudeException(String message, Throwable cause) {
    super(message, cause);
  }

}
