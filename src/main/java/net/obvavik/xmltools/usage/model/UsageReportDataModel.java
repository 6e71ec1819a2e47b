package net.obvavik.xmltools.usage.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.obvavik.xmltools.Constants;
import net.obvavik.xmltools.model.DataModel;
import net.obvavik.xmltools.model.Document;
import net.obvavik.xmltools.model.Link;
import net.obvavik.xmltools.model.ReportVersionable;

/**
 * Extends the {@link DataModel} class adding attributes and functions
 * to generate the usage report.
 *
 */
public class UsageReportDataModel extends DataModel implements ReportVersionable{

  /**
   * The depth of the attribute-value that will be used for generating the report
   */
  public static final int ATTRIBUTE_VALUE_ELEMENT_DEPTH = 0;

  /**
   * The depth of the attribute in the attribute-value that will be used for generating the report
   */
  public static final int ATTRIBUTE_VALUE_ATTRIBUTE_VALUE_DEPTH = 2;

  /**
   * The depth of the img src occurrence that will be used for generating the report
   */
  public static final int IMAGE_SRC_DEPTH = 0;

  /**
   * The default label used for elements found inside a block node
   */
  public static String BLOCK_LABEL = "BlockLabel";

  /**
   * The default label used for elements found inside an inline node
   */
  public static String INLINE_LABEL = "InlineLabel";

  /**
   * The label name used for open text
   */
  public static String LABEL_OPEN_TEXT = "OpenText";

  /**
   * The label name used when there is no label
   */
  public static String LABEL_NO_LABEL = "NoLabel";

  private String groupURL;

  private String reportVersion;

  /**
   *  The documents, keyed by URI ID
   */
  private Map<Long, Document<Link>> documents = new TreeMap<>();

  private OccurrenceTable elements = new OccurrenceTable();

  private OccurrenceTable attributes = new OccurrenceTable();

  private CompositeOccurrenceTable attributesValue = new CompositeOccurrenceTable();

  private CompositeOccurrenceTable imagesAttributes = new CompositeOccurrenceTable();

  private OccurrenceTable children = new OccurrenceTable();

  private OccurrenceTable xpaths = new OccurrenceTable();

  private List<String> xpathsWithContent = new ArrayList<>();

  private Map<String, String> xpathsExtra = new HashMap<>();

  private OccurrenceTable documentLabels = new OccurrenceTable();

  private OccurrenceTable fragmentLabels = new OccurrenceTable();

  private OccurrenceTable inlineLabels = new OccurrenceTable();

  private OccurrenceTable blockLabels = new OccurrenceTable();

  private CompositeOccurrenceTable occurrenceByUriids = new CompositeOccurrenceTable();

  // ********************************
  // Documents Methods
  // ********************************

  public void addLink(Link link) {

    // OWNER
    Document<Link> owner = this.getDocuments().get(link.getOwner().getUriid());

    // The first Document object seen for a URI ID becomes the shared one, and links are repointed
    // to it so every link shares one instance per URI ID.
    if (owner == null) {
      owner = link.getOwner();
      this.getDocuments().put(owner.getUriid(), owner);
    } else {
      link.setOwner(owner);
    }

    owner.addLinkedWith(link);

    // TARGET
    if (!link.getTarget().getUriid().equals(link.getOwner().getUriid())) {

      Document<Link> target = null;

      // A URI ID of -1 marks an unresolved target
      if (link.getTarget().getUriid().longValue() != Constants.UNKNOWN_ID) {
        // Only resolved targets are stored in documents and get the back reference.
        target = this.getDocuments().get(link.getTarget().getUriid());

        if (target == null) {
          target = link.getTarget();
          this.getDocuments().put(target.getUriid(), target);
        } else {
          link.setTarget(target);
        }

        target.addLinkedBy(link);
      }

    }

  }

  public void addURIID(Document<Link> document) {
    this.getDocuments().put(document.getUriid(), document);
  }

  public void addAttributesValue(String element, String attribute, String attributeValue, String documentId) {
    // Nesting is element, then attribute, then value, then document id, so the depth constants
    // index into this tree.
    this.getAttributesValue().addOccurrence(element, attribute, attributeValue, documentId);
  }

  public void addImagesAttributes(String srcValue, ArrayList<String> attributesValue) {
    // Copies the list into an array for the varargs call; list order becomes the nesting order
    // under srcValue.
    String[] compositeItems = new String[attributesValue.size()];

    for (int i = 0; i < attributesValue.size(); i++) {
      compositeItems[i] = attributesValue.get(i);
    }

    this.getImagesAttributes().addOccurrence(srcValue, compositeItems);
  }

  // ********************************
  // Getters and Setters
  // ********************************
  /**
   * @return the documents
   */
  public Map<Long, Document<Link>> getDocuments() {
    return documents;
  }

  /**
   * @param documents the documents to set
   */
  protected void setDocuments(Map<Long, Document<Link>> documents) {
    this.documents = documents;
  }

  /**
   * @return the elements
   */
  public OccurrenceTable getElements() {
    return elements;
  }

  /**
   * @return the attributes
   */
  public OccurrenceTable getAttributes() {
    return attributes;
  }

  /**
   * @return the attributesValue
   */
  public CompositeOccurrenceTable getAttributesValue() {
    return attributesValue;
  }

  /**
   * @return the children
   */
  public OccurrenceTable getChildren() {
    return children;
  }

  /**
   * @return the xpaths
   */
  public OccurrenceTable getXpaths() {
    return xpaths;
  }

  /**
   * @return the xpathsWithContent
   */
  public List<String> getXpathsWithContent() {
    return xpathsWithContent;
  }

  /**
   * @return the xpathsExtra
   */
  public Map<String, String> getXpathsExtra() {
    return xpathsExtra;
  }

  /**
   * Repeated extras for the same xpath are joined with "-". Example: "a" then "b" gives "a-b".
   */
  public void addXpathsExtra(String xpath, String newExtra) {
    String currentExtra = getXpathsExtra().get(xpath);
    if (currentExtra == null) {
      getXpathsExtra().put(xpath, newExtra);
    } else {
      getXpathsExtra().put(xpath, currentExtra.concat("-").concat(newExtra));
    }
  }

  /**
   * @return the imagesAttributes
   */
  public CompositeOccurrenceTable getImagesAttributes() {
    return imagesAttributes;
  }

  /**
   * @return the documentLabels
   */
  public OccurrenceTable getDocumentLabels() {
    return documentLabels;
  }

  /**
   * @return the fragmentLabels
   */
  public OccurrenceTable getFragmentLabels() {
    return fragmentLabels;
  }

  /**
   * @return the inlineLabels
   */
  public OccurrenceTable getInlineLabels() {
    return inlineLabels;
  }

  /**
   * @return the blockLabels
   */
  public OccurrenceTable getBlockLabels() {
    return blockLabels;
  }

  /**
   * @return the occurrenceByUriids
   */
  public CompositeOccurrenceTable getOccurrenceByUriids() {
    return occurrenceByUriids;
  }

  /**
   * @return the groupURL
   */
  public String getGroupURL() {
    return this.groupURL;
  }

  /**
   * @param groupURL the groupURL to set
   */
  public void setGroupURL(String groupURL) {
    this.groupURL = groupURL;
  }

  @Override
  public void setReportVersion(String reportVersion) {
    this.reportVersion=reportVersion;

  }

  @Override
  public String getReportVersion() {
    return this.reportVersion;
  }

}
