package net.obvavik.xmltools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.helger.schematron.sch.SchematronResourceSCH;
import com.helger.schematron.svrl.SVRLHelper;

import net.obvavik.xmltools.exception.XMLToolsException;
import net.obvavik.xmltools.generic.handler.GenericXMLHandler;
import net.obvavik.xmltools.usage.UsageReportBuilder;

/**
 * The Schematron (ur-ursch) and generic XML report (gx-gxx) jobs through Command.main, and
 * UsageReportBuilder through its own calls, on small PSML documents made in a temp folder.
 */
class SchematronAndGenericTest {

  static final String A = "<document id='101'><documentinfo><uri id='101' docid='a'><labels>red,blue</labels></uri>"
      + "</documentinfo><section id='content'><fragment id='1' type='intro'><para>Hi <inline label='note'>n</inline>"
      + "</para><para>Two</para></fragment></section></document>";

  static final String B = "<document id='102'><documentinfo><uri id='102' docid='b'/></documentinfo>"
      + "<section id='content'><fragment id='1' type='main'><para>One</para></fragment></section></document>";

  @TempDir
  Path dir;

  Path docs() throws IOException {
    Path docs = Files.createDirectories(dir.resolve("docs"));
    Files.writeString(docs.resolve("a.psml"), A);
    Files.writeString(docs.resolve("b.xml"), B);
    return docs;
  }

