package net.obvavik.xmltools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The default job through Command.main, on small PSML documents made in a temp folder.
 */
class CommandTest {

  @TempDir
  Path dir;

  Path docs;

  @BeforeEach
  void makeDocuments() throws IOException {
    docs = Files.createDirectories(dir.resolve("docs/sub"));
    Files.writeString(dir.resolve("docs/a.psml"), "<document id='101' level='portable'>"
        + "<documentinfo><uri id='101' docid='a' title='A'><labels>red,blue</labels></uri></documentinfo>"
        + "<section id='content'><fragment id='1' type='intro'>"
        + "<para>Hello <xref uriid='102' href='b.psml' title='B'>B</xref></para><para>Two</para>"
        + "</fragment></section></document>");
    Files.writeString(docs.resolve("b.xml"), "<document id='102' level='portable'>"
        + "<documentinfo><uri id='102' docid='b' title='B'/></documentinfo>"
        + "<section id='content'><fragment id='1' type='main'><para>One</para></fragment></section></document>");
    Files.writeString(dir.resolve("docs/notes.txt"), "not a document");
    docs = dir.resolve("docs");
  }

  /**
   * Runs Command.main and returns what it wrote to standard error, its log.
   */
  static String run(String... args) {
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
    try {
      Command.main(args);
    } finally {
      System.setErr(err);
    }
    return log.toString(StandardCharsets.UTF_8);
  }

  String csv(String... args) throws IOException {
    Path out = dir.resolve("out.csv");
    String[] all = new String[args.length + 3];
    all[0] = "-o";
    all[1] = out.toString();
    System.arraycopy(args, 0, all, 2, args.length);
    all[all.length - 1] = docs.toString();
    String log = run(all);
    assertTrue(log.contains("- " + out.toAbsolutePath()), log);
    return Files.readString(out);
  }

  @Test
  void defaultJobWritesTheCsvUsageReport() throws IOException {
    String csv = csv();
    // both documents (one in a sub folder) parsed, notes.txt skipped: 9 + 6 elements
    assertTrue(csv.contains("\"2\",\"15\""), csv);
    assertTrue(csv.contains("\"para\",\"3\",\"101(2),102(1)\""), csv);
    assertTrue(csv.contains("\"xref/@uriid\",\"1\",\"101(1)\""), csv);
    assertTrue(csv.contains("\"fragment/para\",\"3\",\"101(2),102(1)\""), csv);
    assertTrue(csv.contains("\"document\",\"red\",\"\",\"1\",\"101(1)\""), csv);
    assertTrue(csv.contains("\"101\",\"a\",\"\",\"\",\"102\",\"b\",\"B\""), csv);
    // per document: elements, attributes, xpaths, labels, attribute values, total
    assertTrue(csv.contains("\"102\",\"6\",\"8\",\"14\",\"0\",\"1\",\"29\""), csv);
    assertTrue(Files.exists(dir.resolve("usage_report.xml")));
  }

  @Test
  void onlyXmlFilesAreParsed() throws IOException {
    docs = dir.resolve("docs/sub/b.xml");
    assertTrue(csv().contains("\"1\",\"6\""));
    docs = Files.createDirectories(dir.resolve("empty"));
    Files.writeString(docs.resolve("notes.txt"), "<document/>");
    assertTrue(run("-o", dir.resolve("none.csv").toString(), docs.toString()).contains("IOException: No files were parsed!"));
  }

