package net.obvavik.xmltools;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.obvavik.xmltools.exception.XMLToolsException;
import net.obvavik.xmltools.handler.HandlerFactory;
import net.obvavik.xmltools.handler.XMLToolDefaultHandler;
import net.obvavik.xmltools.model.DataModel;
import net.obvavik.xmltools.transformer.BaseTransformer;
import net.obvavik.xmltools.transformer.TransformerFactory;
import net.obvavik.xmltools.util.FileUtils;
import net.obvavik.xmltools.util.StringUtils;

/**
 * Runs the report options over an input: one handler parses the input's documents, and each option's
 * transformer writes one outcome from the data gathered.
 */
public class Processor {

  /**
   * The report options of Command's usage text: the action that each one runs and the report version
   * that its transformer gives (none: the transformer's default).
   */
  private static final Map<String, String[]> REPORT_OPTIONS = Map.ofEntries(
      Map.entry("fc", new String[] { "ur-urcsv", Constants.TEMPLATE_VERSION_FULL }),
      Map.entry("fx", new String[] { "ur-urx", Constants.TEMPLATE_VERSION_FULL }),
      Map.entry("dc", new String[] { "ur-urcsv", Constants.TEMPLATE_VERSION_DOCUMENT }),
      Map.entry("dx", new String[] { "ur-urx", Constants.TEMPLATE_VERSION_DOCUMENT }),
      Map.entry("ec", new String[] { "ur-urcsv", Constants.TEMPLATE_VERSION_ELEMENT }),
      Map.entry("ac", new String[] { "ur-urcsv", Constants.TEMPLATE_VERSION_ATTRIBUTE }),
      Map.entry("pcc", new String[] { "ur-urcsv", Constants.TEMPLATE_VERSION_PARENT_CHILDREN }),
      Map.entry("xc", new String[] { "ur-urcsv", Constants.TEMPLATE_VERSION_XPATH }),
      Map.entry("lc", new String[] { "ur-urcsv", Constants.TEMPLATE_VERSION_LABEL }),
      Map.entry("fex", new String[] { "ur-urex", Constants.TEMPLATE_VERSION_FULL }),
      Map.entry("sch", new String[] { "ur-ursch", null }));

  private final PrintStream log;

  public Processor(PrintStream log) {
    this.log = log;
  }

