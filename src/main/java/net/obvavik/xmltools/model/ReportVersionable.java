package net.obvavik.xmltools.model;

/**
 * A interface followed by report classes to keep track of the version
 * used to generate it.
 */
public interface ReportVersionable {
  
  /**
   * The report version, one of the Constants.TEMPLATE_VERSION_* names, which sets what the
   * report gathers.
   */
  public void setReportVersion(String version);
  
  public String getReportVersion();

}
