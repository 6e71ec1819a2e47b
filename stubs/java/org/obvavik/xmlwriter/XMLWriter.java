/*
 * Stand-in for the maker's XML writer library (org.obvavik.xmlwriter), which no registry serves:
 * only the members net.obvavik.ai.prompt.XmlFormat calls.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * Writes XML as a stream of calls: open an element, add its attributes, then its text or child
 * elements, and close it.
 */
public interface XMLWriter {

  /** Opens an element that holds text or nothing. */
  void openElement(String name) throws IOException;

  /** Opens an element; with hasChildren, its content is child elements, each on its own line when indenting. */
  void openElement(String name, boolean hasChildren) throws IOException;

  /** Adds an attribute to the element just opened, before any content. */
  void attribute(String name, String value) throws IOException;

  void attribute(String name, int value) throws IOException;

  void writeText(String text) throws IOException;

  void closeElement() throws IOException;
}
