package net.obvavik.xmltools.usage.handler;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.stream.XMLStreamException;

import net.obvavik.xmltools.Constants;
import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.exception.XMLToolsException;
import net.obvavik.xmltools.generic.GenericXMLDataUtils;
import net.obvavik.xmltools.model.Document;
import net.obvavik.xmltools.model.Link;
import net.obvavik.xmltools.usage.model.ElementReference;
import net.obvavik.xmltools.usage.model.UsageReportDataModel;
import net.obvavik.xmltools.usage.transformer.UsageDataToXMLTransformer;
import net.obvavik.xmltools.util.FileUtils;
import net.obvavik.xmltools.util.StringUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An handler to get data for the heuristic report.
 * 
 */
public class DefaultUsageReportHandler extends UsageReportHandler<UsageReportDataModel> {

  public static final String EXTRA_PARAMETER_IMAGES_PARENT_PATH = "images-parent-path";

  private PrintStream log;

  private boolean isInProperty;

  private String lastPropertyName;

  private boolean isInValue;

  private String imagesParentPath;

  /**
   * The labels of the open block and inline elements, outermost first (null where unlabelled)
   */
  private Stack<String> labelNesting;

  /**
   * Default
   * 
   * @param report the report object for the metrics
   * @param parameters the parameters
   */
  public DefaultUsageReportHandler(UsageReportDataModel report, Parameters parameters) {
    super(report, parameters);
    // When the extra parameter is absent, the images parent path stays null and image paths are
    // never rewritten.
    setImagesParentPath(parameters.getExtraParameters().get(EXTRA_PARAMETER_IMAGES_PARENT_PATH));
    // Progress messages go to standard error.
    this.log = System.err;
    this.log.println("Started the Report Handler");
  }

  @Override
  public void startDocument() throws SAXException {
    super.startDocument();
    this.labelNesting = new Stack<>();
  }

  @Override
  public void endDocument() throws SAXException {
    super.endDocument();
  }

  @Override
  public void startElement(java.lang.String namespaceURI, java.lang.String localName, java.lang.String qName, Attributes atts) throws org.xml.sax.SAXException {
    // The count is bumped before any processing, so the yield check below sees 1000, 2000 and so
    // on, each exactly once.
    getReport().incrementNbOfElements();
    appendXPath(qName);
    // start tag handling
    processStartElements(qName, atts);
    // Pushed for every version, as endEBlock and endEInline pop for every version.
    if (qName.equals("block") || qName.equals("inline")) {
      labelNesting.push(atts.getValue("label"));
    }
    // xpath
    processXpath(qName, getCurrentXPath(), null, null);
    // attribute
    processAttributes(qName, atts);
    // children
    processChildren(qName);

    // Pushed only after the children check, so processChildren peeks at this element's parent, not
    // at itself. characters() and processCDisplaytitle later peek at this element.
    getParents().push(qName);
    // Periodically yield for other threads
    if (getReport().getNbOfElements() % 1000 == 0)
      Thread.yield();
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    // The superclass runs first and the end handlers after it. Each end handler only resets its
    // own flags for a matching name; those of block and inline also pop the label nesting.
    super.endElement(namespaceURI, localName, qName);
    // end tag handling
    endEBlock(qName);
    endEInline(qName);
    endEProperty(qName);
    endEValue(qName);
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // SAX may split text into several calls, so each chunk is judged on its own.
    if (length == 0)
      return;

    // The chunk counts only if it holds at least one character other than a space, tab or line
    // feed. A chunk made only of those is ignored.
    boolean valid = false;
    for (int i = start; !valid && i < start + length; i++) {
      char c = ch[i];
      valid = c != '\n' && c != ' ' && c != '\t';
    }

    if (valid) {

      // Each distinct xpath is recorded and counted only the first time it carries text, however
      // many text chunks it gets.
      if (!getReport().getXpathsWithContent().contains(getCurrentXPath())) {
        processXpathWithContent(getCurrentXPath());
      }

      processCDisplaytitle(ch, start, length);

      processCLabel(ch, start, length);

      processCValue(ch, start, length);
    }
  }

