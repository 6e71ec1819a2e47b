package net.obvavik.xmltools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import net.obvavik.xmltools.exception.XMLToolsException;
import net.obvavik.xmltools.handler.FileHandlerInterface;
import net.obvavik.xmltools.handler.XMLToolDefaultHandler;
import net.obvavik.xmltools.model.DataModel;
import net.obvavik.xmltools.transformer.BaseTransformer;
import net.obvavik.xmltools.transformer.DataTransformer;
import net.obvavik.xmltools.transformer.XMLTransformer;
import net.obvavik.xmltools.util.FileUtils;
import net.obvavik.xmltools.util.StringUtils;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The default class that builds an XML report base on various files that should
 * be parsed to gather the necessary data. The process should be generate the
 * XML file in all-xml that then is going to be transformed into the final file
 * that will represent the report.
 */
public class DefaultBuilder {

  /*******************************************
   * VARIABLES *
   *******************************************/

  private boolean validate = false;

  /**
   * Defaults to standard error until setLog replaces it.
   */
  private PrintStream log;

  private final XMLToolDefaultHandler<? extends DataModel> handler;

  private List<? extends BaseTransformer> transformers;

  /**
   * Created lazily on the first XML file and reused for every later file, so one content handler
   * collects data across all inputs.
   */
  private XMLReader xmlReader = null;

  /*******************************************
   * METHODS *
   *******************************************/

  public DefaultBuilder(XMLToolDefaultHandler<? extends DataModel> handler,
                        List<? extends BaseTransformer> transformers) {
    this.handler = handler;
    this.transformers = transformers;
    this.log = System.err;
  }

  /**
   * Parse all files found in folder. This method should parse the files in
   * order generating the XML data that will be used later on to generate the
   * final xml report and all the transformations to get outcome files. After
   * each file is parsed, this method should also fire the method that generates
   * the outcome files.
   *
   * @param inputs list of folders/files to be searched for XML files
   * @param outcomes The paths where the outcome files should be saved or where
   *          they already are (in the case of only-report)
   *
   * @return The final list of outcome files (it will also have the Xml outcome
   *         in the end of the list)
   */
  public List<File> build(List<File> inputs, List<File> outcomes) {

    long startedTime = System.currentTimeMillis();

    log.println("Started parsing the files.");
    long previousTime = System.currentTimeMillis();

    parseFiles(inputs);
    // Drops this method's reference to the input list before the collection request below.
    inputs = null;
    
    // This garbage collected is so it can be clean all the file variables that
    // it would't be used anymore.
    System.gc();

    log.println("Files parsing time spent: " + StringUtils.formatTime(System.currentTimeMillis() - previousTime));
    log.println("Finished parsing the files.");

    // A run where every input was skipped as non-XML ends in an exception rather than in empty
    // outcome files.
    if (getHandler().getReport().getNbOfFilesParsed() > 0) {

      log.println("Started creating report.");
      previousTime = System.currentTimeMillis();

      createOutcome(outcomes);

      log.println("Report creation time spent: " + StringUtils.formatTime(System.currentTimeMillis() - previousTime));
      log.println("Finished creating report.");

      log.println("Whole report building time spent: " + StringUtils.formatTime(System.currentTimeMillis() - startedTime));

      return outcomes;
    } else {
      log.println("No files were parsed!");
      throw new XMLToolsException("No files were parsed!");
    }
  }

  /**
   * Uses an already generated XMl Data to regerate the data without parsing.
   *
   * @param xmlData The XMl Data already generated
   * @param outcomes The paths where the outcome files should be saved
   *
   * @return The final list of outcome files (it will also have the Xml outcome
   *         in the end of the list)
   */
  public List<File> buildFromParsedXmlData(File xmlData, List<File> outcomes) {

    long startedTime = System.currentTimeMillis();

    long previousTime = System.currentTimeMillis();

    // Only the file extension is checked; the content is not validated before transforming.
    if (!FileUtils.getExtension(xmlData).equalsIgnoreCase("xml")) {

        log.println("The XML Data is not a xml.");
        throw new XMLToolsException("The XML Data is not a xml.");

    }

    log.println("Started creating report.");
    previousTime = System.currentTimeMillis();

    createOutcome(outcomes, xmlData);

    log.println("Report creation time spent: " + StringUtils.formatTime(System.currentTimeMillis() - previousTime));
    log.println("Finished creating report.");

    log.println("Whole report building time spent: " + StringUtils.formatTime(System.currentTimeMillis() - startedTime));

    return outcomes;
  }

  /**
   * Loops through all files to be parsed and send it to the right method to
   * handle it.
   *
   * @param inputs The list of files to be parsed
   */
  protected void parseFiles(List<File> inputs) {
    for (File input : inputs) {
      parseFile(input);
    }
  }

