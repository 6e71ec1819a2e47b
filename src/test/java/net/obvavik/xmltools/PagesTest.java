package net.obvavik.xmltools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sunburst and sankey pages through Command.main, and a user's stylesheet through Processor.
 */
class PagesTest {

  @TempDir
  Path dir;

  /**
   * Runs Command.main with -ro code on the input and returns the page.
   */
  String page(String code, Path input) throws IOException {
    Path out = dir.resolve(code + ".html");
    String log = CommandTest.run("-ro", code, "-o", out.toString(), input.toString());
    assertTrue(log.contains("- " + out.toAbsolutePath()), log);
    return Files.readString(out);
  }

  static void assertHas(String page, String regex) {
    assertTrue(Pattern.compile(regex).matcher(page).find(), regex + " in " + page);
  }

  Path documents() throws IOException {
    Path docs = Files.createDirectories(dir.resolve("docs"));
    Files.writeString(docs.resolve("a.psml"), "<document id='101'><documentinfo><uri id='101'>"
        + "<displaytitle>Alpha</displaytitle></uri></documentinfo><section id='s'><fragment id='1'>"
        + "<para><xref uriid='102'>B</xref> <xref uriid='102'>B</xref></para><para/></fragment></section></document>");
    Files.writeString(docs.resolve("b.psml"), "<document id='102'><documentinfo><uri id='102' title='Beta'/>"
        + "</documentinfo><section id='s'><fragment id='1'><para><xref uriid='101'>A</xref></para></fragment></section></document>");
    return docs;
  }

  @Test
  void xpathSunburstNestsTheXpathsWithTheirCounts() throws IOException {
    String page = page("ur-urxpsb", documents());
    assertHas(page, "data-name=\"/document\" data-value=\"2\">\\s*<ul>");
    assertHas(page, "data-name=\"para\" data-value=\"3\">\\s*<ul>\\s*<li data-name=\"xref\" data-value=\"3\">");
    assertHas(page, "<svg id=\"chart\"");
  }

  @Test
  void linkSankeyAddsUpTheLinksOfEachPair() throws IOException {
    String page = page("ur-urlksk", documents());
    assertHas(page, "data-id=\"101\" data-name=\"Alpha\"");
    assertHas(page, "data-source=\"101\" data-target=\"102\" data-value=\"2\"");
    assertHas(page, "data-source=\"102\" data-target=\"101\" data-value=\"1\"");
  }

  @Test
  void sunburstDrawsAUsersTree() throws IOException {
    Path tree = Files.writeString(dir.resolve("budget.xml"), "<tree title='Budget'><node name='Staff'>"
        + "<node name='Salaries' value='50'/><node name='Training' value='5'/></node><node name='Rent' value='20'/></tree>");
    String page = page("sb", tree);
    assertHas(page, "<h1>Budget sunburst</h1>");
    assertHas(page, "data-name=\"Staff\" data-value=\"\">\\s*<ul>\\s*<li data-name=\"Salaries\" data-value=\"50\">");
    assertHas(page, "data-name=\"Rent\" data-value=\"20\"");
  }

  @Test
  void sankeyDrawsAUsersFlows() throws IOException {
    Path flows = Files.writeString(dir.resolve("energy.xml"), "<flows title='Energy'><node id='P' name='Power station'/>"
        + "<flow source='Coal' target='P' value='40'/><flow source='P' target='Homes' value='30'/></flows>");
    String page = page("sk", flows);
    assertHas(page, "<h1>Energy sankey</h1>");
    assertHas(page, "data-id=\"P\" data-name=\"Power station\"");
    assertHas(page, "data-source=\"Coal\" data-target=\"P\" data-value=\"40\"");
  }

  @Test
  void userStylesheetsRunInOrderWithTheVersion() throws IOException {
    Path input = Files.writeString(dir.resolve("in.xml"), "<list><item value='2'/><item value='3'/></list>");
    File sum = Files.writeString(dir.resolve("sum.xsl"), "<xsl:stylesheet version='1.0' "
        + "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'>"
        + "<sum><xsl:value-of select='sum(//@value)'/></sum></xsl:template></xsl:stylesheet>").toFile();
    File wrap = Files.writeString(dir.resolve("wrap.xsl"), "<xsl:stylesheet version='1.0' "
        + "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:param name='version'/><xsl:template match='/'>"
        + "<result version='{$version}'><xsl:copy-of select='*'/></result></xsl:template></xsl:stylesheet>").toFile();
    Parameters parameters = new Parameters();
    parameters.setExtraXSLTTemplates(List.of(sum, wrap));
    parameters.addExtraParameters("version", "full");
    File out = dir.resolve("out.xml").toFile();
    List<File> files = new Processor(System.err).process(input.toFile(), new ArrayList<>(List.of(out)),
                                                          new String[] { "x" }, parameters, Boolean.FALSE);
    assertEquals(List.of(out, input.toFile()), files);
    assertHas(Files.readString(out.toPath()), "<result version=\"full\"><sum>5</sum></result>$");
  }

}