  /**
   * Process the elements in the start tag handling
   * 
   * @param qName the name of the element
   * @param atts the attributes
   */
  protected void processStartElements(String qName, Attributes atts) {
    // Each handler below returns at once unless the name matches its own element, so all of them
    // can run for every start tag. startEDocument and startEUri come first because the others read
    // getCurrentDoc(); startEDocument runs for every version, as every count reads it.
    startEDocument(qName, atts);
    if (super.isFullVersion() || GenericXMLDataUtils.isElementVersion(getReport().getReportVersion())) {
      startEUri(qName, atts);
      startEBlock(qName, atts);
      startEBlockxref(qName, atts);
      startEImage(qName, atts);
      startEInline(qName, atts);
      startELabel(qName, atts);
      startEProperty(qName, atts);
      startEReversexref(qName, atts);
      startEXref(qName, atts);
      startEValue(qName, atts);

      // elements
      ElementReference reference = ElementReference.getByBelongings(qName);
      getReport().getElements().addOccurrence(qName, reference.getName(), getCurrentDoc().getUriid().longValue());
      processOccurrenceByURIIds(1, getCurrentDoc().getUriid());
    }
  }

  /**
   * Start document analysis
   * 
   * @param qName the name of the element
   * @param atts the attributes
   */
  protected void startEDocument(String qName, Attributes atts) {
    if (qName.equals("document")) {
      setCurrentDoc(new Document<Link>(StringUtils.convertUriidTo(atts.getValue("id"))));
    }
  }

  /**
   * Start uri analysis
   * 
   * @param qName the name of the element
   * @param atts the attributes
   */
  protected void startEUri(String qName, Attributes atts) {
    // Only a uri tag whose id equals the current document's uriid is used. Any other uri tag is
    // ignored.
    if (qName.equals("uri") && StringUtils.convertUriidTo(atts.getValue("id")) == getCurrentDoc().getUriid().longValue()) {

      // look up the stored document or create a new one
      Long uriIdLong = getCurrentDoc().getUriid();

      // A document already stored for this id is reused and updated in place, so a uriid seen
      // twice yields one entry. A new one is created only when none is stored.
      setCurrentDoc(getReport().getDocuments().get(uriIdLong));

      if (getCurrentDoc() == null) {
        setCurrentDoc(new Document<Link>(uriIdLong));
      }

      getCurrentDoc().setCreated(atts.getValue("created"));
      // The description is always reset to empty, whatever an earlier visit stored.
      getCurrentDoc().setDescription("");
      getCurrentDoc().setDocid(atts.getValue("docid"));
      getCurrentDoc().setDocumentType(atts.getValue("documenttype"));
      getCurrentDoc().setMediatype(atts.getValue("mediatype"));
      getCurrentDoc().setPath(atts.getValue("path"));
      getCurrentDoc().setTitle(atts.getValue("title"));
      getCurrentDoc().setHost(atts.getValue("host"));
      getCurrentDoc().setScheme(atts.getValue("scheme"));
      getCurrentDoc().setPort(StringUtils.convertTo(atts.getValue("port")));
      // store the document
      getReport().addURIID(getCurrentDoc());
      uriIdLong = null;
    }
  }

  /**
   * Start block analysis
   * 
   * @param qName the name of the element
   * @param atts the attributes
   */
  protected void startEBlock(String qName, Attributes atts) {
    if (qName.equals("block")) {
      String label = atts.getValue("label");
      // Labels are counted only when present. The inside-block flag is set even when there is no
      // label, so links in an unlabelled block get the "no label" marker.
      if (label != null) {
        processLabel('b', withNesting(label));
      }
      setInsideBlockElement(true);
      setBlockLabel(label);
    }
  }

