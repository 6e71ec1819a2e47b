package net.obvavik.xmltools.usage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;

import javax.xml.stream.XMLStreamException;

import net.obvavik.xmltools.Constants;
import net.obvavik.xmltools.DefaultErrorHandler;
import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.exception.XMLToolsException;
import net.obvavik.xmltools.handler.HandlerFactory;
import net.obvavik.xmltools.handler.HandlerOptionMapSingleton;
import net.obvavik.xmltools.handler.XMLToolDefaultHandler;
import net.obvavik.xmltools.model.DataModel;
import net.obvavik.xmltools.model.OccurrenceTableAbstract;
import net.obvavik.xmltools.transformer.BaseTransformer;
import net.obvavik.xmltools.transformer.DataTransformer;
import net.obvavik.xmltools.transformer.TransformerFactory;
import net.obvavik.xmltools.transformer.TransformerOptionMapSingleton;
import net.obvavik.xmltools.transformer.XMLTransformer;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Builds a usage report from parsed XML streams and saves it as CSV or Schematron.
 */
public class UsageReportBuilder {


  /** The xml Reader (must be set by init method)*/
  private XMLReader xmlReader = null;

  /** The handler collecting the usage report */
  private final XMLToolDefaultHandler<? extends DataModel> handler;

  private final Parameters parameters;

  /** Set to true if the input XML Files need to be validated */
  private boolean validate = false;

  /** Stream for log messages: standard error unless setLog is called */
  private PrintStream log = System.err;


  /**
   * Main constructor.
   */
  public UsageReportBuilder() {
    parameters = new Parameters();
    parameters.setAttributesValuesWanted(Constants.DEFAULT_ATTRIBUTES_WANTED);
    parameters.setMaxTopResults(OccurrenceTableAbstract.DEFAULT_MAX_NB_IDS);

    parameters.setTitle("Usage Report.");

    // The parameters are set before the handler is created, so the handler receives them already
    // configured.
    this.handler = getHandler(HandlerOptionMapSingleton.OPTION_USAGE_REPORT, this.parameters);
  }


  public void parseStream(InputStream in) {
    // The reader is built lazily on the first parse. setValidate and setLog must be called before
    // the first parseStream, because later changes do not reach an existing reader.
    if (xmlReader == null) {
      initXMLReader();
    }

    try {
      // Every stream is parsed into the same handler, so the report accumulates across calls. A
      // parse or read failure is only logged, and later streams are still parsed.
      xmlReader.parse(new InputSource(in));
    } catch (SAXException se) {
      log.println("Failed to parse data: " + se.getMessage());
    } catch (IOException ioe) {
      log.println("Failed to read data: " + ioe.getMessage());
    }
  }


   /**
    * Method for generating and saving the generated UsageReport to CSV File.
    * @param csvFile file to write CSV contents into.
    */
  public void saveCSVReport(File csvFile) {
    // The report must contain at least one parsed file, and csvFile must already exist; otherwise
    // only a log line is written.
    createOutcome(csvFile, TransformerOptionMapSingleton.OPTION_USAGE_REPORT_TO_CSV);
  }


  /**
   * The same preconditions apply as for the CSV report: at least one parsed file and an existing
   * output file.
   */
  public void saveSchematronFile(File usageSchema) {
    createOutcome(usageSchema, TransformerOptionMapSingleton.OPTION_USAGE_REPORT_SCHEMATRON);
  }

  /**
   * Method to transform report and save to file.
   * @param outcome file to contain output.
   * @param transformerOption code of transformer
   */
  protected void createOutcome(File outcome, String transformerOption) {
    // Nothing is written until at least one stream has been parsed into the report.
    if (getHandler().getReport().getNbOfFilesParsed() > 0) {
      try {
        // The output file must already exist. It is never created here.
        if (outcome == null || !outcome.exists()) {
          if (log != null) { log.println("Outcome file is null or doesn't exist."); }
          // This is thrown inside the try so that the catch below turns it into a log message
          // instead of propagating it.
          throw new XMLToolsException("Outcome file is null or doesn't exist.");
        }

        // Instantiation failures are raised as XMLToolsException and end up in the same catch
        // below.
        BaseTransformer transformer = getTransformer(transformerOption, getParameters());

        // check if i either have a data transformer or an xml transformer
        if (transformer instanceof DataTransformer) {
          ((DataTransformer)transformer).transform(getHandler().getReport(), outcome);

        } else {
          // write the report as XML, then transform it into the output file.
          File xmlData = getHandler().toXml(outcome);
          ((XMLTransformer)transformer).transform(xmlData, outcome);
        }
        // Any transformer that is not a DataTransformer is treated as an XMLTransformer. A
        // DataTransformer reads the in-memory report directly, while the XML path first writes the
        // report with toXml and then transforms that file.
        transformer = null;

      } catch (XMLToolsException ex) {
        log.println("XML Tool Exception: "+ ex.getMessage());
      } catch (XMLStreamException ex) {
        log.println("An error occurred when saving usage report xml file: " + ex.getMessage());
      } catch (IOException e) {
        log.println("An error occurred when saving usage report xml file: " + e.getMessage());
      }
    } else {
      log.println("No files were parsed!");
    }
  }


