/*
 * Runs the tool from the command line. parseArgs turns the arguments into a Properties set with
 * defaults, and main copies those into a Parameters object, opens the log, and hands the input
 * file, the output files and the comma-separated options to a Processor. The list the Processor
 * returns is then printed to the log. Bad arguments go through usage, which prints help to
 * standard error and ends the process with status 1, so parsing never returns a partial result.
 */
package net.obvavik.xmltools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Command {

  /*******************************************
   * VARIABLES                               *
   *******************************************/
  private static final String PROPERTY_OPTION = "option";

  private static final String PROPERTY_INPUT = "processing-input";

  private static final String PROPERTY_OUTPUT = "processing-output";

  private static final String PROPERTY_MAX_TOP_RESULTS = "max-top-results";

  private static final String PROPERTY_ERROR_OUTPUT = "error-output";

  private static final String PROPERTY_ONLY_REPORT = "only-report";

  private static final String PROPERTY_ATTRIBUTES_WANTED = "attributes-wanted";

  /**
   * No argument sets this, so printParameters stays silent unless the value is changed in code.
   */
  private static boolean debug = false;

  /*******************************************
   * MAIN EXEC                               *
   *******************************************/
  public static void main(String[] args) {
    // Parsing may end the process through usage before any log or Processor exists.
    Properties parameters = parseArgs(args);
    printParameters(parameters);
    
    PrintStream log = getLog(parameters);

    try {
      
      Parameters reportParameters = new Parameters();
      reportParameters.setAttributesValuesWanted(getAttributesWanted(parameters));
      // Becomes 0 when -m is missing and -1 when its value is not all digits; see
      // getMaxTopResults.
      reportParameters.setMaxTopResults(getMaxTopResults(parameters));
      // The input path doubles as the report title.
      reportParameters.setTitle(parameters.getProperty(PROPERTY_INPUT));
      reportParameters.setValidate("true".equals(parameters.getProperty("validation")));
      
      File input = new File(parameters.getProperty(PROPERTY_INPUT));
      List<File> outcomes = getOutcomes(parameters);


      Processor processor = new Processor(log);
      // -ro may list several report options separated by commas; they reach the Processor as one
      // array in the given order.
      String[] options = parameters.getProperty(PROPERTY_OPTION).split(",");
      // The returned list replaces the requested outcomes and is what gets printed below;
      // only-report is "true" only when -r was given.
      outcomes = processor.process(input, outcomes, options, reportParameters, Boolean.valueOf(parameters.getProperty(PROPERTY_ONLY_REPORT)));
      
      log.println("Report generated at: ");
      for (File file : outcomes)
        log.println("- " + file.getAbsolutePath());
      
      log.println("Report generated at: ");

    } catch (IOException ex) {
      log.println("IOException: " + ex.getMessage());
    } finally {
      // Runs on success and on IOException alike; when no -log was given, log is System.err, so
      // that stream is closed as well.
      log.close();
    }

  }

  /**
   * Parse commamd line options.
   * 
   */
  private static Properties parseArgs(String[] args) {
    int i = 0;

    Properties parameters = new Properties();
    // Defaults are set first, so every key except attributes-wanted is non-null afterwards;
    // "System.err" is the value getLog treats as standard error.
    parameters.setProperty("validation", "false");
    parameters.setProperty(PROPERTY_ONLY_REPORT, "false");

    parameters.setProperty(PROPERTY_INPUT, "");
    parameters.setProperty(PROPERTY_OUTPUT, "");

    parameters.setProperty(PROPERTY_OPTION, "");
    parameters.setProperty(PROPERTY_MAX_TOP_RESULTS, "");
    parameters.setProperty(PROPERTY_ERROR_OUTPUT, "System.err");

    // Each pass handles one option or argument. The loop leaves through break once the last
    // argument is stored as the input, or through usage, which exits.
    do {
      // Running past the arguments without reaching a last non-option one ends here; for args of
      // just "-v", i becomes 1 and the next pass finds 1 >= 1.
      if (i >= args.length)
        usage("No source file name");
      if (args[i].charAt(0) == '-') {
        if (args[i].equals("-v")) {
          i++;
          parameters.setProperty("validation", "true");
        } else if (args[i].equals("-r")) {
          i++;
          parameters.setProperty(PROPERTY_ONLY_REPORT, "true");
        } else if (args[i].equals("-o")) {
          // After ++i, i points at the option's value, and requiring a length of at least i + 2
          // leaves room for that value plus the input after it. With "-o out.csv in.xml", i
          // becomes 1 and 3 is not below 3, so out.csv is stored and i moves to 2.
          if (args.length < ++i + 2)
            usage("No output file name");
          parameters.setProperty(PROPERTY_OUTPUT, args[i++]);
        } else if (args[i].equals("-ro")) {
          if (args.length < ++i + 2)
            usage("No template passed.");
          parameters.setProperty(PROPERTY_OPTION, args[i++]);
        } else if (args[i].equals("-m")) {
          if (args.length < ++i + 2)
            usage("No max number of ids passed.");
          parameters.setProperty(PROPERTY_MAX_TOP_RESULTS, args[i++]);
        } else if (args[i].equals("-aw")) {
          if (args.length < ++i + 2)
            usage("No attributes wanted passed.");
          parameters.setProperty(PROPERTY_ATTRIBUTES_WANTED, args[i++]);
        } else if (args[i].equals("-log")) {
          if (args.length < ++i + 2)
            usage("No log file name");
          parameters.setProperty(PROPERTY_ERROR_OUTPUT, args[i++]);
        } else
          usage("Unknown option " + args[i]);
      } else if (args.length != i + 1) {
        // An argument that is not an option and not last is skipped; the next one is read as usual.
        i++;
        continue;
      }

      // Only the final argument is taken as the input.
      if (args.length == i + 1) {
        // An option handled in this same pass falls through to here, so in the -o example i is 2
        // and in.xml is stored at once.
        parameters.setProperty(PROPERTY_INPUT, args[i++]);
        break;
      } else if (i > args.length) {
        usage("No source directory/file name");
      }

    } while (i <= args.length);
    return parameters;
  }

  /**
   * Returns if the specified string is blank.
   * 
   * @param text
   *          The text to be checked
   * 
   * @return true if the text is empty or null; false otherwise
   */
  private static boolean isBlank(String text) {
    // Whitespace-only text is not blank here; only null and "" are.
    boolean isBlank = false;
    if (text == null || text.isEmpty())
      isBlank = true;
    return isBlank;
  }

  private static PrintStream getLog(Properties parameters) {
    PrintStream log;
    // The literal "System.err", the default set by parseArgs, selects the standard error stream
    // instead of a file.
    if (parameters.getProperty(PROPERTY_ERROR_OUTPUT).equals("System.err")) {
      log = System.err;
    } else {
      try {
        // A file that cannot be opened, for example one in a missing directory, raises
        // FileNotFoundException, which is an IOException, so the log falls back to standard error
        // after reporting why.
        log = new PrintStream(new FileOutputStream(parameters.getProperty(PROPERTY_ERROR_OUTPUT)));
      } catch (IOException e) {
        log = System.err;
        log.println("Error while creating log file.");
        e.printStackTrace(log);
      }
    }
    return log;
  }

  private static int getMaxTopResults(Properties parameters) {
    String maxNumberIDs = parameters.getProperty(PROPERTY_MAX_TOP_RESULTS);

    // No -m gives 0, digits give their value, and anything else keeps -1. "-5" fails the
    // all-digits pattern and also yields -1, while "25" yields 25.
    int max = -1;

    if (isBlank(maxNumberIDs))
      max = 0;
    else if (maxNumberIDs.matches("[0-9]+"))
      max = Integer.parseInt(maxNumberIDs);

    return max;
  }

  private static String[] getAttributesWanted(Properties parameters) {
    String attributesWanted = parameters.getProperty(PROPERTY_ATTRIBUTES_WANTED);

    // Stays null when -aw was not given, since parseArgs sets no default for that key;
    // "label,type" gives two entries.
    String[] attributesWantedArray = null;

    if (!isBlank(attributesWanted))
      attributesWantedArray = attributesWanted.split(",");

    return attributesWantedArray;
  }

  /**
   * Puts the filenames specified in the output parameter in a list.
   * 
   * @param parameters
   *          The parameters to be checked for the output
   * 
   * @return List containing all output filenames
   */
  private static List<File> getOutcomes(Properties parameters) {
    String outcomePaths = parameters.getProperty(PROPERTY_OUTPUT);

    // Empty entries are skipped, so "a.csv,,b.xml" yields two files and an empty -o yields an
    // empty list.
    List<File> outcomes = new ArrayList<>();

    if (outcomePaths != null && !outcomePaths.isEmpty()) {

      String[] outcomePathsArray = outcomePaths.split(",");

      for (String path : outcomePathsArray)
        if (!path.isEmpty())
          outcomes.add(new File(path));
    }
    return outcomes;
  }

  /**
   * Prints the reason and the help text to standard error, not to the -log file, then calls
   * System.exit(1), so callers never continue past it.
   */
  private static void usage(String misuse) {
    System.err.println("Bad Usage:");
    System.err.println(misuse);
    System.err.println("Usage: " + "OccurenceReporter" + " [args] <filename>");
    System.err.println("       " + "-v = validation");
    System.err.println("       " + "-o   <output-filename> = output file name (optional)");
    System.err.println("       " + "-ro  <report-option> = report option (optional): fc(full-csv [default]), fx(full-xml),");
    System.err.println("            " + "dc(document-csv), dx(document-xml), ec(element-csv),");
    System.err.println("            " + "ac(attribute-csv),pcc(parent-children-csv), xc(xpath-csv), ");
    System.err.println("            " + "lc(label-csv), fex (full-xlsx), sch (schematron)");
    System.err.println("       " + "-m   <max-top-results> = The max number of URI ID that will be shows in the occurrence");
    System.err.println("                                (optional). If it is negative, it will mean that is unlimited.");
    System.err.println("       " + "-r = report. It will just generate the report. Then in this case the");
    System.err.println("            " + "<filename> must be the XML with the usage data. Also you will only ");
    System.err.println("            " + "need to specify the template(Optional) and the output(Optional).");
    System.err.println("       " + "-aw <attributes-wanted-list> = A list of attributes that the system");
    System.err.println("            " + "should check the occurrence of their values. They must be separated by comma.");
    System.err.println("       " + "-log <errors> = send error to specified filename");
    System.exit(1);
  }

  /**
   * Dumps the parsed properties to standard error, and only while debug is true.
   */
  private static void printParameters(Properties parameters) {
    if (debug) {
      System.err.println("validation:        " + parameters.getProperty("validation"));
      System.err.println("only-report:       " + parameters.getProperty(PROPERTY_ONLY_REPORT));
      System.err.println("processing-input:  " + parameters.getProperty(PROPERTY_INPUT));
      System.err.println("processing-output: " + parameters.getProperty(PROPERTY_OUTPUT));
      System.err.println("option:          " + parameters.getProperty(PROPERTY_OPTION));
      System.err.println("max-top-results:    " + parameters.getProperty(PROPERTY_MAX_TOP_RESULTS));
      System.err.println("attributes-wanted: " + parameters.getProperty(PROPERTY_ATTRIBUTES_WANTED));
      System.err.println("error-output:      " + parameters.getProperty(PROPERTY_ERROR_OUTPUT));
    }
  }

}
