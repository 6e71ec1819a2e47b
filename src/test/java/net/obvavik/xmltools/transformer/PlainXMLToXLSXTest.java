package net.obvavik.xmltools.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.obvavik.xmltools.Command;
import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.Processor;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFConditionalFormattingRule;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transformer-only codes xex, luex, luhex and actex through Command.main, each on a small XML
 * file made in a temp folder, with the workbook read back.
 */
class PlainXMLToXLSXTest {

  @TempDir
  Path dir;

  private static final String XEX = "<library title='Books' owner='Ada'><books>"
      + "<_data-type pages='integer' price='double' available='boolean'/>"
      + "<_formatting start='B2' end='B9' operator='&gt;' formula='300' font-color='red' background-color='#FFFF00'/>"
      + "<book title='Emma' pages='474' price='9.5' available='true'><author name='Austen'/></book>"
      + "<book title='Dune' pages='412' price='12.25' available='false'><author name='Herbert'/><author name='F.'/></book>"
      + "</books><authors><author name='Austen' pages='1775'/></authors></library>";

  /**
   * Runs Command.main with "-ro code -o out input.xml" and reads the outcome back.
   */
  XSSFWorkbook run(String code, String out, String xml) throws IOException {
    Path input = Files.writeString(dir.resolve(code + ".xml"), xml);
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
    try {
      Command.main(new String[] {"-ro", code, "-o", dir.resolve(out).toString(), input.toString()});
    } finally {
      System.setErr(err);
    }
    assertTrue(log.toString(StandardCharsets.UTF_8).contains("- " + dir.resolve(out)), log.toString());
    try (InputStream in = Files.newInputStream(dir.resolve(out))) {
      return new XSSFWorkbook(in);
    }
  }

