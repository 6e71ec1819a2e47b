/*
 * Keeps one shared registry of transformer options keyed by option name, filled with the
 * predefined options when the instance is first created. Callers look up an option by name with
 * get, and TransformerFactory then instantiates that option's transformer class. add can register
 * more options or replace an existing one with the same name. Several names map to
 * DefaultXSLTTransformer and differ only in their name, which selects their built-in stylesheets,
 * and in their output extension.
 */
package net.obvavik.xmltools.transformer;

import java.util.Map;
import java.util.TreeMap;

import net.obvavik.xmltools.generic.transformer.GenericXMLDataToXMLTransformer;
import net.obvavik.xmltools.lucene.transformer.LuceneHomogeneousXMLToXLSXTransformer;
import net.obvavik.xmltools.lucene.transformer.LuceneXMLToXLSXTransformer;
import net.obvavik.xmltools.ps.transformer.ActivityToXLSXTransformer;
import net.obvavik.xmltools.usage.transformer.UsageDataToLinkXLSXTransformer;
import net.obvavik.xmltools.usage.transformer.UsageDataToSchematronTransformer;
import net.obvavik.xmltools.usage.transformer.UsageDataToXLSXTransformer;
import net.obvavik.xmltools.util.StringUtils;

/**
 *  <b>Info:</b> Holds the predefined transformer options, keyed by option name.
 *  
 */
public class TransformerOptionMapSingleton {

  public static String OPTION_DEFAULT_XSLT = "x";

  public static String OPTION_DEFAULT_XML_TO_EXCEL = "xex";

  public static String OPTION_DEFAULT_LUCENE_XML_TO_EXCEL = "luex";

  public static String OPTION_DEFAULT_LUCENE_HOMOGENEOUS_XML_TO_EXCEL = "luhex";

  public static String OPTION_DEFAULT_XML_TO_SUNBURST = "sb";

  public static String OPTION_DEFAULT_XML_TO_SANKEY = "sk";

  public static String OPTION_USAGE_REPORT_TO_EXCEL = "urex";

  public static String OPTION_USAGE_REPORT_TO_XML = "urx";

  public static String OPTION_USAGE_REPORT_TO_CSV = "urcsv";

  public static String OPTION_USAGE_REPORT_XPATH_TO_SUNBURST = "urxpsb";

  public static String OPTION_USAGE_REPORT_LINK_TO_EXCEL = "urlkex";

  public static String OPTION_USAGE_REPORT_LINK_TO_SANKEY = "urlksk";

  public static String OPTION_USAGE_REPORT_SCHEMATRON = "ursch";

  public static String OPTION_OBVAVIK_ACTIVITY = "actex";
  
  public static String OPTION_GENERIC_XML_TO_XML = "gxx";
  
  /**
   * Volatile, so a thread that sees a non-null instance also sees its filled options map; the
   * double-checked lock in getInstance relies on this.
   */
  private static volatile TransformerOptionMapSingleton instance;

  /**
   * Option names are the keys and are kept in sorted order; they must not be null, because
   * TreeMap.put rejects a null key under natural ordering.
   */
  private Map<String, TransformerOption> options = new TreeMap<String, TransformerOption>();

  private TransformerOptionMapSingleton() {
    loadPredefined();
  }

  /**
   * @return instance
   */
  public static TransformerOptionMapSingleton getInstance() {

    // The first check skips locking once the instance exists. The second check, inside the lock,
    // stops two threads that both saw null from each building an instance.
    if (instance == null) {

      synchronized (TransformerOptionMapSingleton.class) {

        if (instance == null) {
          instance = new TransformerOptionMapSingleton();
        }
      }

    }

    return instance;
  }

  /**
   * Runs once, from the constructor. Patterns containing [x] get a fresh timestamp in each
   * getOutcome call, while activity.xlsm keeps a fixed name.
   */
  private void loadPredefined() {

    this.add(new TransformerOption(OPTION_DEFAULT_XSLT, DefaultXSLTTransformer.class, "outcome[x].xml"));
    this.add(new TransformerOption(OPTION_DEFAULT_XML_TO_EXCEL, XMLToXLSXTransformer.class, "outcome[x].xlsx"));
    this.add(new TransformerOption(OPTION_USAGE_REPORT_TO_EXCEL, UsageDataToXLSXTransformer.class, "outcome[x].xlsx"));
    this.add(new TransformerOption(OPTION_USAGE_REPORT_TO_XML, DefaultXSLTTransformer.class, "outcome[x].xml"));
    this.add(new TransformerOption(OPTION_USAGE_REPORT_TO_CSV, DefaultXSLTTransformer.class, "outcome[x].csv"));
    this.add(new TransformerOption(OPTION_USAGE_REPORT_XPATH_TO_SUNBURST, DefaultXSLTTransformer.class, "outcome[x].html"));
    this.add(new TransformerOption(OPTION_DEFAULT_XML_TO_SUNBURST, DefaultXSLTTransformer.class, "outcome[x].html"));
    this.add(new TransformerOption(OPTION_USAGE_REPORT_LINK_TO_EXCEL, UsageDataToLinkXLSXTransformer.class, "outcome[x].xlsx"));
    this.add(new TransformerOption(OPTION_USAGE_REPORT_LINK_TO_SANKEY, DefaultXSLTTransformer.class, "outcome[x].html"));
    this.add(new TransformerOption(OPTION_DEFAULT_XML_TO_SANKEY, DefaultXSLTTransformer.class, "outcome[x].html"));
    this.add(new TransformerOption(OPTION_USAGE_REPORT_SCHEMATRON, UsageDataToSchematronTransformer.class, "outcome[x].sch"));
    this.add(new TransformerOption(OPTION_DEFAULT_LUCENE_XML_TO_EXCEL, LuceneXMLToXLSXTransformer.class, "outcome[x].xlsx"));
    this.add(new TransformerOption(OPTION_DEFAULT_LUCENE_HOMOGENEOUS_XML_TO_EXCEL, LuceneHomogeneousXMLToXLSXTransformer.class, "outcome[x].xlsx"));
    // Generator for ObvaVik Activity
    this.add(new TransformerOption(OPTION_OBVAVIK_ACTIVITY, ActivityToXLSXTransformer.class, "activity.xlsm"));
    // Generator for GenericXMLData
    this.add(new TransformerOption(OPTION_GENERIC_XML_TO_XML, GenericXMLDataToXMLTransformer.class, "outcome[x].xml"));

  }

  public TransformerOption get(String option) {

    // A blank name returns null without a lookup, the same result as an unknown name.
    if (StringUtils.isBlank(option)) {
      return null;
    }

    return this.options.get(option);
  }

  public void add(TransformerOption option) {
    // A second option with the same name replaces the earlier one.
    this.options.put(option.getOption(), option);
  }

}