  /**
   * Start inline analysis
   * 
   * @param qName the name of the element
   * @param atts the attributes
   */
  protected void startEInline(String qName, Attributes atts) {
    if (qName.equals("inline")) {
      // label
      String label = atts.getValue("label");
      // This follows the same rule as block: no label means nothing is counted, but the inline
      // flag is still set.
      if (label != null) {
        processLabel('i', withNesting(label));
      }
      setInsideInlineElement(true);

      setInlineLabel(label);
    }
  }

  /**
   * Start blockxref analysis
   * 
   * @param qName the name of the element
   * @param atts the attributes
   */
  protected void startEBlockxref(String qName, Attributes atts) {
    if (qName.equals("blockxref")) {
      // links
      Long uriIdLong = StringUtils.convertUriidTo(atts.getValue("uriid"));
      // Blockxref links always get the target type 'p' and are never reverse links.
      Link link = buildLink(qName, atts, uriIdLong, atts.getValue("reversetitle"), String.valueOf('p'), false);
      link.setLinkType(atts.getValue("type"));
      getReport().addLink(link);
      uriIdLong = null;
      link = null;
    }
  }

  /**
   * Start image analysis
   * 
   * @param qName the name of the element
   * @param atts the attributes
   */
  protected void startEImage(String qName, Attributes atts) {

    // The match ignores case, so "IMAGE" is handled too. Text in other tags is compared exactly.
    if (qName.equalsIgnoreCase("image")) {

      // Image links have no known target id and always get target type 'i'. Their title comes from
      // alt, and their xref from src instead of href.
      Link link = buildLink(qName, atts, Constants.UNKNOWN_ID, "", String.valueOf('i'), false);

      link.setLinkUriTitle("");
      link.setLinkTitle(atts.getValue("alt"));
      link.setLinkXRef(atts.getValue("src"));
      getReport().addLink(link);
      link = null;

      processImageAttributes(qName, atts);
    }

  }

  /**
   * Start label analysis
   * 
   * @param qName the name of the element
   * @param atts the attributes
   */
  protected void startELabel(String qName, Attributes atts) {
    if (qName.equals("label")) {
      // do nothing for now
    }
  }

  /**
   * Start value analysis
   * 
   * @param qName the name of the element
   * @param atts the attributes
   */
  protected void startEValue(String qName, Attributes atts) {
    if (qName.equals("value")) {
      setInValue(true);
    }
  }

  /**
   * Start reversexrefs analysis
   * 
   * @param qName the name of the element
   * @param atts the attributes
   */
  protected void startEReversexref(String qName, Attributes atts) {
    if (qName.equals("reversexref")) {
      Long uriIdLong = StringUtils.convertUriidTo(atts.getValue("uriid"));
      // Reverse links take their extra title from forwardtitle, not reversetitle.
      Link link = buildLink(qName, atts, uriIdLong, atts.getValue("forwardtitle"), String.valueOf('p'), true);
      getReport().addLink(link);
      uriIdLong = null;
      link = null;
    }
  }

  /**
   * Start property analysis
   * 
   * @param qName the name of the element
   * @param atts the attributes
   */
  protected void startEProperty(String qName, Attributes atts) {
    // A property tag with a value attribute is recorded at once. Without one, its name is kept
    // until a nested value element supplies text, which processCValue reads. A property tag
    // without a name is ignored entirely.
    if (qName.equals("property") && atts.getValue("name") != null) {
      if (atts.getValue("value") != null)
        processAttributeValue(qName, atts.getValue("name"), atts.getValue("value"));
      else {
        setInProperty(true);
        setLastPropertyName(atts.getValue("name"));
      }
    }
  }

  /**
   * Start xref analysis
   * 
   * @param qName the name of the element
   * @param atts the attributes
   */
  protected void startEXref(String qName, Attributes atts) {
    if (qName.equals("xref")) {
      Long uriIdLong = StringUtils.convertUriidTo(atts.getValue("uriid"));
      // The link's mediatype attribute decides the target type, as buildLink shows.
      Link link = buildLink(qName, atts, uriIdLong, atts.getValue("reversetitle"), atts.getValue("mediatype"), false);
      getReport().addLink(link);
      uriIdLong = null;
      link = null;
    }
  }

