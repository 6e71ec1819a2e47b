package net.obvavik.xmltools.generic;

import net.obvavik.xmltools.util.StringUtils;

/**
 * Tools for generic xml data.
 *
 */
public class GenericXMLDataUtils {

  /**
   * Returns true if the version of the report is the full report (all data
   * including text listing).
   *
   * @param reportVersion
   *            the report version.
   * @return true if the version of the report is the full report.
   */
  public static boolean isFullVersion(String reportVersion) {
    // A null, empty or blank version counts as full, so a report with no version set fills every
    // table. Matching is exact and case-sensitive, so "Full" is not full.
    return "full".equals(reportVersion) || StringUtils.isBlank(reportVersion);
  }

  /**
   * Returns true if the version of the report is only the element report.
   *
   * @param reportVersion
   *            the report version.
   * @return true if the version of the report is only the element report.
   */
  public static boolean isElementVersion(String reportVersion) {
    // The literal is compared against the argument, so a null version gives false here instead of
    // throwing. Unlike isFullVersion, blank is never a match.
    return "element".equals(reportVersion);
  }

  /**
   * Returns true if the version of the report is only the attribute report.
   *
   * @param reportVersion
   *            the report version.
   * @return true if the version of the report is only the attribute report.
   */
  public static boolean isAttributesVersion(String reportVersion) {
    return "attribute".equals(reportVersion);
  }

  /**
   * Returns true if the version of the report is only the attribute value
   * report.
   *
   * @param reportVersion
   *            the report version.
   * @return true if the version of the report is only the attribute value
   *         report.
   */
  public static boolean isAttributesValueVersion(String reportVersion) {
    // Needs the whole string; "attribute" alone selects only isAttributesVersion, never this one.
    return "attribute-value".equals(reportVersion);
  }

  /**
   * Returns true if the version of the report is only the parent-children
   * report.
   *
   * @param reportVersion
   *            the report version.
   * @return true if the version of the report is only the parent-children
   *         report.
   */
  public static boolean isParentChildrenVersion(String reportVersion) {
    return "parent-children".equals(reportVersion);
  }

  /**
   * Returns true if the version of the report is only the xpath report.
   *
   * @param reportVersion
   *            the report version.
   * @return true if the version of the report is only the xpath report.
   */
  public static boolean isXPathVersion(String reportVersion) {
    return "xpath".equals(reportVersion);
  }

  /**
   * Returns true if the version of the report is only the label report.
   *
   * @param reportVersion
   *            the report version.
   * @return true if the version of the report is only the label report.
   */
  public static boolean isLabelVersion(String reportVersion) {
    return "label".equals(reportVersion);
  }

}
