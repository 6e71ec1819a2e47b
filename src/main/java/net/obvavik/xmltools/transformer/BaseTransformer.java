package net.obvavik.xmltools.transformer;

import java.io.PrintStream;

import net.obvavik.xmltools.Parameters;

/**
 * Constants are keys into the extra parameters. setParameter and setLog are called before the
 * transformer's own transform method runs.
 */
public interface BaseTransformer {

  public final static String EXTRA_PARAMETER_GROUP_URI_PATH = "group-uri-path";
  public final static String EXTRA_PARAMETER_GROUP_URL = "group-url";
  public final static String EXTRA_PARAMETER_CELL_EXPANDED = "cell-expanded";
  public final static String EXTRA_PARAMETER_RESULT_IS_TEMPLATE = "result-is-template";
  public final static String EXTRA_PARAMETER_PIVOT_TABLE = "pivot-table";
  public final static String EXTRA_PARAMETER_HIGH_LEVEL_SEPARATED = "high-level-separated";
  
  /**
   * Anything that needs to be setup before the the transformation pass should be set
   * inside this method. The paramters could be used by the implementation.
   * 
   * @param parameters
   */
  public void setParameter(Parameters parameters);
  
  /**
   * Setup where the log should go.
   * 
   * @param log
   */
  public void setLog(PrintStream log);
 
}
