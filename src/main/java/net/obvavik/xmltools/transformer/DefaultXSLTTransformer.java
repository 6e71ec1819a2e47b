/*
 * Runs a chain of compiled XSLT templates over a file and writes the last pass to the requested
 * result, with each pass reading the previous pass's output. setParameter builds the stylesheet
 * parameter map from the report parameters, and setTemplates supplies the chain. transform(File,
 * File) reads both and hands each pass to transform(Source, Result, Templates, Map). Log lines go
 * to System.err unless setLog was called first.
 */
package net.obvavik.xmltools.transformer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.exception.XMLToolsException;
import net.obvavik.xmltools.util.FileUtils;
import net.obvavik.xmltools.util.StringUtils;

public final class DefaultXSLTTransformer implements XSLTTransformer {

  private PrintStream log;
  
  /**
   * Applied in array order; TransformerFactory puts the extra template files from the parameters
   * before the built-in stylesheets.
   */
  private Templates[] templates;

  /**
   * Passed to every stylesheet; it stays null until setParameter is called, and in that case no
   * stylesheet parameters are set.
   */
  private Map<String, String> parameters;
  
  @Override
  public void transform(File source, File result) {
    if (this.log == null) this.log = System.err;

    this.log.println("Starting Transformation.");
    this.log.println("Templates is null: " + (getTemplates()== null));
    this.log.println("Class: " + getClass().getName());
    
    for (int i = 0; i < getTemplates().length; i++) {
      
      File passResult = null;
      // Every pass but the last writes to a side file next to the result. With three templates and
      // result out.xml, passes 0 and 1 write out.xml-pre0.xml and out.xml-pre1.xml, and pass 2
      // writes out.xml. A single template writes straight to the result.
      if (i < (getTemplates().length-1)) {
        passResult = new File(result.getParent(), result.getName() + "-pre" + i + ".xml");
      } else {
        passResult = result;
      }
      
      try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(passResult);
          BufferedOutputStream bout = new BufferedOutputStream(out)) {
        FileUtils.createFile(passResult);
        // The file URI becomes the system id, so relative references in the input resolve against
        // the source file's location.
        Source src = new StreamSource(new BufferedInputStream(in), source.toURI().toString());
        Result res = new StreamResult(bout);
        transform(src, res, this.templates[i], this.parameters);
      } catch (IOException ex) {
        ex.printStackTrace();
        log.println("IOEception: " + ex.getMessage());
        throw new XMLToolsException(ex);
      }
      
      // The next pass reads what this pass just wrote.
      source = passResult;
    }
    this.log.println("Transformation Finished.");
  }
  
  public void transform(Source source, Result result, Templates templates, Map<String, String> parameters) {
    if (this.log == null) this.log = System.err;

    this.log.println("Starting Transformation.");
    
    try {
      Transformer transformer = templates.newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
      // The byte-order-mark property is set only when the class name contains saxon, because a
      // JAXP transformer throws IllegalArgumentException for an unqualified output property it
      // does not recognise.
      if (transformer.getClass().getName().contains("saxon")) {
        transformer.setOutputProperty("byte-order-mark", "yes");
      }

      if (parameters != null) {
        for (Map.Entry<String, String> e : parameters.entrySet()) {
          transformer.setParameter(e.getKey(), e.getValue());
        }
      }
      
      transformer.transform(source, result);
    } catch (TransformerException ex) {
      throw new XMLToolsException("Unable to transform ", ex);
    }
    this.log.println("Transformation Finished.");
  }

  public static void close(InputStream device) {
    if (device == null) return;

    try {
      device.close();
    } catch (IOException e1) { }
  }

  public static void close(OutputStream device) {
    if (device == null) return;

    try {
      device.close();
    } catch (IOException e1) { }
  }

  @Override
  public void setParameter(Parameters reportParameters) {
    // Replaces any earlier map, so the version extra parameter is the only one that reaches the
    // stylesheets, and only when it is not blank.
    setParameters(new HashMap<String, String>());
    String version = reportParameters.getExtraParameters().get("version");
    if (!StringUtils.isBlank(version)) {
      getParameters().put("version", version);
    }
    
  }

  public Templates[] getTemplates() {
    return templates;
  }

  @Override
  public void setTemplates(Templates[] templates) {
    this.templates = templates;
  }

  protected Map<String, String> getParameters() {
    return parameters;
  }

  protected void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }

  @Override
  public void setLog(PrintStream log) {
    this.log = log;
  }

}