  /**
   * End block analysis
   * 
   * @param qName the name of the element
   */
  protected void endEBlock(String qName) {
    if (qName.equals("block")) {
      setInsideBlockElement(false);
      setBlockLabel(null);
      labelNesting.pop();
    }
  }

  /**
   * End inline analysis
   * 
   * @param qName the name of the element
   */
  protected void endEInline(String qName) {
    if (qName.equals("inline")) {
      setInsideInlineElement(false);
      setInlineLabel(null);
      labelNesting.pop();
    }
  }

  /**
   * End property analysis
   * 
   * @param qName the name of the element
   */
  protected void endEProperty(String qName) {
    if (qName.equals("property")) {
      setInProperty(false);
      setLastPropertyName(null);
    }
  }

  /**
   * End value analysis
   * 
   * @param qName the name of the element
   */
  protected void endEValue(String qName) {
    if (qName.equals("value")) {
      setInValue(false);
    }
  }

  /**
   * Process the attributes
   * 
   * @param element name of the element
   * @param atts the attributes
   */
  protected void processAttributes(String element, Attributes atts) {
    if (super.isFullVersion() || GenericXMLDataUtils.isAttributesVersion(getReport().getReportVersion())) {
      // A null attribute set is tolerated and treated as having no attributes.
      for (int i = 0; atts != null && i < atts.getLength(); i++) {
        processAttribute(element, atts.getQName(i), atts.getValue(i));
      }
    }
  }

  /**
   * Process the attribute
   * 
   * @param element name of the element
   * @param name name of the attribute
   * @param value value of the attribute
   */
  protected void processAttribute(String element, String name, String value) {
    // The key has the form element/@name, for example "xref/@uriid".
    getReport().getAttributes().addOccurrence(element + "/@" + name, getCurrentDoc().getUriid().longValue());
    processOccurrenceByURIIds(2, getCurrentDoc().getUriid());
    processXpath(name, getCurrentXPath() + "/@" + name, name, value);

    // A null or empty value still counts as an attribute occurrence and an xpath, but it never
    // counts as content or as a value.
    if (value != null && !value.isEmpty()) {
      processXpathWithContent(getCurrentXPath() + "/@" + name);
      processAttributeValue(element, name, value);
    }
  }

  /**
   * Process the value provided
   * 
   * @param element name of the element
   * @param attribute name of the attribute
   * @param attributeValue value of the attribute
   */
  protected void processAttributeValue(String element, String attribute, String attributeValue) {
    // Nothing is recorded unless a list of wanted attribute names is configured.
    if ((super.isFullVersion() || GenericXMLDataUtils.isAttributesValueVersion(getReport().getReportVersion())) && getParameters().getAttributesValuesWanted() != null) {
      for (String attributeWanted : getParameters().getAttributesValuesWanted()) {
        if (attribute.equals(attributeWanted)) {
          // Values are comma-separated, so "a,b" records two values and two occurrences. Only the
          // first matching wanted name is processed, because of the break.
          String[] values = attributeValue.split(",");
          for (String value : values) {
            getReport().addAttributesValue(element, attribute, value, String.valueOf(getCurrentDoc().getUriid()));
            processOccurrenceByURIIds(6, getCurrentDoc().getUriid());
          }
          break;
        }

      }
    }
  }

  /**
   * Process the labels
   * 
   * @param qName the name of the element
   * @param atts the attributes
   */
  protected void processALabel(String qName, Attributes atts) {
    if (atts.getIndex("label") > -1) {
      System.out.println("Label: " + atts.getValue("label"));

    } else if (atts.getIndex("labels") > -1) {
      System.out.println("Labels: " + atts.getValue("labels"));

    }
  }

