package net.obvavik.xmltools.transformer;

import java.awt.Color;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FontFormatting;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PatternFormatting;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.xml.sax.Attributes;

/**
 * Static helpers shared by the XLSX transformers: cell styles, colours, conditional formatting,
 * sheets and cells. They work on XSSF and streaming (SXSSF) workbooks alike. Indices are POI's
 * 0-based ones.
 */
public final class XLSXTransformerUtil {

  /**
   * RGB 91,155,213 is the hex colour #5B9BD5.
   */
  public static final XSSFColor HEADER2_BACKGROUND_COLOR = new XSSFColor(new Color(91,155,213));

  /**
   * RGB 221,235,247 is the hex colour #DDEBF7.
   */
  public static final XSSFColor VALUES_BACKGROUND_COLOR = new XSSFColor(new Color(221,235,247));

  private XLSXTransformerUtil() {
  }

  /**
   * A bold header style on a solid background, with text wrapped.
   */
  public static XSSFCellStyle createHeaderStyle(Workbook xlsx, XSSFColor background) {
    // Built on the value style, so headers keep its fill and wrapping. Every call adds a style and
    // a font to the workbook; make one per look and share it among cells.
    XSSFCellStyle style = createValueStyle(xlsx, background);
    Font font = xlsx.createFont();
    font.setBold(true);
    style.setFont(font);
    return style;
  }

  /**
   * A value style on a solid background, with text wrapped and the default alignment.
   */
  public static XSSFCellStyle createValueStyle(Workbook xlsx, XSSFColor background) {
    XSSFCellStyle style = createNoStyle(xlsx);
    style.setFillForegroundColor(background);
    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    style.setWrapText(true);
    return style;
  }

  /**
   * The value style with a blue underlined font.
   */
  public static XSSFCellStyle createHyperlinkValueStyle(Workbook xlsx, XSSFColor background) {
    XSSFCellStyle style = createValueStyle(xlsx, background);
    Font font = xlsx.createFont();
    font.setColor(IndexedColors.BLUE.getIndex());
    font.setUnderline(Font.U_SINGLE);
    style.setFont(font);
    return style;
  }

  public static XSSFCellStyle createNoStyle(Workbook xlsx) {
    // XSSF and SXSSF workbooks both make XSSFCellStyle; any other workbook kind fails this cast.
    return (XSSFCellStyle) xlsx.createCellStyle();
  }

  public static XSSFColor indexedColorTo(IndexedColors color) {
    // The default map resolves the index to its RGB value, so the colour holds real RGB.
    return new XSSFColor(color, new DefaultIndexedColorMap());
  }

  /**
   * Reads a colour written as hexadecimal RGB ("#5B9BD5" or "5B9BD5") or as the name of one of
   * POI's IndexedColors in any case ("pale_blue", "pale-blue"). A blank value gives null.
   */
  public static XSSFColor getColor(String color) {
    if (color == null || color.isBlank()) {
      return null;
    }
    String value = color.trim();
    // The whole value must match: six hex digits with an optional '#'. The last six digits are
    // taken, so "#5B9BD5" gives 0x5B9BD5, which is RGB 91,155,213.
    if (value.matches("#?[0-9a-fA-F]{6}")) {
      return new XSSFColor(new Color(Integer.parseInt(value.substring(value.length() - 6), 16)));
    }
    // "pale-blue" becomes PALE_BLUE; an unknown name throws IllegalArgumentException.
    return indexedColorTo(IndexedColors.valueOf(value.toUpperCase().replace('-', '_')));
  }

  /**
   * Reads a comparison operator by the name of its ComparisonOperator constant in any case ("equal",
   * "not-between", "gt") or as a symbol ("=", "!=", "&lt;&gt;", "&gt;", "&lt;", "&gt;=", "&lt;=").
   * A blank value gives NO_COMPARISON: the formula is then a condition of its own.
   */
  public static byte getComparisonOperator(String operator) {
    if (operator == null || operator.isBlank()) {
      return ComparisonOperator.NO_COMPARISON;
    }
    // Symbols pass through unchanged, while names of any case with '-' or '_' map alike:
    // "not-between" and "Not_Between" both give NOT_BETWEEN.
    switch (operator.trim().toUpperCase().replace('-', '_')) {
      case "BETWEEN": return ComparisonOperator.BETWEEN;
      case "NOT_BETWEEN": return ComparisonOperator.NOT_BETWEEN;
      case "EQUAL": case "=": return ComparisonOperator.EQUAL;
      case "NOT_EQUAL": case "!=": case "<>": return ComparisonOperator.NOT_EQUAL;
      case "GT": case ">": return ComparisonOperator.GT;
      case "LT": case "<": return ComparisonOperator.LT;
      case "GE": case ">=": return ComparisonOperator.GE;
      case "LE": case "<=": return ComparisonOperator.LE;
      // Anything else throws, including "==".
      default: throw new IllegalArgumentException("Unknown comparison operator: " + operator);
    }
  }

