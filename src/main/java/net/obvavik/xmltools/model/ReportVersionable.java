package net.obvavik.xmltools.model;

/**
 * A interface followed by report classes to keep track of the version
 * used to generate it.
 */
public interface ReportVersionable {
  
  /**
   * The version string of the tool that produced this report.
   */
  public void setReportVersion(String version);
  
  public String getReportVersion();

}