  /**
   * Process displaytitle's content
   * 
   * @param ch the chars
   * @param start from
   * @param length to
   */
  protected void processCDisplaytitle(char[] ch, int start, int length) {
    // If the actual element has a display title assigned
    if (getParents().peek().equalsIgnoreCase("displaytitle")) {
      // The display title is set only on a document already stored through a uri tag. If none is
      // stored, the text is dropped.
      Document<Link> document = getReport().getDocuments().get(getCurrentDoc().getUriid());
      if (document != null) {
        document.setDisplaytitle(new String(ch, start, length));
      }
      document = null;
    }
  }

  /**
   * Process the labels' content
   * 
   * @param ch the chars
   * @param start from
   * @param length to
   */
  protected void processCLabel(char[] ch, int start, int length) {
    // Document labels
    if (getCurrentXPath().endsWith("/uri/labels") || getCurrentXPath().endsWith("/locator/labels")) {

      // Text under uri/labels counts as document labels ('d'), and text under locator/labels as
      // fragment labels ('f'). A split text chunk is split on commas chunk by chunk.
      String[] labels = new String(ch, start, length).split(",");
      for (String label : labels) {
        processLabel(getCurrentXPath().endsWith("/uri/labels") ? 'd' : 'f', label);
        processAttributeValueForLabel(label);
      }
    }
  }

  /**
   * Process the value's content
   * 
   * @param ch the chars
   * @param start from
   * @param length to
   */
  protected void processCValue(char[] ch, int start, int length) {
    // If the actual element has a property assigned
    if (isInProperty() && isInValue()) {
      // Text is read only while inside both a property with no value attribute and a nested value
      // element.
      processAttribute("property", getLastPropertyName(), new String(ch, start, length));
    }
  }

  /**
   * Process children elements
   * 
   * @param element name of the element
   */
  protected void processChildren(String element) {
    if (super.isFullVersion() || GenericXMLDataUtils.isParentChildrenVersion(getReport().getReportVersion())) {
      // The root element has no parent on the stack, so no parent/child pair is recorded for it.
      if (!getParents().empty()) {
        getReport().getChildren().addOccurrence(getParents().peek() + "/" + element, getCurrentDoc().getUriid().longValue());
      }
    }
  }

  /**
   * Process xpath
   * 
   * @param currentElement name of the element
   * @param xpath to process
   * @param attribute associated
   * @param attributeValue associated
   */
  protected void processXpath(String currentElement, String xpath, String attribute, String attributeValue) {

    if (super.isFullVersion() || GenericXMLDataUtils.isXPathVersion(getReport().getReportVersion())) {
      ElementReference reference = ElementReference.getByBelongings(currentElement);
      getReport().getXpaths().addOccurrence(xpath, reference.getName(), getCurrentDoc().getUriid().longValue());
      processOccurrenceByURIIds(7, getCurrentDoc().getUriid());

      if (!StringUtils.isBlank(attribute) && !StringUtils.isBlank(attributeValue)) {
        // Extra xpath data is kept only for reversexref/@uriid when both the attribute name and
        // the value are non-blank.
        if (xpath.contains("reversexref/@uriid")) {
          getReport().addXpathsExtra(xpath, attributeValue);
        }
      }
    }
  }

  /**
   * Process the xpath with content
   * 
   * @param xpath that has something
   */
  protected void processXpathWithContent(String xpath) {
    getReport().getXpathsWithContent().add(xpath);
    processOccurrenceByURIIds(3, getCurrentDoc().getUriid());

  }

  /**
   * Process the label
   * 
   * @param type f, b, d or i
   * @param label to process
   */
  protected void processLabel(char type, String label) {
    if (super.isFullVersion() || GenericXMLDataUtils.isLabelVersion(getReport().getReportVersion())) {
      // The type codes are: b for block, d for document, f for fragment and i for inline. An
      // unknown code stores no label but is still counted below.
      switch (type) {
      case 'b':
        getReport().getBlockLabels().addOccurrence(label, getCurrentDoc().getUriid().longValue());
        break;
      case 'd':
        getReport().getDocumentLabels().addOccurrence(label, getCurrentDoc().getUriid().longValue());
        break;
      case 'f':
        getReport().getFragmentLabels().addOccurrence(label, getCurrentDoc().getUriid().longValue());
        break;
      case 'i':
        getReport().getInlineLabels().addOccurrence(label, getCurrentDoc().getUriid().longValue());
        break;
      default:
        break;
      }

      processOccurrenceByURIIds(5, getCurrentDoc().getUriid());
    }
  }

