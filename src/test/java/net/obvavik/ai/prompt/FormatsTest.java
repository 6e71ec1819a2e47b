/*
 * Round-trips a PromptTemplate through the JSON, XML and YAML formats, and checks what each format
 * writes for a Prompt built from that template. The shared fixture packs awkward values into one
 * template: markup characters and quotes in the system text, leading spaces and a CRLF in the user
 * text, and an Attachment between two texts. The prompt fills name with a value containing an
 * ampersand and fills the attachment with a base64 data URI. Further tests check that every parser
 * refuses out-of-range temperatures and that the XML parser refuses a DOCTYPE.
 */
package net.obvavik.ai.prompt;

import java.io.StringReader;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.yaml.snakeyaml.Yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FormatsTest {

  private static PromptTemplate template() {
    PromptTemplate template = new PromptTemplate();
    template.setId("greet");
    template.setType("chat");
    template.setOwner("ada");
    template.setModel("small");
    template.setTemperature(0.5);
    template.setMaxTokens(200);
    // The angle brackets, ampersand and double quotes must survive escaping in every format.
    template.setSystem("Be <brief> & \"kind\"");
    // The leading spaces and the trailing carriage return and newline catch any trimming or
    // line-ending normalisation.
    template.setUser("  Hello {{name}},\r\n");
    template.addUser(new Attachment("docs"));
    template.addUser(new TextTemplate("bye"));
    return template;
  }

  private static Prompt prompt() {
    // The data URI resolves to the bytes {1, 2} with media type image/gif, as the JSON test
    // asserts.
    return template().toPrompt(Map.of("name", "A&B", "docs", "data:image/gif;base64,AQI="));
  }

  private static void assertSameTemplate(PromptTemplate expected, PromptTemplate actual) {
    // Comparing the JSON output covers every serialised field at once; system and user are also
    // compared directly.
    assertEquals(JsonFormat.toString(expected), JsonFormat.toString(actual));
    assertEquals(expected.getSystem(), actual.getSystem());
    assertEquals(expected.getUser(), actual.getUser());
  }

  @Test
  void jsonRoundTripsTemplatesAndPrompts() throws Exception {
    assertSameTemplate(template(), JsonFormat.parseTemplate(JsonFormat.toString(template())));
    Prompt parsed = JsonFormat.parsePrompt(JsonFormat.toString(prompt()));
    assertEquals(prompt().toString(), parsed.toString());
    assertEquals(List.of(new TextContent("  Hello A&B,\r\n"), new DataContent("image/gif", new byte[] {1, 2}),
        new TextContent("bye")), parsed.getUser());
  }

  @Test
  void xmlRoundTripsTemplatesAndWritesPrompts() throws Exception {
    assertSameTemplate(template(), XmlFormat.parse(XmlFormat.toString(template())));

    java.io.StringWriter out = new java.io.StringWriter();
    // Prompts are only written to XML, never parsed back, so the output is checked with a DOM
    // parser.
    XmlFormat.toXML(prompt(), new org.obvavik.xmlwriter.XMLWriterImpl(out, true));
    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(out.toString())));
    assertEquals("200", document.getDocumentElement().getAttribute("max-tokens"));
    var contents = document.getElementsByTagName("content");
    assertEquals("  Hello A&B,\r\n", contents.item(0).getTextContent());
    // Binary content is written as its base64 text in a data attribute.
    assertEquals("AQI=", ((org.w3c.dom.Element) contents.item(1)).getAttribute("data"));
  }

  @Test
  void yamlRoundTripsTemplatesAndWritesPrompts() {
    assertSameTemplate(template(), YamlFormat.parseTemplate(YamlFormat.toString(template())));
    // parseUser reads a YAML list whose items are text or attachment maps, keeping their order.
    assertEquals(template().getUser(), YamlFormat.parseUser("- text: \"  Hello {{name}},\\r\\n\"\n- attachment: docs\n- text: bye"));

    Map<String, Object> written = new Yaml().load(YamlFormat.toString(prompt()));
    // In prompt YAML, binary content appears as a map holding the media type and its base64 under
    // text.
    assertEquals(List.of(Map.of("text", "  Hello A&B,\r\n"), Map.of("media", "image/gif", "text", "AQI="),
        Map.of("text", "bye")), written.get("user"));
  }

  @Test
  void parsersRefuseTemperaturesOutsideZeroToOne() {
    String json = JsonFormat.toString(template()).replace("0.5", "1.5");
    assertThrows(IllegalArgumentException.class, () -> JsonFormat.parseTemplate(json));
    String yaml = YamlFormat.toString(template()).replace("0.5", "-0.1");
    assertThrows(IllegalArgumentException.class, () -> YamlFormat.parseTemplate(yaml));
    // The XML temperature is matched with its quotes so that only the attribute changes; XML
    // reports a ParseException where JSON and YAML throw IllegalArgumentException.
    String xml = XmlFormat.toString(template()).replace("\"0.5\"", "\"2\"");
    assertThrows(ParseException.class, () -> XmlFormat.parse(xml));
  }

  @Test
  void xmlParserRefusesDoctype() {
    // The internal subset declares an entity, and the parser must refuse the whole document.
    String xml = "<!DOCTYPE prompt-template [<!ENTITY x \"y\">]>\n" + XmlFormat.toString(template());
    assertThrows(ParseException.class, () -> XmlFormat.parse(xml));
  }
}
