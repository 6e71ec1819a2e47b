package net.obvavik.xmltools;

/**
 * This class contains all global fixed variables.
 */
public class Constants {

  /**
   * Element used as a placeholder for images in ObvaVik.
   */
  public static final String PS_ELEMENT_IMAGE_DECLARATION = "image";

  /**
   * Attribute used to specify the image name in ObvaVik
   */
  public static final String PS_IMAGE_ATTRIBUTE_SOURCE = "src";

  /**
   * Default file name for activity.
   */
  public static final String ACTIVITY_DEFAULT_NAME = "activity.xlsm";

  /**
   * Default file name for CSV outcome.
   */
  public static final String CSV_DEFAULT_NAME = "outcome[x].csv";

  /**
   * Default file name for HTML outcome.
   */
  public static final String HTML_DEFAULT_NAME = "outcome[x].html";

  /**
   * Default file name for Schematron outcome.
   */
  public static final String SCHEMATRON_DEFAULT_NAME = "outcome[x].sch";

  /**
   * Default file name for the intermediate xml outcome.
   */
  public static final String XML_DEFAULT_NAME = "outcome[x].xml";

  /**
   * Default file name for XLSX outcome.
   */
  public static final String XLSX_DEFAULT_NAME = "outcome[x].xlsx";

  /**
   * Usage report to csv template file name
   */
  public static final String TEMPLATE_USAGE_REPORT_CSV = "net/obvavik/xmltools/usage/xslt/csv-generator.xsl";

  /**
   * Usage report to xml template file name
   */
  public static final String TEMPLATE_USAGE_REPORT_XML = "net/obvavik/xmltools/usage/xslt/xml-generator.xsl";

  /**
   * Xpath report pre-sunburst template file name (Transform to instantiate
   * other Transform)
   */
  public static final String TEMPLATE_XPATH_PRE_SUNBURST = "net/obvavik/xmltools/usage/xslt/xpath-pre-sunburst-generator.xsl";

  /**
   * Xpath report sunburst template file name
   */
  public static final String TEMPLATE_SUNBURST = "net/obvavik/xmltools/xslt/sunburst-generator.xsl";

  /**
   * Link report pre-sankey template file name (Transform to instantiate other
   * Transform)
   */
  public static final String TEMPLATE_LINK_PRE_SANKEY = "net/obvavik/xmltools/usage/xslt/link-pre-sankey-generator.xsl";

  /**
   * Link report sankey template file name
   */
  public static final String TEMPLATE_SANKEY = "net/obvavik/xmltools/xslt/sankey-generator.xsl";

  /**
   * Parameter name to inform the version that will be used in the template.
   */
  public static final String XSL_PARAMETER_VERSION = "version";

  /**
   * Parameter name to inform if an info sheet should be created.
   */
  public static final String XLSX_PARAMETER_CREATE_INFO_SHEET = "create-info-sheet";

  /**
   * Parameter name to inform if we can create XLSX style.
   */
  public static final String XLSX_PARAMETER_NO_STYLE = "no-style";

  /**
   * The parameter name to inform how many rows can be full before writing it to
   * disk.
   */
  public static final String XLSX_PARAMETER_ROW_ACCESS_WINDOW = "row-access-window";

  /**
   * The value to inform how many rows can be full before writing it to disk.
   */
  public static final int XLSX_VALUE_ROW_ACCESS_WINDOW = 500;

  /**
   * An option to generate the most complete XSLX.
   */
  public static final String TEMPLATE_VERSION_FULL = "full";

  /**
   * An option to generate the a detailed XSLX.
   */
  public static final String TEMPLATE_VERSION_DOCUMENT = "document";

  /**
   * An option to generate the a summarized XSLX.
   */
  public static final String TEMPLATE_VERSION_ATTRIBUTE = "attribute";

  /**
   * An option to generate the a specific XLSX for Elements.
   */
  public static final String TEMPLATE_VERSION_ELEMENT = "element";

  /**
   * An option to generate the a CSV that shows parents and children.
   */
  public static final String TEMPLATE_VERSION_PARENT_CHILDREN = "parent-children";

  /**
   * An option to generate the a CSV that list all parsed Xpaths.
   */
  public static final String TEMPLATE_VERSION_XPATH = "xpath";

  /**
   * An option to generate the a XLSX that show all links and their resources.
   */
  public static final String TEMPLATE_VERSION_LINK = "link";

  /**
   * An option to generate the a XLSX that show all labels and their resources.
   */
  public static final String TEMPLATE_VERSION_LABEL = "label";

  /**
   * An option to generate the a XLSX that show all values for a specified
   * attribute.
   */
  public static final String TEMPLATE_VERSION_ATTRIBUTE_VALUE = "attribute-value";

  /**
   * An option to generate the a XLSX that show all images and their resources.
   */
  public static final String TEMPLATE_VERSION_IMAGE = "image";

  /**
   * Id to be used when the real id can't be found
   */
  public static final Long UNKNOWN_ID = -1L;

  /**
   * Attribute names whose values are gathered when no list is given explicitly.
   */
  public static final String[] DEFAULT_ATTRIBUTES_WANTED = { "labels",
                                                             "label",
                                                             "type",
                                                             "role",
                                                             "asset-img-action",
                                                             "asset-hover-text",
                                                             "asset-ref",
                                                             "asset-label",
                                                             "asset-add-class" };

}
