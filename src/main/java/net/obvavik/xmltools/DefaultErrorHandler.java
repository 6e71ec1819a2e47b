package net.obvavik.xmltools;

import java.io.PrintStream;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reports parse problems: warnings are logged, errors and fatal errors stop the parse with a
 * message that tells where they are. A null log falls back to standard error.
 */
public class DefaultErrorHandler implements ErrorHandler {

  private final PrintStream log;

  public DefaultErrorHandler(PrintStream log) {
    this.log = log != null ? log : System.err;
  }

  private String getParseExceptionInfo(SAXParseException spe) {
    // The system ID is null when the source has none, and the line is -1 when it is unknown.
    return "URI=" + spe.getSystemId() + " Line=" + spe.getLineNumber() + ": " + spe.getMessage();
  }

  @Override
  public void warning(SAXParseException spe) throws SAXException {
    // Warnings never stop the parse.
    log.println("Warning: " + getParseExceptionInfo(spe));
  }

  @Override
  public void error(SAXParseException spe) throws SAXException {
    // Recoverable errors, such as validity errors, also stop the parse at the first one. The cause
    // is not chained, so only this message carries the location.
    throw new SAXException("Error: " + getParseExceptionInfo(spe));
  }

  @Override
  public void fatalError(SAXParseException spe) throws SAXException {
    throw new SAXException("Fatal Error: " + getParseExceptionInfo(spe));
  }

}
