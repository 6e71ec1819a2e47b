package net.obvavik.xmltools.generic.handler;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Stack;

import javax.xml.stream.XMLStreamException;

import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.exception.XMLToolsException;
import net.obvavik.xmltools.generic.GenericXMLDataUtils;
import net.obvavik.xmltools.generic.model.GenericXMLDataModel;
import net.obvavik.xmltools.generic.transformer.GenericXMLDataToXMLTransformer;
import net.obvavik.xmltools.handler.FileHandlerInterface;
import net.obvavik.xmltools.handler.XMLToolDefaultHandler;
import net.obvavik.xmltools.usage.model.ElementReference;
import net.obvavik.xmltools.util.StringUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for the Generic XML report.
 * 
 */
public class GenericXMLHandler extends XMLToolDefaultHandler<GenericXMLDataModel> implements FileHandlerInterface {

  /**
   * To define the parameter to check the xPath content for each xPath (very expensive).
   */
  public static final String CHECK_XPATH_CONTENT = "check-xpath-content";
  private Stack<String> parents;

  private String currentXPath;

  /**
   * True if the program will look for all xPaths with content; False if not. (The report might take more time obviously
   * to process).
   */
  private boolean checkXpathContent;

  private String currentFileId;
  /**
   * The current file being read.
   */
  private File currentFile;

  /**
   * Creates a new handler without log.
   * 
   * @param report
   *          the current report
   * @param parameters
   *          the parameter for reporting.
   */
  public GenericXMLHandler(GenericXMLDataModel report, Parameters parameters) {
    this(report, parameters, null);
  }

  /**
   * Indicated if the report is the full version.
   */
  private boolean isFullVersion = true;

  /**
   * Creates a new handler.
   *
   * @param report
   *          the current report
   * @param parameters
   *          the parameter for reporting.
   * @param log
   *          the log to print while reading
   */
  public GenericXMLHandler(GenericXMLDataModel report, Parameters parameters, PrintStream log) {
    super(report, parameters, log);
    // Starts empty, so the root element becomes "/root" once appended. It is not reset per
    // document; balanced endElement calls bring it back to empty after each one.
    this.currentXPath = "";

    // Boolean.valueOf gives true only for "true" in any case, so other text turns the check off;
    // blank keeps the default false.
    String value = super.getParameters().getExtraParameters().get(CHECK_XPATH_CONTENT);
    if (!StringUtils.isBlank(value)) {
      this.setCheckXpathContent(Boolean.valueOf(value));
    }
    // the version of the report.
    isFullVersion = GenericXMLDataUtils.isFullVersion(report.getReportVersion());
  }

  @Override
  public void startDocument() throws SAXException {
    // A fresh stack for each document, so parents from a previous file never show up as parents
    // here.
    this.setParents(new Stack<String>());
    if (this.getCurrentFile() != null) {
      // Only the file name is used, so files with the same name in different folders share one id.
      this.setCurrentFileId(this.getCurrentFile().getName());
    } else {
      // Without a file, the id counts from the files parsed so far: after 2 parsed files it is
      // "File_3".
      this.setCurrentFileId("File_" + (this.getReport().getNbOfFilesParsed() + 1));
    }
  }