  /**
   * The key of a block or inline label: the label, then the labels of the labelled block and
   * inline elements around it, outermost first, joined by commas
   *
   * @param label the label
   * @return the key
   */
  private String withNesting(String label) {
    StringBuilder key = new StringBuilder(label);
    for (String outer : labelNesting) {
      if (outer != null) {
        key.append(',').append(outer);
      }
    }
    return key.toString();
  }

  /**
   * Process an attribute value for a label
   * 
   * @param value the label
   */
  protected void processAttributeValueForLabel(String value) {
    // The top of the stack is the labels element itself, so the element just below it (uri or
    // locator) is passed as the owner. At least two parents are needed.
    processAttributeValue(getParents().get(getParents().size() - 2), "labels", value);
  }

  /**
   * Process image attributes
   * 
   * @param elementName the name of the element
   * @param atts the attributes
   */
  protected void processImageAttributes(String elementName, Attributes atts) {
    if (elementName.equalsIgnoreCase("image")) {
      // The list holds name/value pairs in turn, for example "alt", "Logo", "ps-height", "100",
      // and so on. getAttribute keeps every value non-null.
      ArrayList<String> attributesValue = new ArrayList<String>();
      String srcValue = getAttribute("src", atts);

      // Resolve the real path of the image

      String path = getImageRealPath(srcValue);

      Dimension dimension = null;
      // If the path cannot be resolved, the raw src is reported and the dimension is 0x0, so
      // img-height and img-width are "0".
      if (path == null || path.trim().length() == 0) {
        path = srcValue;
        dimension = new Dimension();

      } else {
        dimension = FileUtils.getImageDimension(path);
      }

      attributesValue.add("alt");
      attributesValue.add(getAttribute("alt", atts));

      attributesValue.add("ps-height");
      String psH = getAttribute("height", atts);
      attributesValue.add(psH);

      attributesValue.add("ps-width");
      String psW = getAttribute("width", atts);
      attributesValue.add(psW);

      attributesValue.add("img-height");
      String imgH = String.valueOf((int) dimension.getHeight());
      attributesValue.add(imgH);

      attributesValue.add("img-width");
      String imgW = String.valueOf((int) dimension.getWidth());
      attributesValue.add(imgW);

      attributesValue.add("img-path");
      attributesValue.add(path);

      attributesValue.add("uriid");
      attributesValue.add(String.valueOf(getCurrentDoc().getUriid()));

      attributesValue.add("Dif");
      // "Dif" is true when the sizes differ.
      attributesValue.add(String.valueOf(!dimensionMatch(psH, psW, imgH, imgW)));

      getReport().addImagesAttributes(srcValue, attributesValue);

    }
  }

  /**
   * Replace the leading relative parent segments of the source with the images parent path
   * 
   * @param src the image source
   * @return the resolved path or null
   */
  protected String getImageRealPath(String src) {

    String path = null;

    // Without a configured parent path, or with no "../../" in src, the result is null.
    if (getImagesParentPath() != null) {

      String toRemove = "../../";
      String toRemove2 = "../../../";
      String toRemove3 = "../../../../";

      // The longest prefix is tried first, because "../../" also occurs inside "../../../".
      // replace swaps every occurrence. With parent "/data/", "../../../img/a.png" becomes
      // "/data/img/a.png". Trying the short prefix first would give "/data/../img/a.png".
      if (src.contains(toRemove3))
        path = src.replace(toRemove3, getImagesParentPath());
      else if (src.contains(toRemove2))
        path = src.replace(toRemove2, getImagesParentPath());
      else if (src.contains(toRemove))
        path = src.replace(toRemove, getImagesParentPath());

    }

    return path;

  }