  /**
   * The cells of each row, as shown, "|"-separated.
   */
  static List<String> rows(Sheet sheet) {
    List<String> rows = new ArrayList<>();
    for (Row row : sheet) {
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < row.getLastCellNum(); i++) {
        text.append(i > 0 ? "|" : "").append(new DataFormatter().formatCellValue(row.getCell(i)));
      }
      rows.add(text.toString());
    }
    return rows;
  }

  @Test
  void xexMakesAnInfoSheetThenASheetPerChildOfTheRoot() throws IOException {
    try (XSSFWorkbook xlsx = run("xex", "out.xlsx", XEX)) {
      assertEquals(List.of("|title|Books", "|owner|Ada"), rows(xlsx.getSheet("library")));
      assertEquals(List.of("title|pages|price|available|author", "Emma|474|9.5|TRUE|[Austen]",
          "Dune|412|12.25|FALSE|[Herbert][F.]"), rows(xlsx.getSheet("books")));
      assertEquals(List.of("name|pages", "Austen|1775"), rows(xlsx.getSheet("authors")));
      assertEquals(3, xlsx.getNumberOfSheets());
    }
  }

  @Test
  void xexDataTypesAndFormattingHoldForTheirSheetOnly() throws IOException {
    try (XSSFWorkbook xlsx = run("xex", "out.xlsx", XEX)) {
      Row emma = xlsx.getSheet("books").getRow(1);
      assertEquals(474.0, emma.getCell(1).getNumericCellValue());
      assertEquals(9.5, emma.getCell(2).getNumericCellValue());
      assertTrue(emma.getCell(3).getBooleanCellValue());
      assertEquals("Emma", emma.getCell(0).getStringCellValue());
      // pages is typed in books only
      assertEquals("1775", xlsx.getSheet("authors").getRow(1).getCell(1).getStringCellValue());

      XSSFSheet books = xlsx.getSheet("books");
      assertEquals(1, books.getSheetConditionalFormatting().getNumConditionalFormattings());
      assertEquals("B2:B9", books.getSheetConditionalFormatting().getConditionalFormattingAt(0).getFormattingRanges()[0]
          .formatAsString());
      XSSFConditionalFormattingRule rule = books.getSheetConditionalFormatting().getConditionalFormattingAt(0).getRule(0);
      assertEquals(ComparisonOperator.GT, rule.getComparisonOperation());
      assertEquals("300", rule.getFormula1());
      assertEquals("FFFF0000", rule.getFontFormatting().getFontColor().getARGBHex());
      assertEquals("FFFFFF00", rule.getPatternFormatting().getFillBackgroundColorColor().getARGBHex());
      assertEquals(0, xlsx.getSheet("authors").getSheetConditionalFormatting().getNumConditionalFormattings());
    }
  }

  @Test
  void xexHighLevelSeparatedPutsDeeperValuesOnTheirOwnElementsRow() throws IOException {
    Path input = Files.writeString(dir.resolve("sep.xml"), "<lib><books><book title='A'><author name='x'/></book>"
        + "<book title='B'/><book title='C'><author name='y'/></book></books></lib>");
    Parameters parameters = new Parameters();
    parameters.addExtraParameters("high-level-separated", "true");
    new Processor(new PrintStream(new ByteArrayOutputStream())).process(input.toFile(),
        new ArrayList<>(List.of(dir.resolve("out.xlsx").toFile())), new String[] {"xex"}, parameters, false);
    try (InputStream in = Files.newInputStream(dir.resolve("out.xlsx")); XSSFWorkbook xlsx = new XSSFWorkbook(in)) {
      assertEquals(List.of("title|author: name", "A|x", "B", "C|y"), rows(xlsx.getSheet("books")));
    }
  }

  @Test
  void luexPutsTheFieldsOfEachResultUnderTheFirstResultsHeaders() throws IOException {
    try (XSSFWorkbook xlsx = run("luex", "out.xlsx", "<results>"
        + "<result><score>0.9</score><field name='title'>Emma</field><field name='author'>Austen</field></result>"
        + "<result><field name='author'>Gaiman</field><score>0.5</score><field name='isbn'>1</field>"
        + "<field name='title'>Good Omens</field></result></results>")) {
      assertEquals("results", xlsx.getSheetName(0));
      assertEquals(List.of("score|title|author", "0.9|Emma|Austen", "0.5|Good Omens|Gaiman"), rows(xlsx.getSheetAt(0)));
    }
  }

  @Test
  void luexJoinsRepeatedFieldsWithASemicolonAndKeepsSplitTextWhole() throws IOException {
    try (XSSFWorkbook xlsx = run("luex", "out.xlsx", "<results>"
        + "<result><field name='author'>Pratchett</field><field name='author'>Gaiman</field>"
        + "<field name='title'>Good Omens &amp; more</field></result>"
        + "<result><field name='title'>Emma</field><field name='author'>Austen</field><field name='author'>X</field></result>"
        + "</results>")) {
      assertEquals(List.of("author|title", "Pratchett;Gaiman|Good Omens & more", "Austen;X|Emma"),
          rows(xlsx.getSheetAt(0)));
    }
  }

  @Test
  void luhexPutsTheCellsOfEachRowByPosition() throws IOException {
    try (XSSFWorkbook xlsx = run("luhex", "out.xlsx", "<books>"
        + "<book><score>0.9</score><field name='title'>Emma</field><field name='year'>1815</field></book>"
        + "<book><score>0.5</score><cell>Dune &amp; sons</cell><cell>1965</cell></book></books>")) {
      assertEquals("books", xlsx.getSheetName(0));
      assertEquals(List.of("score|title|year", "0.9|Emma|1815", "0.5|Dune & sons|1965"), rows(xlsx.getSheetAt(0)));
    }
  }

  @Test
  void actexFillsTheTemplateWithARowPerActivityLink() throws IOException {
    try (XSSFWorkbook xlsx = run("actex", "activity.xlsm", "<activity name='group' group='planning'>"
        + "<uri id='506' displaytitle='Plan' path='/web/planning/PSML/plan.psml' datecreated='2026-01-02T10:00:00'>"
        + "<activity name='edit'>"
        + "<xlink id='7' date='2026-01-03T09:00:00' modifieddate='2026-01-03T09:00:00' member='42' contenttitle='Intro'/>"
        + "<xlink id='8' date='2026-01-05T09:00:00' modifieddate='2026-01-06T12:00:00' member='43' contenttitle='Scope'/>"
        + "</activity><activity name='xref'>"
        + "<xlink id='9' date='2026-01-07T09:00:00' modifieddate='2026-01-07T09:00:00' member='50' contenttitle='Links'/>"
        + "</activity></uri>"
        + "<uri id='507' displaytitle='Notes' path='/web/planning/PSML/notes.psml' datecreated='2026-01-08T08:30:00'/>"
        + "<memberships><member id='43' firstname='Alan' surname='Turing'/><member id='42' firstname='Ada' surname='Lovelace'/>"
        + "</memberships></activity>")) {
      assertTrue(xlsx.getPackagePart().getContentType().contains("macroEnabled"));
      XSSFSheet activity = xlsx.getSheet("Activity");
      List<String> rows = rows(activity);
      assertEquals(5, rows.size());
      assertEquals(14, activity.getRow(0).getLastCellNum());
      assertEquals("Title", activity.getRow(0).getCell(0).getStringCellValue());
      assertEquals("Plan|||/web/planning/PSML/|2026-01-02|10:00:00|edit|2026-01-05|09:00:00|2026-01-06|12:00:00|"
          + "VLOOKUP(43,member!A:B,2,FALSE)||Scope", rows.get(2));
      assertTrue(rows.get(3).startsWith("Plan|||/web/planning/PSML/|2026-01-02|10:00:00|reference|2026-01-07"), rows.get(3));
      assertEquals("Notes|||/web/planning/PSML/|2026-01-08|08:30:00||||||||", rows.get(4));
      // each id its own name from the unsorted member sheet, and #N/A for 50, who is no member
      FormulaEvaluator evaluator = xlsx.getCreationHelper().createFormulaEvaluator();
      assertEquals("Ada Lovelace", evaluator.evaluate(activity.getRow(1).getCell(11)).getStringValue());
      assertEquals("Alan Turing", evaluator.evaluate(activity.getRow(2).getCell(11)).getStringValue());
      assertEquals(CellType.ERROR, evaluator.evaluate(activity.getRow(3).getCell(11)).getCellTypeEnum());
      assertEquals(List.of("|name|group", "|group|planning"), rows(xlsx.getSheet("Info")));
      assertEquals(List.of("ID|Name", "43|Alan Turing", "42|Ada Lovelace"), rows(xlsx.getSheet("member")));
      // the modified date and time are hidden where they equal the link's date and time
      assertEquals(2, activity.getSheetConditionalFormatting().getNumConditionalFormattings());
      assertEquals("J2:J5", activity.getSheetConditionalFormatting().getConditionalFormattingAt(0).getFormattingRanges()[0]
          .formatAsString());
    }
  }

}
