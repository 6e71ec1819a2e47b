/*
 * Writes PromptTemplate and Prompt objects as XML through an XMLWriter, and reads templates back
 * with a SAX handler. Base settings become attributes of the root element, while system text and
 * user contents become child elements. Parsing runs a SAX parser with DOCTYPE declarations
 * refused, lets Handler build the template from events, and turns SAX or configuration failures
 * into a ParseException. Only templates can be parsed here; prompts are write-only.
 */
package net.obvavik.ai.prompt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("PMD.ExceptionAsFlowControl")
public final class XmlFormat {

  private XmlFormat() {}

  public static void toXML(PromptTemplate template, XMLWriter xml) throws IOException {
    xml.openElement("prompt-template", true);
    promptAttributes(template, xml);
    // The system element is left out when empty, and the handler then keeps the template's empty
    // default.
    if (!template.getSystem().template().isEmpty()) {
      xml.openElement("system");
      xml.writeText(template.getSystem().template());
      xml.closeElement();
    }
    xml.openElement("user", true);
    for (ContentSpec spec : template.getUser()) {
      if (spec instanceof TextTemplate) {
        xml.openElement("text");
        xml.writeText(((TextTemplate) spec).template());
        xml.closeElement();
      } else {
        xml.openElement("attachment");
        xml.attribute("ref", ((Attachment) spec).ref());
        xml.closeElement();
      }
    }
    xml.closeElement();
    xml.closeElement();
  }

  public static void toXML(Prompt prompt, XMLWriter xml) throws IOException {
    xml.openElement("prompt", true);
    promptAttributes(prompt, xml);
    if (!prompt.getSystem().isEmpty()) {
      xml.openElement("system");
      xml.writeText(prompt.getSystem());
      xml.closeElement();
    }
    xml.openElement("user", true);
    for (Content content : prompt.getUser()) {
      xml.openElement("content");
      // Text content becomes the element body, while any other content goes into a data attribute
      // next to its media type.
      xml.attribute("media-type", content.mediaType());
      if (content.isText()) {
        xml.writeText(content.getText());
      } else {
        xml.attribute("data", content.getText()); // Base64 encoded
      }
      xml.closeElement();
    }
    xml.closeElement();
    xml.closeElement();
  }

  private static void promptAttributes(PromptBase prompt, XMLWriter xml) throws IOException {
    xml.attribute("id", prompt.getId());
    xml.attribute("type", prompt.getType());
    xml.attribute("owner", prompt.getOwner());
    // Double.toString gives a form such as "0.7" that the handler reads back with
    // Double.parseDouble; model is written only when set, and the handler likewise sets it only
    // when the attribute exists.
    xml.attribute("temperature", Double.toString(prompt.getTemperature()));
    xml.attribute("max-tokens", prompt.getMaxTokens());

    if (prompt.model != null) {
      xml.attribute("model", prompt.getModel());
    }
  }

  public static String toString(PromptTemplate template) {
    StringWriter writer = new StringWriter();
    XMLWriterImpl xml = new XMLWriterImpl(writer, true);
    try {
      toXML(template, xml);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    return writer.toString();
  }

  public static PromptTemplate parse(String template) throws ParseException, IOException {
    try (Reader reader = new StringReader(template)) {
      return parse(reader);
    }
  }

  public static PromptTemplate parse(File file) throws ParseException, IOException {
    try (Reader reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
      return parse(reader);
    }
  }

  public static PromptTemplate parse(Reader reader) throws ParseException, IOException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Any document containing a DOCTYPE declaration is rejected, which surfaces as a
      // SAXException and leaves this method as a ParseException.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

      SAXParser saxParser = factory.newSAXParser();
      Handler handler = new Handler();
      saxParser.parse(new InputSource(reader), handler);

      return handler.getPromptDefinition();
    } catch (SAXException | ParserConfigurationException ex) {
      // Only the message is kept; the error offset is always 0.
      throw new ParseException(ex.getMessage(), 0);
    }
  }

  public static class Handler extends DefaultHandler {

    /**
     * Returned only if no document was started; startDocument swaps in a fresh template so parsed
     * values never go into this shared one.
     */
    private static final PromptTemplate EMPTY = new PromptTemplate();

    private PromptTemplate template = EMPTY;
    private final StringBuilder textBuffer = new StringBuilder();

    public PromptTemplate getPromptDefinition() {
      return this.template;
    }

    @Override
    public void startDocument() {
      this.template = new PromptTemplate();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // Clearing at each start tag leaves only the text after the latest start tag, which for a
      // text or system element is its body.
      this.textBuffer.setLength(0);
      if ("prompt-template".equals(qName)) {
        // getValue returns null for an absent attribute, so a missing id or type is stored as
        // null, while owner, model and the numbers keep their defaults.
        this.template.setId(attributes.getValue("id"));
        this.template.setType(attributes.getValue("type"));
        String owner = attributes.getValue("owner");
        if (owner != null) {
          this.template.setOwner(owner);
        }
        String model = attributes.getValue("model");
        if (model != null) {
          this.template.setModel(model);
        }
        String temperature = attributes.getValue("temperature");
        if (temperature != null) {
          // IllegalArgumentException covers both a NumberFormatException from parsing, such as
          // "abc", and the range check in setTemperature, such as "1.5".
          try {
            this.template.setTemperature(Double.parseDouble(temperature));
          } catch (IllegalArgumentException ex) {
            throw new SAXException("Invalid temperature value: " + temperature);
          }
        }
        String maxTokens = attributes.getValue("max-tokens");
        if (maxTokens != null) {
          try {
            this.template.setMaxTokens(Integer.parseInt(maxTokens));
          } catch (IllegalArgumentException ex) {
            throw new SAXException("Invalid max tokens value: " + maxTokens);
          }
        }
      }
      // Attachments are added at their start tag and text specs at their end tag, which keeps
      // document order; a missing ref gives a null reference.
      if ("attachment".equals(qName)) {
        Attachment attachment = new Attachment(attributes.getValue("ref"));
        this.template.addUser(attachment);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      // SAX may split one text run over several calls, so the chunks are appended rather than
      // stored.
      this.textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      if ("text".equals(qName)) {
        // Text bodies are kept exactly, surrounding whitespace included, while the system body is
        // trimmed, so "  hi \n" becomes "hi".
        this.template.addUser(new TextTemplate(this.textBuffer.toString()));
      } else if ("system".equals(qName)) {
        this.template.setSystem(this.textBuffer.toString().trim());
      }
    }
  }
}