  /**
   * Return if the dimension are equals
   * 
   * @param psHeight attribute height
   * @param psWidth attribute width
   * @param imgHeight image height
   * @param imgWidth image width
   * @return true if match
   */
  protected boolean dimensionMatch(String psHeight, String psWidth, String imgHeight, String imgWidth) {
    // The comparison is done on text, so "100" matches "100" but "100px" does not.
    return psHeight.equals(imgHeight) && psWidth.equals(imgWidth);
  }

  /**
   * Build the link
   * 
   * @param qName the name of the element
   * @param atts the attributes
   * @param uriIdLong the id to search for
   * @param linkExtraTitle if any
   * @param targetType of document
   * @param reverse reference?
   * @return the link
   */
  protected Link buildLink(String qName, Attributes atts, Long uriIdLong, String linkExtraTitle, String targetType, boolean reverse) {
    Link link = new Link(new Document<Link>(uriIdLong), getCurrentDoc());
    link.setLinkUriTitle(atts.getValue("urititle"));
    link.setLinkTitle(atts.getValue("title"));
    link.setLinkExtraTitle(linkExtraTitle);
    if (targetType != null) {
      // The Word document media type maps to 'd', and "i" maps to 'i'. Any other value, or null,
      // maps to 'p'.
      if (targetType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
        link.setTargetType('d');
      } else if (targetType.equals(String.valueOf('i'))) {
        link.setTargetType('i');
      } else {
        link.setTargetType('p');
      }
    } else {
      link.setTargetType('p');
    }

    link.setLinkXRef(atts.getValue("href"));
    link.setReverse(reverse);
    link.setElement(qName);
    link.setXpath(getCurrentXPath());
    link.setLinkId(atts.getValue("id"));
    // LABEL
    addExtraAttributesBlockLabel(link);
    addExtraAttributesInsideLabel(link);
    return link;
  }

  private void addExtraAttributesBlockLabel(Link link) {
    addExtraAttributes(link, isInsideBlockElement(), UsageReportDataModel.BLOCK_LABEL, getBlockLabel());
  }

  private void addExtraAttributesInsideLabel(Link link) {
    addExtraAttributes(link, isInsideInlineElement(), UsageReportDataModel.INLINE_LABEL, getInlineLabel());
  }

  private void addExtraAttributes(Link link, boolean isInside, String labelType, String label) {
    // Outside the element the link is marked as open text. Inside it with a blank label, it is
    // marked as having no label.
    if (isInside) {
      if (!StringUtils.isBlank(label)) {
        link.addExtraAttribute(labelType, label);
      } else {
        link.addExtraAttribute(labelType, UsageReportDataModel.LABEL_NO_LABEL);
      }
    } else {
      link.addExtraAttribute(labelType, UsageReportDataModel.LABEL_OPEN_TEXT);
    }
  }

  /**
   * Process occurrences by Uri
   * 
   * @param option to determine object to process
   * @param uriId the id to search for
   */
  protected void processOccurrenceByURIIds(int option, long uriId) {
    // The codes are: 1 for elements, 2 for attributes, 3 for xpaths with content, 5 for labels, 6
    // for attribute values and 7 for xpaths. Any other code counts nothing.
    switch (option) {
    case 1:
      getReport().getOccurrenceByUriids().addOccurrence(String.valueOf(uriId), "elements");
      break;
    case 2:
      getReport().getOccurrenceByUriids().addOccurrence(String.valueOf(uriId), "attributes");
      break;
    case 7:
      getReport().getOccurrenceByUriids().addOccurrence(String.valueOf(uriId), "xpaths");
      break;
    case 3:
      getReport().getOccurrenceByUriids().addOccurrence(String.valueOf(uriId), "xpaths-with-content");
      break;
    case 6:
      getReport().getOccurrenceByUriids().addOccurrence(String.valueOf(uriId), "attribute-values");
      break;
    case 5:
      getReport().getOccurrenceByUriids().addOccurrence(String.valueOf(uriId), "labels-ocurrence");
      break;

    default:
      break;
    }
  }