  /**
   * Gives the cells of the range the font colour when they meet the comparison. With the
   * background colour of the cells, this hides a value equal to the one the formula points at.
   */
  public static void addFontColorConditionalFormatting(Sheet sheet, byte operator, String formula,
      XSSFColor fontColor, String range) {
    addConditionalFormatting(sheet, operator, formula, fontColor, null, range);
  }

  /**
   * Gives the cells of the range ("A2:A10") the font and background colours that are not null
   * when they meet the comparison with the formula, or the formula itself for NO_COMPARISON.
   */
  public static void addConditionalFormatting(Sheet sheet, byte operator, String formula,
      XSSFColor fontColor, XSSFColor backgroundColor, String range) {
    SheetConditionalFormatting formatting = sheet.getSheetConditionalFormatting();
    // With NO_COMPARISON the formula alone decides which cells get the format.
    ConditionalFormattingRule rule = operator == ComparisonOperator.NO_COMPARISON
        ? formatting.createConditionalFormattingRule(formula)
        : formatting.createConditionalFormattingRule(operator, formula);
    // A null colour leaves that part of the cell format unchanged.
    if (fontColor != null) {
      FontFormatting font = rule.createFontFormatting();
      // POI 3.17 replaces the font's first colour and has none to replace on a new rule.
      font.setFontColorIndex(IndexedColors.AUTOMATIC.getIndex());
      font.setFontColor(fontColor);
    }
    if (backgroundColor != null) {
      PatternFormatting fill = rule.createPatternFormatting();
      fill.setFillBackgroundColor(backgroundColor);
      fill.setFillPattern(PatternFormatting.SOLID_FOREGROUND);
    }
    // valueOf reads "A2:A10", or one cell like "B3"; the rule covers only this one range.
    formatting.addConditionalFormatting(new CellRangeAddress[] {CellRangeAddress.valueOf(range)}, rule);
  }

  /**
   * Creates a sheet with the name as given and the tab colour.
   */
  public static Sheet createGenericSheet(Workbook xlsx, String name, XSSFColor tabColor) {
    // POI throws IllegalArgumentException when the workbook already has a sheet of that name.
    Sheet sheet = xlsx.createSheet(name);
    // SXSSFSheet does not extend XSSFSheet, so both are tested; any other sheet kind keeps no tab
    // colour.
    if (sheet instanceof SXSSFSheet) {
      ((SXSSFSheet) sheet).setTabColor(tabColor);
    } else if (sheet instanceof XSSFSheet) {
      ((XSSFSheet) sheet).setTabColor(tabColor);
    }
    return sheet;
  }

  /**
   * Returns the sheet of that name, or creates it when the workbook has none.
   */
  public static Sheet getGenericSheet(Workbook xlsx, String name, XSSFColor tabColor) {
    Sheet sheet = xlsx.getSheet(name);
    // An existing sheet is returned as it is; its tab colour is not changed.
    return sheet != null ? sheet : createGenericSheet(xlsx, name, tabColor);
  }

  /**
   * Creates the sheet and writes one row per attribute from row 1: the name in column 1 and the
   * value in column 2.
   */
  public static void createInfoSheet(Workbook xlsx, String sheetName, Attributes attributes,
      XSSFCellStyle headerStyle, XSSFCellStyle valueStyle, boolean cellExpanded) {
    // Fails when the workbook already has that sheet; updateInfoSheet reuses it instead.
    Sheet sheet = createGenericSheet(xlsx, sheetName, indexedColorTo(IndexedColors.LIGHT_ORANGE));
    writeInfo(sheet, attributes, headerStyle, valueStyle, cellExpanded);
  }

  /**
   * Writes the rows of createInfoSheet into the sheet of that name, such as a template's, keeping
   * the rows it already has.
   */
  public static void updateInfoSheet(Workbook xlsx, String sheetName, Attributes attributes,
      XSSFCellStyle headerStyle, XSSFCellStyle valueStyle, boolean cellExpanded) {
    Sheet sheet = getGenericSheet(xlsx, sheetName, indexedColorTo(IndexedColors.LIGHT_ORANGE));
    writeInfo(sheet, attributes, headerStyle, valueStyle, cellExpanded);
  }

  private static void writeInfo(Sheet sheet, Attributes attributes, XSSFCellStyle headerStyle,
      XSSFCellStyle valueStyle, boolean cellExpanded) {
    // Streaming sheets size only the columns tracked before their rows are written.
    if (cellExpanded && sheet instanceof SXSSFSheet) {
      ((SXSSFSheet) sheet).trackAllColumnsForAutoSizing();
    }
    // Rows start at 1 and columns at 1, so row 0 and column 0 are never touched: three attributes
    // fill rows 1 to 3.
    for (int i = 0; i < attributes.getLength(); i++) {
      // An existing row is reused, keeping its other cells; only columns 1 and 2 are replaced.
      Row row = sheet.getRow(i + 1);
      if (row == null) {
        row = sheet.createRow(i + 1);
      }
      createCell(row, headerStyle, attributes.getQName(i), 1);
      createCell(row, valueStyle, attributes.getValue(i), 2);
    }
    // Sized after the loop so widths cover every row written.
    if (cellExpanded) {
      sheet.autoSizeColumn(1);
      sheet.autoSizeColumn(2);
    }
  }

