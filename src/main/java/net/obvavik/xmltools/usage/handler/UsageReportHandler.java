package net.obvavik.xmltools.usage.handler;

import java.io.PrintStream;
import java.util.Stack;

import net.obvavik.xmltools.Constants;
import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.generic.GenericXMLDataUtils;
import net.obvavik.xmltools.handler.XMLToolDefaultHandler;
import net.obvavik.xmltools.model.Document;
import net.obvavik.xmltools.model.Link;
import net.obvavik.xmltools.usage.model.UsageReportDataModel;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Abstract class to format the entries of the report
 *
 * @param <T>
 *        The {@link UsageReportDataModel} data type
 */
public abstract class UsageReportHandler<T extends UsageReportDataModel> extends XMLToolDefaultHandler<T> {

  /**
   * The current document
   */
  private Document<Link> currentDoc;

  /**
   * Stack of the names of the currently open elements
   */
  private Stack<String> parents;

  /**
   * Current xpath
   */
  private String currentXPath;

  /**
   * True if element is a block level element
   */
  private boolean insideBlockElement = false;

  /**
   * Block label
   */
  private String blockLabel;

  /**
   * True if element an inline level element
   */
  private boolean insideInlineElement = false;

  /**
   * Inline label
   */
  private String inlineLabel;

  /**
   * Indicates if is Full or Light version
   */
  private boolean isFullVersion = true;

  /**
   * Default constructor
   * 
   * @param reportDataModel
   * @param parameters
   */
  public UsageReportHandler(T reportDataModel, Parameters parameters) {
    // Delegates with a null log stream, so this handler is built exactly like the three-argument
    // form without logging.
    this(reportDataModel, parameters, null);
  }

  /**
   * Constructor parameterised with log
   * 
   * @param reportDataModel
   * @param parameters
   * @param log
   */
  public UsageReportHandler(T reportDataModel, Parameters parameters, PrintStream log) {
    super(reportDataModel, parameters, log);
    // Starts empty so the first appendXPath gives "/name"; detachXPath relies on every appended
    // segment beginning with '/'.
    this.currentXPath = new String();
    // Read once at construction, so a report version set on the model afterwards is not seen by
    // this handler.
    this.isFullVersion = GenericXMLDataUtils.isFullVersion(reportDataModel.getReportVersion());
  }

  @Override
  public void startDocument() throws SAXException {
    // Each parse starts with a placeholder document carrying UNKNOWN_ID, a fresh parents stack and
    // an empty xpath, so nothing carries over from a previous parse.
    this.setCurrentDoc(new Document<>(Constants.UNKNOWN_ID));
    this.setParents(new Stack<String>());
    this.currentXPath = new String();
  }

  @Override
  public void endDocument() throws SAXException {
    // The superclass finishes first, and only then is the data trimmed to the highest-occurrence
    // documents.
    super.endDocument();
    this.removeDocumentsWithLowestOccurrence();
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    // The element name is pushed after the superclass runs, so code there still sees the stack
    // without the new element.
    super.startElement(namespaceURI, localName, qName, atts);
    // Push the current element to the stack to parents.
    this.getParents().push(qName);
  }

  /**
   * Pops both the xpath and the parents stack but calls no superclass method; each start must have
   * had a matching appendXPath or detachXPath removes the wrong segment.
   */
  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    // Remove tag from xpath
    this.detachXPath();
    // Remove tag from parents
    this.getParents().pop();
  }

  /**
   * Remove lowest occurrence of the documents
   */
  protected abstract void removeDocumentsWithLowestOccurrence();

  /**
   * Append to the xpath
   * 
   * @param newValue
   *          The value to be appended
   */
  protected void appendXPath(String newValue) {
    // Example: "/document" plus "section" gives "/document/section".
    currentXPath = currentXPath + '/' + newValue;
  }

  /**
   * Remove to the xpath, last occurrence
   */
  protected void detachXPath() {
    // Cuts at the last '/', so "/document/section" becomes "/document". On an empty path
    // lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
    currentXPath = currentXPath.substring(0, currentXPath.lastIndexOf("/"));
  }

  // ********************************
  // Getters and Setters
  // ********************************

  /**
   * @return the currentDoc
   */
  public Document<Link> getCurrentDoc() {
    return this.currentDoc;
  }

  /**
   * @param currentDoc the currentDoc to set
   */
  public void setCurrentDoc(Document<Link> currentDoc) {
    this.currentDoc = currentDoc;
  }

  /**
   * @return the parents
   */
  public Stack<String> getParents() {
    return this.parents;
  }

  /**
   * @param parents the parents to set
   */
  protected void setParents(Stack<String> parents) {
    this.parents = parents;
  }

  /**
   * @return the currentXPath
   */
  public String getCurrentXPath() {
    return this.currentXPath;
  }

  /**
   * @return the insideBlockElement
   */
  public boolean isInsideBlockElement() {
    return this.insideBlockElement;
  }

  /**
   * @param insideBlockElement the insideBlockElement to set
   */
  protected void setInsideBlockElement(boolean insideBlockElement) {
    this.insideBlockElement = insideBlockElement;
  }

  /**
   * @return the blockLabel
   */
  public String getBlockLabel() {
    return blockLabel;
  }

  /**
   * @param blockLabel the blockLabel to set
   */
  public void setBlockLabel(String blockLabel) {
    this.blockLabel = blockLabel;
  }

  /**
   * @return the insideInlineElement
   */
  public boolean isInsideInlineElement() {
    return insideInlineElement;
  }

  /**
   * @param insideInlineElement the insideInlineElement to set
   */
  protected void setInsideInlineElement(boolean insideInlineElement) {
    this.insideInlineElement = insideInlineElement;
  }

  /**
   * @return the inlineLabel
   */
  public String getInlineLabel() {
    return inlineLabel;
  }

  /**
   * @param inlineLabel the inlineLabel to set
   */
  public void setInlineLabel(String inlineLabel) {
    this.inlineLabel = inlineLabel;
  }

  /**
   * @return the isFullVersion
   */
  public boolean isFullVersion() {
    return this.isFullVersion;
  }
}