  @Test
  void onlyTheLastArgumentIsTheInput() {
    String csv = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> csv(dir.resolve("docs/a.psml").toString()));
    assertTrue(csv.contains("\"2\",\"15\""), csv);
  }

  @Test
  void maxTopResultsKeepsTheMostFrequentDocuments() throws IOException {
    String csv = csv("-m", "1");
    assertTrue(csv.contains("\"para\",\"3\",\"101(2)\""), csv);
    // uriid 1 is left only in the parents-children and xpaths blocks, and still gets its Documents row
    docs = Files.createDirectories(dir.resolve("m"));
    Files.writeString(docs.resolve("one.psml"), "<document id='1'><a><b/></a></document>");
    Files.writeString(docs.resolve("two.psml"), "<document id='2'><a/><b/><b/></document>");
    csv = csv("-m", "1");
    assertTrue(csv.contains("\"/document/a/b\",\"1\",\"N\",\"[null]\",\"1(1)\""), csv);
    assertTrue(csv.contains("\n\"1\",\"0\",\"0\",\"1\",\"0\",\"0\",\"1\"\n"), csv);
  }

  @Test
  void validationFindsTheDtdBesideTheDocument() throws IOException {
    docs = Files.createDirectories(dir.resolve("dtd"));
    Files.writeString(docs.resolve("doc.dtd"), "<!ELEMENT document (para*)><!ELEMENT para (#PCDATA)>");
    Files.writeString(docs.resolve("d.psml"), "<!DOCTYPE document SYSTEM 'doc.dtd'><document><para>Hi</para></document>");
    assertTrue(csv("-v").contains("\"para\",\"1\",\"-1(1)\""));
  }

  @Test
  void attributeValuesDefaultToTheDocumentedListOrFollowAw() throws IOException {
    String csv = csv();
    assertTrue(csv.contains("\"fragment\",\"type\",\"intro\",\"1\",\"101(1)\""), csv);
    assertTrue(csv.contains("\"uri\",\"labels\",\"blue\""), csv);
    assertFalse(csv.contains("\"level\",\"portable\""), csv);
    csv = csv("-aw", "level");
    assertTrue(csv.contains("\"document\",\"level\",\"portable\",\"2\",\"101(1),102(1)\""), csv);
    assertFalse(csv.contains("\"type\",\"intro\""), csv);
  }

  @Test
  void reportOptionsGiveOneOutcomeEach() throws IOException {
    Path elements = dir.resolve("e.csv");
    Path schema = dir.resolve("s.sch");
    String log = run("-ro", "ec,sch", "-o", elements + "," + schema, docs.toString());
    assertTrue(log.contains("- " + schema), log);
    String csv = Files.readString(elements);
    assertTrue(csv.startsWith("\"Elements\"\n\"Name\",\"Found\",\"URI Id\"\n"), csv);
    assertTrue(csv.contains("\"para\",\"3\",\"101(2),102(1)\""), csv);
    assertFalse(csv.contains("Attributes"), csv);
    assertTrue(Files.readString(schema).contains("<sch:rule context=\"/document/section/fragment/para\">"));
  }

  @Test
  void xmlReportsGiveTheFullAndTheDocumentVersions() throws IOException {
    Path full = dir.resolve("f.xml");
    Path documents = dir.resolve("d.xml");
    run("-ro", "fx,dx", "-o", full + "," + documents, docs.toString());
    String xml = Files.readString(full);
    assertTrue(xml.contains("<element name=\"para\" found=\"3\" unique-uriids=\"2\">"), xml);
    assertTrue(xml.contains("<xpaths>") && xml.contains("<links>"), xml);
    xml = Files.readString(documents).replaceAll("\\s+", " ");
    assertTrue(xml.contains("<document uriid=\"101\"> <element name=\"document\" occurrence=\"1\"/>"), xml);
    assertTrue(xml.contains("<element name=\"para\" occurrence=\"2\"/>"), xml);
    assertFalse(xml.contains("<xpaths>"), xml);
  }

  @Test
  void onlyReportMakesTheReportFromTheXmlDataOfAnEarlierRun() throws IOException {
    csv();
    Path documents = dir.resolve("d.csv");
    run("-r", "-ro", "dc", "-o", documents.toString(), dir.resolve("usage_report.xml").toString());
    String csv = Files.readString(documents);
    assertTrue(csv.startsWith("\"Documents\""), csv);
    assertTrue(csv.contains("\"101\",\"9\",\"11\",\"20\",\"2\",\"3\",\"45\""), csv);
  }

  @Test
  void aHandlerOfOneVersionStillCountsEachDocument() throws IOException {
    Parameters parameters = new Parameters();
    parameters.addExtraParameters(Constants.XSL_PARAMETER_VERSION, Constants.TEMPLATE_VERSION_XPATH);
    Path out = dir.resolve("x.csv");
    new Processor(new PrintStream(new ByteArrayOutputStream())).process(docs.toFile(), List.of(out.toFile()),
        new String[] {"xc"}, parameters, false);
    String csv = Files.readString(out);
    assertTrue(csv.contains("\"/document/section/fragment/para\",\"3\",\"Y\",\"[null]\",\"101(2),102(1)\""), csv);
  }

  @Test
  void mistakesReachTheUser() {
    String log = run(dir.resolve("missing").toString());
    assertTrue(log.contains("IOException: The input does not exist: " + dir.resolve("missing")), log);
    log = run("-v", "-o", dir.resolve("v.csv").toString(), docs.toString());
    assertTrue(log.contains("IOException: Failed to parse data: Error: ") && log.contains("no grammar found"), log);
    log = run("-ro", "zz", docs.toString());
    assertTrue(log.contains("IOException: Unknown report option: zz"), log);
    log = run("-ro", "zz-urcsv", docs.toString());
    assertTrue(log.contains("IOException: Unknown handler in the report option: zz-urcsv"), log);
    log = run("-ro", "fc,gx-gxx", docs.toString());
    assertTrue(log.contains("IOException: The report options name different handlers: fc,gx-gxx"), log);
    log = run("-o", dir.resolve("a.csv") + "," + dir.resolve("b.csv"), docs.toString());
    assertTrue(log.contains("IOException: The number of outcome file is different of transformation specified."), log);
    log = run("-ro", "gx-gxx", "-o", dir.toString(), docs.toString());
    assertTrue(log.contains("IOException: An error occurred when saving usage report xml file: " + dir), log);
  }

}
