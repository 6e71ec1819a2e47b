package net.obvavik.xmltools.exception;

/**
 * Exceptions specific to this library.
 *
 */
public class XMLToolsException extends RuntimeException {

  /** Eclipse Serial Version ID */
  private static final long serialVersionUID = 8807851076769287126L;

  /**
   * Creates an empty exception.
   */
  public XMLToolsException() {
    super();
  }

  /**
   * Creates a default exception with a default message
   * @param message The message to use for the exception
   */
  public XMLToolsException(String message) {
    super(message);
  }

  /**
   * Wraps another exception with the given message.
   * @param message   The message to use for the exception
   * @param e         The exception to wrap
   */
  public XMLToolsException(String message, Exception e) {
    // Unchecked, so it can leave methods such as toXml without a throws clause; the wrapped
    // exception stays reachable as the cause.
    super(message, e);
  }

  /**
   * Wraps another exception.
   * @param e   The exception to wrap
   */
  public XMLToolsException(Exception e) {
    // The message is taken from the wrapped exception's toString, or is null when no exception is
    // given.
    super(e);
  }

}