  @Override
  public void endDocument() throws SAXException {
    super.endDocument();
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    this.getReport().incrementNbOfElements();
    // Order matters. The path must include this element before processXpath, and the element is
    // pushed onto the stack last so processChildren peeks its real parent, not itself.
    this.appendXPath(qName);

    // elements
    this.processStartElements(qName, atts);

    // xpaths
    this.processXpath(qName, this.getCurrentXPath(), null, null);

    // attributes
    this.processAttributes(qName, atts);

    // children
    this.processChildren(qName);

    // at the end all the Stack process
    this.getParents().push(qName);

  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    // Undoes startElement in reverse: drops the last path segment and the element just pushed.
    this.detachXPath();
    this.getParents().pop();
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Content checking is off unless the check-xpath-content parameter is "true", since it runs a
    // list lookup for every text chunk.
    if (length == 0 || !this.isCheckXpathContent())
      return;

    // only the xPaths not yet in the list are checked
    if (!this.getReport().getXpathsWithContent().contains(this.getCurrentXPath())) {

      // check for the content of the character: if it is only '\n' or white_space then nothing is stored
      boolean valid = false;
      // Stops at the first character that is not a newline, space or tab; '\r' and other
      // whitespace count as content.
      for (int i = start; !valid && i < start + length; i++) {
        char c = ch[i];
        if (c != '\n' && c != ' ' && c != '\t')
          valid = true;
      }

      if (valid) {
        // Each element xpath is added once, with its first text chunk that has content.
        this.processXpathWithContent(this.getCurrentXPath());
      }
    }

  }

  /**
   * Store a start element.
   *
   * @param element
   *          The element name
   * @param atts
   *          the attributes of the element
   */
  protected void processStartElements(String element, Attributes atts) {
    // isFullVersion was fixed in the constructor, while the single-version check reads the
    // report's current version on every call.
    if (this.isFullVersion || GenericXMLDataUtils.isElementVersion(this.getReport().getReportVersion())) {
      this.getReport().getElements().addOccurrence(element, this.getCurrentFileId());
    }
  }

  /**
   * Store a list of attributes for an element.
   *
   * @param element
   *          The element being processed
   * @param atts
   *          The list of attributes
   */
  protected void processAttributes(String element, Attributes atts) {
    // Null attributes are treated as none.
    for (int i = 0; atts != null && i < atts.getLength(); i++) {
      this.processAttribute(element, atts.getQName(i), atts.getValue(i));
    }
  }

  /**
   * Store an attribute for an element.
   *
   * @param element
   *          The element being processed
   * @param name
   *          The attribute name
   * @param value
   *          The attribute value
   */
  protected void processAttribute(String element, String name, String value) {
    // attributes
    if (this.isFullVersion || GenericXMLDataUtils.isAttributesVersion(this.getReport().getReportVersion())) {
      // Keyed as "element/@attribute", e.g. "person/@id", so the same attribute name under
      // different elements is counted apart.
      this.getReport().getAttributes().addOccurrence(element + "/@" + name, this.getCurrentFileId());
    }
    // Null or empty values skip the content list and the value table, but the attribute's xpath is
    // still recorded below.
    if (value != null && !value.isEmpty()) {
      // have a content
      this.processXpathWithContent(this.getCurrentXPath() + "/@" + name);
      this.processAttributeValue(element, name, value);
    }

    // xpaths
    this.processXpath(name, this.getCurrentXPath() + "/@" + name, name, value);
  }

  /**
   * Store an attribute value.
   *
   * @param element
   *          The element name
   * @param attribute
   *          The name of the attribute
   * @param attributeValue
   *          The value of the attribute
   */
  protected void processAttributeValue(String element, String attribute, String attributeValue) {
    if (this.isFullVersion || GenericXMLDataUtils.isAttributesValueVersion(this.getReport().getReportVersion())) {
      // A null list keeps every attribute value; a non-null empty list keeps none. Returning on
      // the first match stops a duplicated wanted name from adding the value twice.
      if (this.getParameters().getAttributesValuesWanted() != null) {
        for (String attributeWanted : this.getParameters().getAttributesValuesWanted()) {
          if (attribute.equals(attributeWanted)) {
            this.getReport().addAttributesValue(element, attribute, attributeValue, this.getCurrentFileId());
            return;
          }
        }
      } else
        this.getReport().addAttributesValue(element, attribute, attributeValue, this.getCurrentFileId());
    }
  }

  /**
   * Store a parent-child relationship, if the element has a parent.
   *
   * @param element
   *          The child element to store with parent
   */
  protected void processChildren(String element) {
    if (this.isFullVersion || GenericXMLDataUtils.isParentChildrenVersion(this.getReport().getReportVersion())) {
      if (!this.getParents().empty()) {
        // Keyed as "parent/child", e.g. "person/name". The root element has an empty stack, so it
        // adds no entry.
        this.getReport().getChildren().addOccurrence(this.getParents().peek() + "/" + element, this.getCurrentFileId());
      }
    }
  }