  /**
   * @param input a file or a folder, whose files are all taken; with onlyReport, the XML data of an
   *          earlier run
   * @param outcomes the outcome files, paired with the options by position; those missing are named
   *          after the option
   * @param options report options of Command's usage text (fc, dc, ...) or action codes
   *          (handler-transformer, or a transformer alone); empty is the default action
   * @param onlyReport true to make the reports from the XML data given as input, without parsing
   *
   * @return the outcomes, followed by the XML data file
   * @throws IOException for a missing input, an unknown option or any failure, with its message
   */
  public List<File> process(File input, List<File> outcomes, String[] options, Parameters parameters,
                            Boolean onlyReport) throws IOException {
    try {
      if (!input.exists()) {
        throw new IOException("The input does not exist: " + input.getAbsolutePath());
      }
      // Changes the caller's parameters: the default list stays set after this call.
      if (parameters.getAttributesValuesWanted() == null) {
        parameters.setAttributesValuesWanted(Constants.DEFAULT_ATTRIBUTES_WANTED);
      }
      // A folder is walked now, before the options are checked.
      List<File> inputs = listFiles(input);

      // A report option's version reaches only its own transformer: the handler gathers everything.
      String version = parameters.getExtraParameters().get(Constants.XSL_PARAMETER_VERSION);
      List<BaseTransformer> transformers = new ArrayList<>();
      List<File> results = new ArrayList<>();
      Action handlerAction = null;
      for (int i = 0; i < options.length; i++) {
        // A blank option runs the default action; others are trimmed, then a report option is
        // mapped to its action code.
        String code = StringUtils.isBlank(options[i]) ? Action.DEFAULT_ACTION : options[i].trim();
        String[] reportOption = REPORT_OPTIONS.get(code);
        if (reportOption != null) {
          code = reportOption[0];
        }
        Action action = Action.get(code);
        // An action with no transformer cannot write an outcome, whatever the code.
        if (action.getTransformer() == null) {
          throw new XMLToolsException("Unknown report option: " + code);
        }
        // A code with '-' names a handler-transformer pair, so its handler must resolve too.
        if (code.contains("-") && action.getHandler() == null) {
          throw new XMLToolsException("Unknown handler in the report option: " + code);
        }
        if (action.getHandler() != null) {
          // One parse feeds every transformer, so all options with a handler must name the same
          // one, compared by identity; transformer-only options mix freely.
          if (handlerAction != null && handlerAction.getHandler() != action.getHandler()) {
            throw new XMLToolsException("The report options name different handlers: " + String.join(",", options));
          }
          handlerAction = action;
        }
        // Set only while this transformer is made, and put back right after, so the next option
        // sees the caller's version or none.
        if (reportOption != null && reportOption[1] != null) {
          parameters.addExtraParameters(Constants.XSL_PARAMETER_VERSION, reportOption[1]);
        }
        BaseTransformer transformer = TransformerFactory.getTransformer(action, parameters);
        transformer.setLog(log);
        if (version == null) {
          parameters.getExtraParameters().remove(Constants.XSL_PARAMETER_VERSION);
        } else {
          parameters.addExtraParameters(Constants.XSL_PARAMETER_VERSION, version);
        }
        transformers.add(transformer);

        // A null entry gets the default name too, not just a missing position.
        File outcome = i < outcomes.size() ? outcomes.get(i) : null;
        if (outcome == null) {
          outcome = new File(action.getTransformer().getOutcome());
          // A name made in this same millisecond is taken: the next millisecond gives a new one.
          if (results.contains(outcome)) {
            // Spins until the clock moves, so the next generated name differs from the one taken.
            long now = System.currentTimeMillis();
            while (System.currentTimeMillis() == now) {
              Thread.onSpinWait();
            }
            outcome = new File(action.getTransformer().getOutcome());
          }
        }
        results.add(outcome);
      }
      // Outcomes beyond the options are handed on too, so that the builder reports the mismatch.
      results.addAll(outcomes.subList(Math.min(options.length, outcomes.size()), outcomes.size()));
      // Every outcome file is made before the build, including the extra ones passed through.
      for (File outcome : results) {
        FileUtils.createFile(outcome);
      }

      // With no handler among the options, or with onlyReport, the input is read as the XML data
      // of an earlier run and nothing is parsed.
      if (onlyReport.booleanValue() || handlerAction == null) {
        DefaultBuilder builder = new DefaultBuilder(null, transformers);
        builder.setLog(log);
        return builder.buildFromParsedXmlData(input, results);
      }
      XMLToolDefaultHandler<? extends DataModel> handler = HandlerFactory.getHandler(handlerAction, parameters);
      handler.setLog(log);
      DefaultBuilder builder = new DefaultBuilder(handler, transformers);
      builder.setLog(log);
      // Validation applies only here, when documents are parsed.
      builder.setValidate(parameters.isValidate());
      return builder.build(inputs, results);
    } catch (RuntimeException | ReflectiveOperationException ex) {
      throw new IOException(ex.getMessage() != null ? ex.getMessage() : ex.toString(), ex);
    }
  }

  /**
   * @return the file itself, or every file under the folder, in name order
   */
  private static List<File> listFiles(File input) throws IOException {
    if (!input.isDirectory()) {
      // A mutable list, like the folder case.
      return new ArrayList<>(List.of(input));
    }
    // Walks subfolders too; try-with-resources closes the stream, which holds directory handles
    // open.
    try (Stream<Path> paths = Files.walk(input.toPath())) {
      // Sorted by path, so documents are parsed in the same order from run to run.
      return paths.filter(Files::isRegularFile).sorted().map(Path::toFile).collect(Collectors.toList());
    }
  }

}
