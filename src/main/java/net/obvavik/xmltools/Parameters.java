/*
 * Holds the report settings that Command fills from the command line and passes to the Processor:
 * the title, validation flag, wanted attribute names, top-result limit, extra named string
 * parameters and extra XSLT template files. Every field is plain mutable state reached through
 * getters and setters.
 */
package net.obvavik.xmltools;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class Parameters {
  
  /*******************************************
   * VARIABLES                               *
   *******************************************/
  private String title;
  
  private boolean validate = false;
  
  /**
   * Null when Command got no -aw argument.
   */
  private String[] attributesValuesWanted;
  
  /**
   * Command stores 0 when -m is absent and -1 when its value is not all digits.
   */
  private int maxTopResults;
  
  /**
   * Starts empty and is never replaced, so addExtraParameters can always write; a repeated key
   * keeps only the last value.
   */
  private HashMap<String, String> extraParameters = new HashMap<String, String>();
  
  /**
   * Null until setExtraXSLTTemplates is called.
   */
  private List<File> extraXSLTTemplates;
  
  /*******************************************
   * METHODS                                 *
   *******************************************/
  
  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String[] getAttributesValuesWanted() {
    return attributesValuesWanted;
  }

  public void setAttributesValuesWanted(String[] attributesValuesWanted) {
    this.attributesValuesWanted = attributesValuesWanted;
  }

  public int getMaxTopResults() {
    return maxTopResults;
  }

  public void setMaxTopResults(int maxTopResults) {
    this.maxTopResults = maxTopResults;
  }
  
  public boolean isValidate() {
    return validate;
  }

  public void setValidate(boolean validate) {
    this.validate = validate;
  }
  
  public void addExtraParameters(String key, String value) {
    this.getExtraParameters().put(key,  value);
  }

  /**
   * Returns the live map, so entries added through it are seen here too.
   */
  public HashMap<String, String> getExtraParameters() {
    return extraParameters;
  }

  /**
   * @return the extraXSLTTemplates
   */
  public List<File> getExtraXSLTTemplates() {
    return extraXSLTTemplates;
  }

  /**
   * @param extraXSLTTemplates the extraXSLTTemplates to set
   */
  public void setExtraXSLTTemplates(List<File> extraXSLTTemplates) {
    this.extraXSLTTemplates = extraXSLTTemplates;
  }
  
}