  /**
   * Reflection failures are logged and rethrown as the unchecked XMLToolsException, so callers
   * need no checked-exception handling.
   */
  private BaseTransformer getTransformer(String transformerOption, Parameters parameters) {
    try {
      return TransformerFactory.getTransformer(
          TransformerOptionMapSingleton.getInstance().get(transformerOption),
          parameters);
    } catch (InstantiationException ex) {
      log.println("Tried to instantiate the report transformer: " +ex.getMessage());
      throw new XMLToolsException("Tried to instantiate the report transformer", ex);
    } catch (IllegalAccessException ex) {
      log.println("Tried to instantiate the report transformer: " +ex.getMessage());
      throw new XMLToolsException("Tried to instantiate the report transformer", ex);
    }
  }

  /**
   * Every reflective failure is logged and wrapped the same way, so callers see only
   * XMLToolsException.
   */
  private XMLToolDefaultHandler<? extends DataModel> getHandler(String handlerCode, Parameters parameters) {
    try {
      return HandlerFactory.getHandler(
          HandlerOptionMapSingleton.getInstance().get(handlerCode), parameters);

    } catch (InstantiationException ex) {
      log.println("Tried to instantiate the report handler: " +ex.getMessage());
      throw new XMLToolsException("Tried to instantiate the report handler", ex);
    } catch (IllegalAccessException ex) {
      log.println("Tried to instantiate the report handler: " +ex.getMessage());
      throw new XMLToolsException("Tried to instantiate the report handler", ex);
    } catch (IllegalArgumentException ex) {
      log.println("Tried to instantiate the report handler: " +ex.getMessage());
      throw new XMLToolsException("Tried to instantiate the report handler", ex);
    } catch (InvocationTargetException ex) {
      log.println("Tried to instantiate the report handler: " +ex.getMessage());
      throw new XMLToolsException("Tried to instantiate the report handler", ex);
    } catch (SecurityException ex) {
      log.println("Tried to instantiate the report handler: " +ex.getMessage());
      throw new XMLToolsException("Tried to instantiate the report handler", ex);
    }
  }

  /**
   * Initialises the XMLReader, setting parameters, etc..
   * This method is called on the first parse call.
   */
  private void initXMLReader() {
    // This guard makes the method idempotent, so it is safe to call more than once.
    if (this.xmlReader == null) {
      // create the XML Reader
      try {
        // External general and parameter entities are switched off so that parsing does not fetch
        // entity content from outside the document.
        this.xmlReader = XMLReaderFactory.createXMLReader();
        // do not resolve external general entities
        this.xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // do not resolve external parameter entities
        this.xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        // Set Validation on
        if (validate) {
          // SAX validation only takes effect if the document declares a DTD or schema for the
          // parser to use.
          this.xmlReader.setFeature("http://xml.org/sax/features/validation", true);
        } else {
          // do not load the external DTD when not validating
          this.xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
      } catch (SAXException e) {
        log.println("Error while creating XML Reader.");
        e.printStackTrace(log);
        // A reader that cannot be made or configured is not kept, so no parse runs without the
        // content handler, and the failure reaches the caller.
        this.xmlReader = null;
        throw new XMLToolsException("Error while creating XML Reader.", e);
      }

      // create error handler
      this.xmlReader.setErrorHandler(new DefaultErrorHandler(log));

      // create content handler
      this.xmlReader.setContentHandler(this.getHandler());
    }
  }

  public XMLToolDefaultHandler<? extends DataModel> getHandler() {
    return this.handler;
  }

  public Parameters getParameters() {
    return this.parameters;
  }

  /**
   * @return the validate
   */
  public boolean isValidate() {
    return validate;
  }

  /**
   * @param validate the validate to set
   */
  public void setValidate(boolean validate) {
    this.validate = validate;
  }

  public void setLog(PrintStream log) {
    this.log = log;
  }
}
