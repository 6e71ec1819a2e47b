package net.obvavik.xmltools.generic.model;

import java.util.ArrayList;
import java.util.List;

import net.obvavik.xmltools.model.DataModel;
import net.obvavik.xmltools.model.ReportVersionable;

/**
 * This object contains all the information about attribute, attributesValue, children, elements, xpaths. <br/>
 * This class is the XML Data model, which will be used for generic version.
 * 
 */
public class GenericXMLDataModel extends DataModel implements ReportVersionable {

  /**
   * Indicate the max. number of element to be retrieved with their the attribute value (we check X levels up to get the
   * element, e.g. if the max depth if 2, we get the current element and the 2 parent elements of the attribute value.
   */
  public static final int ATTRIBUTE_VALUE_ELEMENT_DEPTH = 0;

  /**
   * Indicate the max. number of attribute value to be retrieved with the element (for example if set to 2, we will get
   * the current attribute value and the 2 parent attribute values).
   */
  public static final int ATTRIBUTE_VALUE_ATTRIBUTE_VALUE_DEPTH = 2;

  /**
   * To set the current occurrenceTable for elements. We will have one per unique elements
   */
  private GenericXMLOccurrenceTable elements = new GenericXMLOccurrenceTable();

  /**
   * To set the occurrenceTable for attributes. We will have one per unique attributes
   */
  private GenericXMLOccurrenceTable attributes = new GenericXMLOccurrenceTable();

  /**
   * To set the occurrenceTable for attributes values. The occurrence will be for 0 until X elements. For example, for
   * the element with id "Peter", for the attribute value "33" of xpath "person/age", we will have this: *
   * 
   * <pre>
   * Occurrence for Peter( .0 ): 1
   *    occurrence for Peter/33 (.1): 1
   *          Occurrence for person/age/33 (.2): 1
   *    occurrence for parent element name/Peter (.1): 1
   *          occurrence for parent person/name/Peter (.2): 1
   * </pre>
   * 
   */
  private GenericXMLCompositeOccurrenceTable attributesValue = new GenericXMLCompositeOccurrenceTable();

  /**
   * To set the occurrence for children. We will have one per unique parent-children relationship
   */
  private GenericXMLOccurrenceTable children = new GenericXMLOccurrenceTable();

  /**
   * To set the occurrence for all xPath
   */
  private GenericXMLOccurrenceTable xpaths = new GenericXMLOccurrenceTable();

  /**
   * To contain all xPath for the file with a content (inluding white_spcace).
   */
  private List<String> xpathsWithContent = new ArrayList<String>();

  /**
   * Null or blank means the full report, as isFullVersion treats it.
   */
  private String reportVersion;

  /*
   * ======================================================================
   * getters / Setters
   * ======================================================================
   */
  /**
   * @see GenericXMLCompositeOccurrenceTable#addOccurrence(String, String...)
   * @param element
   *          the element.
   * @param attribute
   *          the name of the attribute.
   * @param attributeValue
   *          the value of the attribute.
   * @param documentsId
   *          all files where the element was found.
   */
  public void addAttributesValue(String element, String attribute, String attributeValue, String documentsId) {
    // Builds nested items element, attribute, value, file: ("person","age","33","f1") adds 1 to
    // person, to its child age, to age's child 33 and to 33's child f1, and 1 to the table total.
    this.getAttributesValue().addOccurrence(element, attribute, attributeValue, documentsId);

  }

  /**
   * Get the elements map
   * 
   * @return the elements
   */
  public GenericXMLOccurrenceTable getElements() {
    // Returns the live table, so changes made by callers change the report.
    return this.elements;
  }


  /**
   * Get the attributes map
   * 
   * @return the attributes
   */
  public GenericXMLOccurrenceTable getAttributes() {
    return this.attributes;
  }

  /**
   * Get the attributes-values map
   * 
   * @return the attributesValue
   */
  public GenericXMLCompositeOccurrenceTable getAttributesValue() {
    return this.attributesValue;
  }

  /**
   * Get the parent-child elements map
   * 
   * @return the children
   */
  public GenericXMLOccurrenceTable getChildren() {
    return this.children;
  }

  /**
   * Get the xPaths map
   * 
   * @return the xpaths
   */
  public GenericXMLOccurrenceTable getXpaths() {
    return this.xpaths;
  }

  /**
   * Get the xPath map containing the content for WhiteSpace.
   * 
   * @return the xpathsWithContent
   */
  public List<String> getXpathsWithContent() {
    // Live list in insertion order; the same xpath can appear more than once.
    return this.xpathsWithContent;
  }

  @Override
  public void setReportVersion(String reportVersion) {
    this.reportVersion = reportVersion;

  }

  @Override
  public String getReportVersion() {
    return this.reportVersion;
  }

}