  List<String> failures(SchematronResourceSCH schema, String document) throws Exception {
    return SVRLHelper.getAllFailedAssertions(schema.applySchematronValidationToSVRL(new StreamSource(
        new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8))))).stream().map(f -> f.getText().trim())
        .collect(Collectors.toList());
  }

  @Test
  void schematronAcceptsACorpusDocumentAndReportsAChangedOne() throws Exception {
    Path sch = dir.resolve("out.sch");
    Path docs = docs();
    String c = B.replace("102", "103").replace("<para>One</para>",
        "<block label='box'><para><inline label='note'>n</inline></para></block><list role='r' type='t'/><list/>");
    Files.writeString(docs.resolve("c.psml"), c);
    String log = CommandTest.run("-ro", "ur-ursch", "-o", sch.toString(), docs.toString());
    assertTrue(log.contains("- " + sch.toAbsolutePath()), log);

    SchematronResourceSCH schema = SchematronResourceSCH.fromFile(sch.toFile());
    assertTrue(schema.isValidSchematron());
    assertEquals(List.of(), failures(schema, A));
    assertEquals(List.of(), failures(schema, c));
    assertEquals(List.of("The list/@type was not found with the value(s) [ t]"), failures(schema, c.replace("'t'", "'x'")));
    List<String> failed = failures(schema, A.replace("red,blue", "red,green").replace("<para>Two</para>",
        "<table/>").replace("'intro'", "'outro'").replace("'note'", "'tip'"));
    assertTrue(failed.contains("The document has at least one label not used in other documents: 'green'"), failed::toString);
    assertTrue(failed.contains("The element table was not used in other documents"), failed::toString);
    assertTrue(failed.contains("The fragment/@type was not found with the value(s) [ intro, main]"), failed::toString);
    assertTrue(failed.contains("The inline label 'tip' was not used in other documents"), failed::toString);
  }

  @Test
  void schematronTakesValuesWithQuotesAndAmpersands() throws Exception {
    Path sch = dir.resolve("q.sch");
    String d = B.replace("docid='b'/>", "docid='b'><labels>o'k</labels></uri>")
        .replace("'main'", "\"q&amp;a 'x' &quot;y&quot; &lt;z\"")
        .replace("<para>One</para>", "<para><inline label=\"it's &amp; more\">n</inline></para>");
    Files.writeString(Files.createDirectories(dir.resolve("q")).resolve("d.psml"), d);
    CommandTest.run("-ro", "ur-ursch", "-aw", "type,label", "-o", sch.toString(), dir.resolve("q").toString());
    SchematronResourceSCH schema = SchematronResourceSCH.fromFile(sch.toFile());
    assertTrue(schema.isValidSchematron());
    assertEquals(List.of(), failures(schema, d));
    assertEquals(List.of("The fragment/@type was not found with the value(s) [ q&a 'x' \"y\" <z]"), failures(schema, B));
  }

  @Test
  void genericReportCountsEachItemPerFile() throws IOException {
    Path out = dir.resolve("out.xml");
    Path docs = docs();
    Files.writeString(docs.resolve("c.xml"), "<list><item/><item><item/></item></list>");
    String log = CommandTest.run("-ro", "gx-gxx", "-o", out.toString(), docs.toString());
    assertTrue(log.contains("- " + out.toAbsolutePath()), log);
    // the StAX writer may close an empty element either way
    String xml = Files.readString(out).replace("></file>", "/>");
    assertTrue(xml.contains("files-parsed=\"3\" elements-found=\"19\" elements-unique-found=\"10\""), xml);
    assertTrue(xml.contains("<element name=\"para\" found=\"3\" nb-files=\"2\"><file file-id=\"a.psml\" occurrence=\"2\"/>"
        + "<file file-id=\"b.xml\" occurrence=\"1\"/></element>"), xml);
    assertTrue(xml.contains("<element name=\"item\" found=\"3\" nb-files=\"1\"><file file-id=\"c.xml\" occurrence=\"3\"/>"), xml);
    assertTrue(xml.contains("<attribute-value element=\"fragment\" name=\"type\" value=\"main\" found=\"1\" nb-files=\"1\">"
        + "<file file-id=\"b.xml\" occurrence=\"1\"/>"), xml);
  }

  @Test
  void genericReportMarksTheElementXpathsWithTextWhenAsked() throws IOException {
    Path out = dir.resolve("out.xml");
    Parameters parameters = new Parameters();
    parameters.addExtraParameters(GenericXMLHandler.CHECK_XPATH_CONTENT, "true");
    new Processor(new PrintStream(new ByteArrayOutputStream())).process(docs().toFile(),
        new ArrayList<>(List.of(out.toFile())), new String[] {"gx-gxx"}, parameters, false);
    String xml = Files.readString(out);
    assertTrue(xml.contains("\"/document/section/fragment/para\" found=\"3\" nb-files=\"2\" classification=\"Block level\" "
        + "has-content=\"Y\""), xml);
    assertTrue(xml.contains("\"/document/section\" found=\"2\" nb-files=\"2\" classification=\"Structural\" "
        + "has-content=\"N\""), xml);
  }

  @Test
  void builderReportsSeveralStreamsAsCsvAndSchematron() throws IOException {
    UsageReportBuilder builder = new UsageReportBuilder();
    builder.setLog(new PrintStream(new ByteArrayOutputStream()));
    builder.parseStream(new ByteArrayInputStream(A.getBytes(StandardCharsets.UTF_8)));
    // cut off inside a table: logged, and the next document's xpaths start afresh
    builder.parseStream(new ByteArrayInputStream("<document id='103'><section><table>".getBytes(StandardCharsets.UTF_8)));
    builder.parseStream(new ByteArrayInputStream(B.getBytes(StandardCharsets.UTF_8)));
    Path csv = Files.createFile(dir.resolve("report.csv"));
    Path sch = Files.createFile(dir.resolve("report.sch"));
    builder.saveCSVReport(csv.toFile());
    builder.saveSchematronFile(sch.toFile());
    String text = Files.readString(csv);
    assertTrue(text.contains("\"para\",\"3\",\"101(2),102(1)\""), text);
    assertTrue(text.contains("\"/document/section/fragment/para\",\"3\",\"Y\",\"[null]\",\"101(2),102(1)\""), text);
    assertTrue(Files.readString(sch).contains("[. != 'red'][. != 'blue']"));
  }

  @Test
  void builderWithoutLogSaysWhenNothingWasParsed() throws IOException {
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
    try {
      new UsageReportBuilder().saveCSVReport(Files.createFile(dir.resolve("none.csv")).toFile());
    } finally {
      System.setErr(err);
    }
    assertTrue(log.toString(StandardCharsets.UTF_8).endsWith("No files were parsed!" + System.lineSeparator()), log::toString);
    assertEquals(0, Files.size(dir.resolve("none.csv")));
  }

  @Test
  void builderFailsWhenItCannotMakeAReader() {
    UsageReportBuilder builder = new UsageReportBuilder();
    builder.setLog(new PrintStream(new ByteArrayOutputStream()));
    System.setProperty("org.xml.sax.driver", "no.such.Driver");
    try {
      assertThrows(XMLToolsException.class,
          () -> builder.parseStream(new ByteArrayInputStream(A.getBytes(StandardCharsets.UTF_8))));
    } finally {
      System.clearProperty("org.xml.sax.driver");
    }
  }

}
