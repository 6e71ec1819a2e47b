/*
 * Compiles an XSLT stylesheet, given as a file or as a classpath resource, into reusable Templates
 * through one private helper that builds a fresh TransformerFactory on each call. A compile error,
 * or a resource the class loader cannot find, becomes an XMLToolsException that names the
 * stylesheet.
 */
package net.obvavik.xmltools.xslt;

import java.io.File;
import java.net.URL;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamSource;

import net.obvavik.xmltools.exception.XMLToolsException;

/**
 * Compiles XSLT stylesheets, from a file or from the classpath.
 */
public class XSLTUtil {

  public static Templates toTemplates(File stylesheet) {
    // The file's path is used only to name the stylesheet in an error message.
    return toTemplates(new StreamSource(stylesheet), stylesheet.getPath());
  }

  /**
   * @param path the stylesheet's path on the classpath, e.g. net/obvavik/xmltools/usage/xslt/csv-generator.xsl
   */
  public static Templates getTemplatesFromResource(String path) {
    // ClassLoader resource paths are relative to the classpath root, so the path takes no leading
    // slash.
    URL url = XSLTUtil.class.getClassLoader().getResource(path);
    if (url == null) {
      throw new XMLToolsException("Stylesheet not found: " + path);
    }
    // Passing the URL as the system id lets relative xsl:include and xsl:import inside the
    // stylesheet resolve against its own location.
    return toTemplates(new StreamSource(url.toString()), path);
  }

  private static Templates toTemplates(StreamSource source, String name) {
    try {
      return javax.xml.transform.TransformerFactory.newInstance().newTemplates(source);
    } catch (TransformerConfigurationException ex) {
      throw new XMLToolsException("Unable to compile the stylesheet " + name + ": " + ex.getMessage(), ex);
    }
  }

}
