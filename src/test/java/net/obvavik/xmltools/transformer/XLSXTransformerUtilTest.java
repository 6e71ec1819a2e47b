package net.obvavik.xmltools.transformer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.ConditionType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class XLSXTransformerUtilTest {

  private static final XSSFColor TAB = XLSXTransformerUtil.indexedColorTo(IndexedColors.PALE_BLUE);

  @Test
  void numbersStayNumericForSumAndEmptyTextStillMakesACell() throws Exception {
    try (XSSFWorkbook xlsx = new XSSFWorkbook()) {
      XSSFCellStyle style = XLSXTransformerUtil.createValueStyle(xlsx, XLSXTransformerUtil.VALUES_BACKGROUND_COLOR);
      Row row = xlsx.createSheet("Documents").createRow(0);
      XLSXTransformerUtil.createCell(row, style, Integer.valueOf(2), 0);
      XLSXTransformerUtil.createCell(row, style, Long.valueOf(3), 1);
      XLSXTransformerUtil.createCell(row, style, Double.valueOf(4.5), 2);
      XLSXTransformerUtil.createCellFormula(row, style, "sum(A1:C1)", 3);
      XLSXTransformerUtil.createCell(row, style, "", 4);
      XLSXTransformerUtil.createCell(row, style, (String) null, 5);

      assertEquals(CellType.NUMERIC, row.getCell(1).getCellTypeEnum());
      assertEquals(9.5, xlsx.getCreationHelper().createFormulaEvaluator().evaluate(row.getCell(3)).getNumberValue());
      assertEquals(CellType.STRING, row.getCell(4).getCellTypeEnum());
      assertEquals("", row.getCell(4).getStringCellValue());
      assertEquals(CellType.BLANK, row.getCell(5).getCellTypeEnum());
      assertEquals(style.getIndex(), row.getCell(5).getCellStyle().getIndex());
    }
  }

  @Test
  void cloneRowCopiesOnlyTheCellsBelowTheLimit() throws Exception {
    for (Workbook xlsx : List.of(new XSSFWorkbook(), new SXSSFWorkbook())) {
      try (xlsx) {
        XSSFCellStyle style = XLSXTransformerUtil.createNoStyle(xlsx);
        Sheet sheet = xlsx.createSheet("Activity");
        Row source = sheet.createRow(1);
        XLSXTransformerUtil.createCell(source, style, "title", 0);
        XLSXTransformerUtil.createCell(source, style, Integer.valueOf(7), 1);
        XLSXTransformerUtil.createCellFormula(source, style, "B2*2", 2);
        XLSXTransformerUtil.createCell(source, style, "activity", 3);

        Row clone = XLSXTransformerUtil.cloneRow(sheet, source, 2, 3);

        assertEquals(2, clone.getRowNum());
        assertEquals("title", clone.getCell(0).getStringCellValue());
        assertEquals(7.0, clone.getCell(1).getNumericCellValue());
        assertEquals("B2*2", clone.getCell(2).getCellFormula());
        assertEquals(style.getIndex(), clone.getCell(1).getCellStyle().getIndex());
        assertNull(clone.getCell(3));
      }
    }
  }

  @Test
  void getGenericSheetReusesTheSheetOfThatName() throws Exception {
    try (SXSSFWorkbook xlsx = new SXSSFWorkbook()) {
      Sheet links = XLSXTransformerUtil.createGenericSheet(xlsx, "Links", TAB);
      assertSame(links, XLSXTransformerUtil.getGenericSheet(xlsx, "Links", TAB));
      Sheet linkedBy = XLSXTransformerUtil.getGenericSheet(xlsx, "Linked By", TAB);
      assertEquals(SXSSFSheet.class, linkedBy.getClass());
      assertEquals(2, xlsx.getNumberOfSheets());
    }
  }

  @Test
  void colorsAndOperatorsAreParsed() throws Exception {
    assertArrayEquals(new byte[] {0x5B, (byte) 0x9B, (byte) 0xD5}, XLSXTransformerUtil.getColor("#5B9BD5").getRGB());
    assertEquals(IndexedColors.PALE_BLUE.getIndex(), XLSXTransformerUtil.getColor("pale-blue").getIndexed());
    assertNull(XLSXTransformerUtil.getColor(" "));
    assertEquals(ComparisonOperator.EQUAL, XLSXTransformerUtil.getComparisonOperator("equal"));
    assertEquals(ComparisonOperator.NOT_BETWEEN, XLSXTransformerUtil.getComparisonOperator("Not-Between"));
    assertEquals(ComparisonOperator.GE, XLSXTransformerUtil.getComparisonOperator(">="));
    assertThrows(IllegalArgumentException.class, () -> XLSXTransformerUtil.getComparisonOperator("about"));

    // Without an operator the formula is the condition itself.
    try (XSSFWorkbook xlsx = new XSSFWorkbook()) {
      Sheet sheet = xlsx.createSheet("data");
      XLSXTransformerUtil.addConditionalFormatting(sheet, XLSXTransformerUtil.getComparisonOperator(null),
          "A1>B1", XLSXTransformerUtil.getColor("red"), TAB, "A1:A9");
      XLSXTransformerUtil.addFontColorConditionalFormatting(sheet, ComparisonOperator.EQUAL, "B2",
          XLSXTransformerUtil.VALUES_BACKGROUND_COLOR, "C2:C9");
      SheetConditionalFormatting formatting = sheet.getSheetConditionalFormatting();
      assertEquals(ConditionType.FORMULA, formatting.getConditionalFormattingAt(0).getRule(0).getConditionType());
      assertEquals(ComparisonOperator.EQUAL, formatting.getConditionalFormattingAt(1).getRule(0).getComparisonOperation());
    }
  }
}