  /**
   * Returns the attribute from the collection of attributes, or '' if not
   * found
   * 
   * @param attributeName the name of the attribute
   * @param atts the attributes
   * @return the value, never null
   */
  protected String getAttribute(String attributeName, Attributes atts) {
    String value = atts.getValue(attributeName);
    // remove null values => try to ensure correct XML without {attr=null}
    if (value == null) {
      value = "";
    }
    return value;
  }

  /**
   * Remove lowest occurrences in the report
   * 
   * 
   */
  @Override
  protected void removeDocumentsWithLowestOccurrence() {
    int maxTop = getParameters().getMaxTopResults();
    // Trimming happens only when a positive limit is set and more files were parsed than that
    // limit.
    if ((maxTop > 0) && (getReport().getNbOfFilesParsed() > maxTop)) {
      getReport().getElements().removeFilesWithLowestOccurrence(maxTop);
      getReport().getAttributes().removeFilesWithLowestOccurrence(maxTop);
      getReport().getChildren().removeFilesWithLowestOccurrence(maxTop);
      getReport().getXpaths().removeFilesWithLowestOccurrence(maxTop);
      getReport().getDocumentLabels().removeFilesWithLowestOccurrence(maxTop);
      getReport().getFragmentLabels().removeFilesWithLowestOccurrence(maxTop);
      getReport().getInlineLabels().removeFilesWithLowestOccurrence(maxTop);
      getReport().getBlockLabels().removeFilesWithLowestOccurrence(maxTop);
      getReport().getAttributesValue().removeDocumentsWithLowestOccurrence(maxTop, 3);
    }
  }

  /**
   * Creates and XML file DataModel file based whit the information in the object.
   */
  @Override
  public File toXml(File outcome) throws XMLStreamException, IOException {

    // The file is written next to outcome as usage_report.xml, not to outcome itself. An existing
    // file is reused.
    File xmlData = new File(outcome.getParentFile(), "usage_report.xml");

    if (!xmlData.exists()) {
      if (!xmlData.createNewFile()) {
        throw new XMLToolsException("Could not create the XMl data file.");
      }
    }

    UsageDataToXMLTransformer xmlTransformer = new UsageDataToXMLTransformer();
    xmlTransformer.transform(getReport(), xmlData);
    return xmlData;
  }

  /**
   * Return if an element is in property
   * 
   * @return the isInProperty
   */
  protected boolean isInProperty() {
    return isInProperty;
  }

  /**
   * Set if in property
   * 
   * @param isInProperty the isInProperty to set
   */
  protected void setInProperty(boolean isInProperty) {
    this.isInProperty = isInProperty;
  }

  /**
   * Return the last name of property
   * 
   * @return the lastPropertyName
   */
  protected String getLastPropertyName() {
    return lastPropertyName;
  }

  /**
   * Set the last name of property
   * 
   * @param lastPropertyName the lastPropertyName to set
   */
  protected void setLastPropertyName(String lastPropertyName) {
    this.lastPropertyName = lastPropertyName;
  }

  /**
   * Return if in value
   * 
   * @return the isInValue
   */
  protected boolean isInValue() {
    return isInValue;
  }

  /**
   * Set if in value
   * 
   * @param isInValue the isInValue to set
   */
  protected void setInValue(boolean isInValue) {
    this.isInValue = isInValue;
  }

  /**
   * Return the path for the images
   * 
   * @return the imagesParentPath
   */
  protected String getImagesParentPath() {
    return imagesParentPath;
  }

  /**
   * Set the path for the images
   * 
   * @param imagesParentPath the imagesParentPath to set
   */
  protected void setImagesParentPath(String imagesParentPath) {
    this.imagesParentPath = imagesParentPath;
  }

}
