/*
 * Stand-in for the maker's XML writer library (org.obvavik.xmlwriter), which no registry serves:
 * only the members net.obvavik.ai.prompt.XmlFormat calls.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes straight to the writer, escaping text and attribute values; nothing is buffered, so the
 * output is complete once the root element is closed.
 */
public class XMLWriterImpl implements XMLWriter {

  private final Writer writer;
  private final boolean indent;
  private final Deque<String> names = new ArrayDeque<>();
  private final Deque<Boolean> hasChildren = new ArrayDeque<>();
  private boolean startTagOpen;

  /**
   * @param indent whether the children of elements opened with hasChildren go on their own
   *     indented lines
   */
  public XMLWriterImpl(Writer writer, boolean indent) {
    this.writer = writer;
    this.indent = indent;
  }

  @Override
  public void openElement(String name) throws IOException {
    openElement(name, false);
  }

  @Override
  public void openElement(String name, boolean hasChildren) throws IOException {
    endStartTag();
    if (!this.names.isEmpty() && this.hasChildren.peek()) {
      newLine(this.names.size());
    }
    this.writer.write('<' + name);
    this.names.push(name);
    this.hasChildren.push(hasChildren);
    this.startTagOpen = true;
  }

  @Override
  public void attribute(String name, String value) throws IOException {
    if (!this.startTagOpen) {
      throw new IllegalStateException("Attribute " + name + " written after element content");
    }
    this.writer.write(' ' + name + "=\"" + escape(value) + '"');
  }

  @Override
  public void attribute(String name, int value) throws IOException {
    attribute(name, Integer.toString(value));
  }

  @Override
  public void writeText(String text) throws IOException {
    endStartTag();
    this.writer.write(escape(text));
  }

  @Override
  public void closeElement() throws IOException {
    String name = this.names.pop();
    boolean children = this.hasChildren.pop();
    if (this.startTagOpen) {
      this.writer.write("/>");
      this.startTagOpen = false;
    } else {
      if (children) {
        newLine(this.names.size());
      }
      this.writer.write("</" + name + '>');
    }
    if (this.names.isEmpty() && this.indent) {
      this.writer.write('\n');
    }
  }

  private void endStartTag() throws IOException {
    if (this.startTagOpen) {
      this.writer.write('>');
      this.startTagOpen = false;
    }
  }

  private void newLine(int depth) throws IOException {
    if (this.indent) {
      this.writer.write('\n' + "  ".repeat(depth));
    }
  }

  private static String escape(String value) {
    StringBuilder out = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\r': out.append("&#13;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