  /**
   * Store a xpath.
   *
   * @param currentElement
   *          the current element
   * @param xpath
   *          the full xpath
   * @param attribute
   *          the attribute or null if no attribute
   * @param attributeValue
   *          the attribute value or null if no attribute value
   */
  protected void processXpath(String currentElement, String xpath, String attribute, String attributeValue) {
    if (this.isFullVersion || GenericXMLDataUtils.isXPathVersion(this.getReport().getReportVersion())) {
      ElementReference reference = ElementReference.getByBelongings(currentElement);
      // The classification is kept only when this xpath is first seen; later occurrences leave it
      // as it is.
      this.getReport().getXpaths().addOccurrence(xpath, reference.getName(), this.getCurrentFileId());
    }
  }

  /**
   * Store a xpath with content.
   *
   * @param xpath
   *          the content of the xpath
   */
  protected void processXpathWithContent(String xpath) {
    this.getReport().getXpathsWithContent().add(xpath);
  }

  @Override
  public File toXml(File outcome) throws XMLStreamException, IOException {
    // Written beside outcome, not into it. A null parent puts the file relative to the working
    // directory; an existing file is reused.
    File xmlData = new File(outcome.getParentFile(), "xml_report.xml");
    if (xmlData.exists() || xmlData.createNewFile()) {
      GenericXMLDataToXMLTransformer xmlToXMLTransformer = new GenericXMLDataToXMLTransformer();
      xmlToXMLTransformer.transform(this.getReport(), xmlData);
    } else {
      throw new XMLToolsException("Could not create the XMl data file.");
    }

    return xmlData;

  }

  /*
   * =================================================================
   * utils
   * =================================================================
   */

  /**
   * To add the new value to the xPath.
   * 
   * @param newValue
   *          See above
   */
  protected void appendXPath(String newValue) {
    // E.g. "" becomes "/a", then "/a/b".
    this.currentXPath += '/' + newValue;
  }

  /**
   * To detach the last part of the xPath from the current xPath.
   */
  protected void detachXPath() {
    // E.g. "/a/b" becomes "/a". A path without '/' throws StringIndexOutOfBoundsException, so
    // every call needs a matching appendXPath.
    currentXPath = currentXPath.substring(0, currentXPath.lastIndexOf("/"));
  }

  /**
   * To return the current tree position of the current doc.
   * 
   * @return See above
   */
  public Stack<String> getParents() {
    return parents;
  }

  /**
   * To set the current stack of tree position.
   * 
   * @param parents
   *          the tree position
   */
  protected void setParents(Stack<String> parents) {
    this.parents = parents;
  }

  /**
   * To get the current xPath.
   * 
   * @return the current xPath
   */
  public String getCurrentXPath() {
    return currentXPath;
  }

  /**
   * To return whether or not to check the xPath content.
   *
   * @return See above
   */
  protected boolean isCheckXpathContent() {
    return checkXpathContent;
  }

  /**
   * To set whether or not to check the xPath content.
   *
   * @param checkXpathContent
   *          See above
   */
  protected void setCheckXpathContent(boolean checkXpathContent) {
    this.checkXpathContent = checkXpathContent;
  }

  public String getCurrentFileId() {
    return this.currentFileId;
  }

  protected void setCurrentFileId(String currentFileId) {
    this.currentFileId = currentFileId;
  }

  /**
   * To return the file beeing processed.
   * 
   * @return see above.
   */
  @Override
  public File getCurrentFile() {
    return currentFile;
  }

  /**
   * To set the curreent file being processed.
   * 
   * @param currentFile
   *          see above.
   */
  @Override
  public void setCurrentFile(File currentFile) {
    this.currentFile = currentFile;

  }
}
