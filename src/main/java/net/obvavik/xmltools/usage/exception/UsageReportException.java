/*
 * An unchecked exception whose four constructors pass an optional message and cause unchanged to
 * RuntimeException, so callers need not declare it.
 */
package net.obvavik.xmltools.usage.exception;

public class UsageReportException extends RuntimeException {

  private static final long serialVersionUID = 8464989623184220596L;


  public UsageReportException() {
  }

  public UsageReportException(String message) {
    super(message);
  }


  public UsageReportException(Throwable cause) {
    super(cause);
  }


  public UsageReportException(String message, Throwable cause) {
    super(message, cause);
  }

}
