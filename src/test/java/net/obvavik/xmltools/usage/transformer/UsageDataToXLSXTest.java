package net.obvavik.xmltools.usage.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.obvavik.xmltools.Command;
import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.Processor;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFPivotCacheDefinition;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ur-urex and ur-urlkex jobs through Command.main, on PSML documents with links and images.
 */
class UsageDataToXLSXTest {

  @TempDir
  Path dir;

  @BeforeEach
  void makeDocuments() throws IOException {
    Files.createDirectories(dir.resolve("docs"));
    Files.writeString(dir.resolve("docs/a.psml"), "<document id='101'><documentinfo><uri id='101' docid='a'>"
        + "<displaytitle>A</displaytitle></uri></documentinfo><section id='content'><fragment id='1'>"
        + "<para><xref uriid='102' href='b.psml' title='B' reversetitle='back to A' id='x1'>B</xref></para>"
        + "<block label='warning'><xref uriid='102' href='b.psml' id='x2'>B</xref></block>"
        + "<image src='images/logo.png' alt='Logo HR png'/></fragment></section></document>");
    Files.writeString(dir.resolve("docs/b.psml"), "<document id='102'><documentinfo><uri id='102' docid='b'/>"
        + "</documentinfo><section id='content'><fragment id='1'><image src='photo.jpg' alt='Photo LR jpg'/>"
        + "<reversexref uriid='101' href='a.psml' forwardtitle='to B' id='r1'>A</reversexref></fragment>"
        + "</section></document>");
  }

  XSSFWorkbook run(String option) throws Exception {
    File out = dir.resolve(option + ".xlsx").toFile();
    Command.main(new String[] {"-ro", option, "-o", out.toString(), "-log", dir.resolve("log.txt").toString(),
        dir.resolve("docs").toString()});
    assertTrue(Files.readString(dir.resolve("log.txt")).contains("- " + out.getAbsolutePath()));
    return new XSSFWorkbook(out);
  }

  static List<String> sheets(XSSFWorkbook xlsx) {
    List<String> names = new ArrayList<>();
    xlsx.forEach(sheet -> names.add(sheet.getSheetName()));
    return names;
  }

  static String cell(Sheet sheet, int row, int column) {
    return new DataFormatter().formatCellValue(sheet.getRow(row).getCell(column));
  }

  /**
   * The cells, blank ones as "", of the first row that holds the value in the column.
   */
  static List<String> row(Sheet sheet, int column, String value) {
    for (Row row : sheet) {
      if (value.equals(cell(sheet, row.getRowNum(), column))) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < row.getLastCellNum(); i++) {
          cells.add(new DataFormatter().formatCellValue(row.getCell(i)));
        }
        return cells;
      }
    }
    throw new AssertionError("no " + value + " in " + sheet.getSheetName());
  }

  @Test
  void usageWorkbookHoldsEverySheetAndTheCounts() throws Exception {
    try (XSSFWorkbook xlsx = run("ur-urex")) {
      assertEquals(List.of("Report Info", "Elements", "Attributes", "Parents-Children", "Xpaths", "Labels",
          "Attributes Value", "Images", "Links", "Linked By", "Documents"), sheets(xlsx));
      Sheet info = xlsx.getSheet("Report Info");
      assertEquals("Files Parsed", cell(info, 2, 1));
      assertEquals(2, info.getRow(2).getCell(2).getNumericCellValue());
      assertEquals("READ ME FIRST", cell(info, 7, 1));
      assertEquals(List.of("Character-style", "xref", "2", "101(2)"), row(xlsx.getSheet("Elements"), 1, "xref"));
      Sheet images = xlsx.getSheet("Images");
      assertEquals(3, images.getPhysicalNumberOfRows());
      assertEquals("HR", xlsx.getCreationHelper().createFormulaEvaluator()
          .evaluate(images.getRow(1).getCell(2)).getStringValue());
      Sheet links = xlsx.getSheet("Links");
      assertEquals(6, links.getPhysicalNumberOfRows());
      assertEquals("Inline Label", cell(links, 0, 26));
      // the forward and reverse titles, and the labels under their headers (Z, AA): x1 is in open
      // text, x2 in the block
      List<String> x1 = row(links, 17, "x1");
      assertEquals(List.of("101", "a", "A", "", "102", "b", "B", "", "", "back to A", " ", "xref"), x1.subList(0, 12));
      assertEquals(List.of("OpenText", "OpenText"), x1.subList(25, 27));
      assertEquals(List.of("warning", "OpenText"), row(links, 17, "x2").subList(25, 27));
      assertEquals(List.of(" ", "to B", "reversexref"), row(links, 17, "r1").subList(9, 12));
      Sheet documents = xlsx.getSheet("Documents");
      assertEquals(List.of("101", "11", "16", "27", "1", "1", "sum(B2:F2)"), row(documents, 0, "101"));
    }
  }

  @Test
  void linksWorkbookHoldsTheLinksBothWays() throws Exception {
    try (XSSFWorkbook xlsx = run("ur-urlkex")) {
      assertEquals(List.of("Report Info", "Links", "Linked By"), sheets(xlsx));
      assertEquals(6, xlsx.getSheet("Links").getPhysicalNumberOfRows());
      Sheet linkedBy = xlsx.getSheet("Linked By");
      assertEquals(4, linkedBy.getPhysicalNumberOfRows());
      // 101 is linked by 102's reversexref, 102 by 101's two xrefs
      assertEquals(List.of("101", "a", "A", "102", "b", "", "", "", " ", "to B", "reversexref"),
          row(linkedBy, 15, "r1").subList(0, 11));
      assertEquals(List.of("102", "b", "", "101", "a", "", "B", "", "back to A", " ", "xref"),
          row(linkedBy, 15, "x1").subList(0, 11));
    }
  }

  @Test
  void pivotsAndImagesKeepTheirLastRows() throws Exception {
    // photo.jpg in a third document too: a row for each document
    Files.writeString(dir.resolve("docs/c.psml"), "<document id='103'><image src='photo.jpg' alt='Photo LR jpg'/></document>");
    Parameters parameters = new Parameters();
    parameters.addExtraParameters("pivot-table", "true");
    File out = dir.resolve("pivot.xlsx").toFile();
    new Processor(new PrintStream(OutputStream.nullOutputStream())).process(dir.resolve("docs").toFile(), List.of(out),
        new String[] {"ur-urex"}, parameters, false);
    try (XSSFWorkbook xlsx = new XSSFWorkbook(out)) {
      Sheet images = xlsx.getSheet("Images");
      assertEquals(List.of("101", "102", "103"), List.of(cell(images, 1, 10), cell(images, 2, 10), cell(images, 3, 10)));
      XSSFPivotCacheDefinition elements = (XSSFPivotCacheDefinition) xlsx.getSheet("Pivot").getPivotTables().get(0)
          .getRelations().get(0);
      assertEquals("A1:E" + (xlsx.getSheet("Elements").getLastRowNum() + 1),
          elements.getCTPivotCacheDefinition().getCacheSource().getWorksheetSource().getRef());
    }
  }

}