  /**
   * Parse the passed file.
   *
   * @param input The file to be parsed
   */
  protected void parseFile(File input) {
    // Non-XML files are skipped silently, leaving the handler's parsed-file count unchanged.
    if (!FileUtils.isXML(input)) {
        log.println("Ignoring non XML File: " + input.getAbsolutePath());
      return;
    }

    try (FileInputStream fis = new FileInputStream(input);) {
      if (xmlReader == null)
        initXMLReader();
      // The handler is told the current file before parsing so that the data it records can be
      // tied to that file.
      if (getHandler() instanceof FileHandlerInterface) {
        ((FileHandlerInterface) getHandler()).setCurrentFile(input);
      }
      log.println("Started parsing file: " + input.getName());
      long previousTime = System.currentTimeMillis();
      // The file's system id lets a DTD named by a relative path be found beside the document.
      InputSource source = new InputSource(fis);
      source.setSystemId(input.toURI().toString());
      xmlReader.parse(source);
      log.println("Concluded parsing file [" + StringUtils.formatTime(System.currentTimeMillis() - previousTime) + "]: " + input.getName());
    } catch (SAXException se) {
        log.println("Failed to parse data: " + se.getMessage());
      throw new XMLToolsException("Failed to parse data: " + se.getMessage(), se);
    } catch (IOException ioe) {
        log.println("Failed to read data: " + ioe.getMessage());
      throw new XMLToolsException("Failed to read data: " + ioe.getMessage(), ioe);
    } catch (Exception e) {
        log.println("Failed to open file " + input.getAbsolutePath() + ": " + e.getMessage());
      throw new XMLToolsException("Failed to open file: " + input.getAbsolutePath() + ": " + e.getMessage(), e);
    }
  }

  /**
   * Creates all Outcomes, running each transformer on its matching outcome
   * file.
   *
   * @param outcomes The outcomes selected by the user initially
   *
   * @return The final outcomes that will have all created files and the XML
   *         usage report (in the end of the list).
   */
  protected List<File> createOutcome(
                                     List<File> outcomes) {
    return createOutcome(outcomes, null);
  }

  /**
   * Creates all Outcomes, running each transformer on its matching outcome
   * file. XML transformers use the XML data, which is generated from the
   * handler first when it was not given.
   *
   * @param outcomes The outcomes selected by the user initially
   * @param xmlData The XML Data already generated (Optional)
   *
   * @return The final outcomes that will have all created files and the XML
   *         usage report (in the end of the list).
   */
  protected List<File> createOutcome(
                                     List<File> outcomes,
                                     File xmlData) {

    // When XML data is supplied, data transformers are skipped because no parsed model exists.
    boolean isOnlyXMLTransformation = xmlData != null;
    try {
      // Transformers and outcomes are paired by position, so both lists must have the same length.
      if (outcomes.size() != transformers.size()) {
          log.println("The number of outcome file is different of transformation specified.");
          throw new XMLToolsException("The number of outcome file is different of transformation specified.");
      }

      File outcome = null;
      int index = 0;

      for (BaseTransformer transformer : getTransformers()) {
        outcome = outcomes.get(index++);

        // Each outcome file must already exist; a missing one stops the run at that transformer.
        if (outcome != null && outcome.exists()) {
          if (transformer instanceof DataTransformer && !isOnlyXMLTransformation) {
            log.println("Data transformation.");
            ((DataTransformer) transformer).transform(getHandler().getReport(), outcome);
          } else if (transformer instanceof XMLTransformer) {
            long previousTime = System.currentTimeMillis();

            // The XML data is generated from the handler at most once and then shared by every
            // later XML transformer.
            if (xmlData == null) {
              log.println("XML transformation Started.");
              xmlData = getHandler().toXml(outcome);
              log.println("XML transformation finished. Time spent: " + StringUtils.formatTime(System.currentTimeMillis() - previousTime));
            }

            log.println("Final transformation Started.");
            previousTime = System.currentTimeMillis();

            ((XMLTransformer) transformer).transform(xmlData, outcome);
            log.println("Final transformation finished. Time spent: " + StringUtils.formatTime(System.currentTimeMillis() - previousTime));
          }
        } else {
            log.println("Outcome file is null or doesn't exist.");
            throw new XMLToolsException("Outcome file is null or doesn't exist.");
        }
      }

      if (xmlData != null) {
        // This appends to the caller's list, so the list passed in must be modifiable.
        outcomes.add(xmlData);
      }

    } catch (XMLStreamException ex) {
      log.println("An error occurred when saving usage report xml file: " + ex.getMessage());
      throw new XMLToolsException("An error occurred when saving usage report xml file: " + ex.getMessage(), ex);
    } catch (IOException e) {
      log.println("An error occurred when saving usage report xml file: " + e.getMessage());
      throw new XMLToolsException("An error occurred when saving usage report xml file: " + e.getMessage(), e);
    }

    return outcomes;
  }

  /**
   * Creates the XML reader and registers the error and content handlers.
   */
  private void initXMLReader() {
    if (xmlReader == null) {
      try {
        xmlReader = XMLReaderFactory.createXMLReader();
        // Do not resolve external entities
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        if (validate)
          xmlReader.setFeature("http://xml.org/sax/features/validation", true);
      } catch (SAXException e) {
        log.println("Error while creating XML Reader.");
        e.printStackTrace(log);
        // On failure xmlReader stays null and parseFile then fails when it calls parse.
        return;
      }

      // Create and register DefaultHandler
      xmlReader.setErrorHandler(new DefaultErrorHandler(log));
      xmlReader.setContentHandler(getHandler());
    }
  }

  /**
   * @return the handler
   */
  public XMLToolDefaultHandler<? extends DataModel> getHandler() {
    return handler;
  }

  /**
   * @param validate true to validate each document while it is parsed
   */
  public void setValidate(boolean validate) {
    this.validate = validate;
  }

  /**
   * @param log the log to set
   */
  public void setLog(PrintStream log) {
    this.log = log;
  }

  /**
   * @return the transformers
   */
  public List<? extends BaseTransformer> getTransformers() {
    return transformers;
  }

  /**
   * @param transformers the transformers to set
   */
  public void setTransformers(List<? extends BaseTransformer> transformers) {
    this.transformers = transformers;
  }

}