  /**
   * Writes text in the cell of that column, replacing any cell there. "" gives a text cell and
   * null a blank one.
   */
  public static void createCell(Row row, CellStyle style, String value, int column) {
    Cell cell = newCell(row, style, column);
    // A null value leaves a blank cell that still has the style.
    if (value != null) {
      cell.setCellValue(value);
    }
  }

  public static void createCell(Row row, CellStyle style, Integer value, int column) {
    createNumericCell(row, style, value, column);
  }

  public static void createCell(Row row, CellStyle style, Long value, int column) {
    createNumericCell(row, style, value, column);
  }

  public static void createCell(Row row, CellStyle style, Double value, int column) {
    createNumericCell(row, style, value, column);
  }

  public static void createCell(Row row, CellStyle style, Boolean value, int column) {
    Cell cell = newCell(row, style, column);
    // A null value leaves a blank cell that still has the style.
    if (value != null) {
      cell.setCellValue(value.booleanValue());
    }
  }

  /**
   * Numbers stay numeric cells, so that formulas and pivot tables can add them up.
   */
  private static void createNumericCell(Row row, CellStyle style, Number value, int column) {
    Cell cell = newCell(row, style, column);
    if (value != null) {
      // Cells hold doubles, so a Long beyond 2^53 loses precision: 9007199254740993 is stored as
      // 9007199254740992.
      cell.setCellValue(value.doubleValue());
    }
  }

  /**
   * Writes a formula, given without the leading "=".
   */
  public static void createCellFormula(Row row, CellStyle style, String formula, int column) {
    // Replaces any cell in that column, as createCell does.
    newCell(row, style, column).setCellFormula(formula);
  }

  /**
   * Writes the label with a link to the address. A blank address leaves the label without a link.
   */
  public static void createCellHyperLink(Row row, CellStyle style, HyperlinkType type, String address,
      String label, int column) {
    createCell(row, style, label, column);
    // The label is written first, so it is there whether or not a link follows.
    if (address != null && !address.isBlank()) {
      // The link comes from the row's own workbook, so it fits that workbook kind.
      Hyperlink link = row.getSheet().getWorkbook().getCreationHelper().createHyperlink(type);
      link.setAddress(address);
      // The cell that createCell just made in that column.
      row.getCell(column).setHyperlink(link);
    }
  }

  /**
   * The cell's value as it is shown, or the formula of a formula cell.
   */
  public static String getCellValueAsString(Cell cell) {
    // A null cell gives "". Without an evaluator, a formula cell shows its formula, not its
    // result.
    return new DataFormatter().formatCellValue(cell);
  }

  /**
   * Creates the row at the new index with copies of the source cells 0 to cellLimit - 1: value
   * by type, style and link.
   */
  public static Row cloneRow(Sheet sheet, Row source, int newRowIndex, int cellLimit) {
    Row row = sheet.createRow(newRowIndex);
    CreationHelper helper = sheet.getWorkbook().getCreationHelper();
    // Empty source cells stay empty; columns from cellLimit on are not copied, and a cellLimit of
    // 0 gives an empty row.
    for (int i = 0; i < cellLimit; i++) {
      Cell from = source.getCell(i);
      if (from == null) {
        continue;
      }
      // The style object is shared, not copied, so the source row must belong to the same
      // workbook.
      Cell to = newCell(row, from.getCellStyle(), i);
      // Blank cells fall to default and keep only the style. Formulas are copied as text, so
      // references do not shift: "A1+1" stays "A1+1" on the new row.
      switch (from.getCellTypeEnum()) {
        case STRING: to.setCellValue(from.getStringCellValue()); break;
        case NUMERIC: to.setCellValue(from.getNumericCellValue()); break;
        case BOOLEAN: to.setCellValue(from.getBooleanCellValue()); break;
        case FORMULA: to.setCellFormula(from.getCellFormula()); break;
        case ERROR: to.setCellErrorValue(from.getErrorCellValue()); break;
        default: break;
      }
      Hyperlink link = from.getHyperlink();
      if (link != null) {
        // A new link, since a link belongs to one cell; only its type and address are copied.
        Hyperlink copy = helper.createHyperlink(link.getTypeEnum());
        copy.setAddress(link.getAddress());
        to.setHyperlink(copy);
      }
    }
    return row;
  }

  private static Cell newCell(Row row, CellStyle style, int column) {
    // POI's createCell replaces any cell already in that column.
    Cell cell = row.createCell(column);
    cell.setCellStyle(style);
    return cell;
  }
}
