/*
 * Turns a usage report model into an Excel workbook with Apache POI, writing one sheet per kind of
 * occurrence data. transform builds the workbook and first creates the five shared cell styles,
 * because every sheet writer reads them from fields. It then writes the Report Info sheet and
 * calls the sheet writers chosen by the version parameter. When pivot tables are on, it also adds
 * pivot tables for the occurrence sheets onto one Pivot sheet. setParameter must run before
 * transform, since it sets the layout flags, group path and URL, row window and version that those
 * writers read. Each row writer takes and returns a running row index, so helpers can append rows
 * to one sheet in turn.
 */
package net.obvavik.xmltools.usage.transformer;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;

import net.obvavik.xmltools.Constants;
import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.exception.XMLToolsException;
import net.obvavik.xmltools.model.Document;
import net.obvavik.xmltools.model.Link;
import net.obvavik.xmltools.transformer.DataTransformer;
import net.obvavik.xmltools.transformer.XLSXTransformerUtil;
import net.obvavik.xmltools.usage.model.CompositeOccurrenceItem;
import net.obvavik.xmltools.usage.model.DocumentOccurrence;
import net.obvavik.xmltools.usage.model.OccurrenceItem;
import net.obvavik.xmltools.usage.model.OccurrenceTable;
import net.obvavik.xmltools.usage.model.UsageReportDataModel;
import net.obvavik.xmltools.usage.util.ClassificationComparator;
import net.obvavik.xmltools.util.StringUtils;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.DataConsolidateFunction;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

/**
 * Holds the run settings and the styles of the current workbook in fields, so an instance keeps
 * state between setParameter and transform; transform replaces all five styles at its start.
 */
public class UsageDataToXLSXTransformer implements DataTransformer<UsageReportDataModel> {

  /**
   * Sheet names, also reused as column titles on the Documents sheet and inside pivot titles.
   */
  private static final String TAG_ELEMENTS = "Elements";
  
  private static final String TAG_ATTRIBUTES = "Attributes";
  
  private static final String TAG_ATTRIBUTES_VALUE = "Attributes Value";
  
  private static final String TAG_PARENTS_CHILDREN = "Parents-Children";
  
  private static final String TAG_IMAGES = "Images";
  
  private static final String TAG_XPATHS = "Xpaths";
  
  private static final String TAG_LABELS = "Labels";
  
  /**
   * Column header and Report Info label text, written into cells exactly as spelled here.
   */
  private static final String LABEL_FILES_PARSED = "Files Parsed";
  
  private static final String LABEL_ELEMENT = "Element";
  
  private static final String LABEL_ELEMENTS_FOUND = "Elements Found";
  
  private static final String LABEL_NAME = "Name";
  
  private static final String LABEL_URI_ID = "URI Id";
  
  private static final String LABEL_URI_ID_OCURRENCE = "URI (Ocurrence)";
  
  private static final String LABEL_FOUND = "Found";
  
  private static final String LABEL_HAS_CONTENT = "Has Content";
  
  private static final String LABEL_NESTING = "Nesting";
  
  private static final String LABEL_SRC = "SRC";
  
  private static final String LABEL_TYPE = "Type";
  
  private static final String LABEL_TITLE = "Title";
  
  private static final String LABEL_VALUE = "Value";
  
  /**
   * RGB fills for the two header shades and the three value backgrounds; the green and orange ones
   * are also passed as colours to the conditional formats on the link sheets.
   */
  private static final XSSFColor HEADER1_BACKGROUND_COLOR = new XSSFColor(new Color(47,117,181));
  
  private static final XSSFColor HEADER2_BACKGROUND_COLOR = new XSSFColor(new Color(91,155,213));
  
  private static final XSSFColor VALUES_BACKGROUND_COLOR = new XSSFColor(new Color(221,235,247));
  
  private static final XSSFColor VALUES_GREEN_BACKGROUND_COLOR = new XSSFColor(new Color(226,239,218));
  
  private static final XSSFColor VALUES_ORANGE_BACKGROUND_COLOR = new XSSFColor(new Color(252,228,214));
  
  /**
   * Style for header1 cell.
   */
  XSSFCellStyle header1Style;
  
  /**
   * Style for header2 cell.
   */
  XSSFCellStyle header2Style;
  
  /**
   * Style for value cell.
   */
  XSSFCellStyle valueStyle;
  
  /**
   * Style for value cell with green background.
   */
  XSSFCellStyle valueGreenStyle;
  
  /**
   * Style for value cell with orange background.
   */
  XSSFCellStyle valueOrangeStyle;

  /**
   * Writer for logging/status output.
   */
  private PrintStream log;

  /**
   * Separate URI ids into distinct rows and columns
   */
  private boolean uriIdSeparate;
  
  /**
   * Set from the cell-expanded parameter; when true, columns are auto-sized and streaming sheets
   * track column widths so that sizing can work.
   */
  private boolean cellExpanded;
  
  /**
   *  Create pivot table
   */
  private boolean pivotTable;
  
  /**
   * Site relative group URI path.
   */
  private String groupURIPath = "";
  
  /**
   * Group URL to build the link to the document in the cms
   */
  private String groupURL;
  
  /**
   * Number of rows a streaming SXSSFWorkbook keeps in memory before older rows go to temporary
   * storage; comes from row-access-window, or Constants.XLSX_VALUE_ROW_ACCESS_WINDOW when that
   * parameter is blank.
   */
  private int rowAccessWindowSize;
  
  /**
   * When true and pivot tables are off, the existing outcome file is loaded as the starting
   * workbook and later overwritten with the result.
   */
  private boolean isResultTemplate;
  
  /**
   * Header cell count reached just after the Block Label title in createHeaderForLinkedWith, which
   * is 26.
   */
  private int blockLabelPosition;
  
  /**
   * Header cell count reached just after the Inline Label title, which is 27.
   */
  private int inlineLabelPosition;
  
  /**
   * Becomes true when processLinkAndLinked has to create the Linked By sheet itself;
   * createHeaderForLinkedBy writes its titles only in that case.
   */
  private boolean linkedBySheetCreated = false;
  
  /**
   * Selects which sheets transform writes: full (also chosen when the parameter is blank),
   * element, attribute, parent-children, xpath, label, attribute-value, image, link or document.
   */
  private String reportVersion;
  
  /**
   * Falls back to System.err when no log was set. A version other than the listed ones writes only
   * Report Info, plus an empty Pivot sheet when pivots are on. The output stream is opened only
   * after every sheet is built, so a failure while building leaves the outcome file as it was.
   */
  @Override
  public void transform(UsageReportDataModel report, File outcome)
      throws XMLStreamException, IOException, XMLToolsException {

    if (this.log == null) this.log = System.err;
    this.log.println("Started the Data to XMl transformation.");
    FileOutputStream fos = null;
    Workbook xlsx = null;
    try{
    	
    	// creates the workbook
    	xlsx = createWorkbook(outcome);
    	
    	// create generic styles
		this.header1Style = createHeader1Style(xlsx);
		// The styles must exist before createSheetInfo and the sheet writers, which read them
		// through the fields; POI styles belong to the workbook they were made in, so they are
		// rebuilt for each workbook.
		this.header2Style = createHeader2Style(xlsx);
		this.valueStyle = createValueStyle(xlsx);
		this.valueGreenStyle = createValueGreenStyle(xlsx);
		this.valueOrangeStyle = createValueOrangeStyle(xlsx);
		
		// Creates report info tab
		createSheetInfo(xlsx, report);
		
		// The Pivot sheet is created before the data sheets. Its row 0 is created up front because
		// processPivotSheet writes every title into it through getRow(0).
		Sheet pivotSheet = null;
		// Next free column on the Pivot sheet. Each pivot takes a two-column merged title plus a
		// gap column, so the index advances by 3: 0, 3, 6 and so on.
		int pivotCellIndex = 0;
		if(isPivotTable()){
			pivotSheet = XLSXTransformerUtil.createGenericSheet(xlsx, "Pivot", XLSXTransformerUtil.indexedColorTo(IndexedColors.YELLOW));
			pivotSheet.createRow(0);
		}
		
		// process the report data: creates a tab for each element and its content
		boolean isFullVersion = "full".equals(reportVersion) || StringUtils.isBlank(reportVersion);
		// A version matches exactly one group of sheets, while full or blank matches all of them.
		boolean isElementVersion = "element".equals(reportVersion);
		OccurrenceTable table = null;
		Sheet source = null;
		// creates the elements tab
		if(isFullVersion || isElementVersion){
			table = report.getElements();
			// Pivots force the separated layout, so the Elements header is Classification, Name,
			// Found, URI Id, URI (Ocurrence). Row labels 0, 1 and 3 pick Classification, Name and
			// URI Id, and the summed last column is URI (Ocurrence).
			source = processSheetGeneric(xlsx, table, TAG_ELEMENTS,true);
			processPivotSheet(xlsx, pivotSheet, 
					TAG_ELEMENTS + "(Class/Element/URI)", pivotCellIndex, source, 0, 1, 3);
			pivotCellIndex = 3 + pivotCellIndex;
		}

		boolean isAttributeVersion = "attribute".equals(reportVersion);
		if(isFullVersion || isAttributeVersion){
			table = report.getAttributes();
			// Attributes has no classification column, so its header is Name, Found, URI Id, URI
			// (Ocurrence). Label indexes 2 and 0 give URI Id then Name, and the second pivot on
			// the same source uses 0 and 2 for the reverse nesting.
			source = processSheetGeneric(xlsx, table, TAG_ATTRIBUTES,false);
			processPivotSheet(xlsx, pivotSheet, 
					TAG_ATTRIBUTES + " (URI/NAME)", pivotCellIndex, source, 2, 0);
			pivotCellIndex = 3 + pivotCellIndex;
			processPivotSheet(xlsx, pivotSheet, 
					TAG_ELEMENTS + "/" + TAG_ATTRIBUTES + " (NAME/URI)", pivotCellIndex, source, 0, 2);
			pivotCellIndex = 3 + pivotCellIndex;
		}
		
		boolean isParentChildrenVersion = "parent-children".equals(reportVersion);
		if(isFullVersion || isParentChildrenVersion){
			table = report.getChildren();
			// Same column layout as Attributes, so indexes 2 and 0 again nest URI Id over Name.
			source = processSheetGeneric(xlsx, table, TAG_PARENTS_CHILDREN,false);
			processPivotSheet(xlsx, pivotSheet, 
					"Parent/Children (URI/Parent-Child)", pivotCellIndex, source, 2, 0);
			pivotCellIndex = 3 + pivotCellIndex;
		}
		
		boolean isXPATHVersion = "xpath".equals(reportVersion);
		if(isFullVersion || isXPATHVersion){
			table = report.getXpaths();
			// The list decides which xpaths get Y in the Has Content column; the extra map adds an
			// Extra column, which is absent when the map is null. The pivot label indexes count
			// header columns, so they depend on which of these columns exist.
			List<String> withContent = report.getXpathsWithContent();
			source = processSheetGeneric(xlsx, table, TAG_XPATHS,true, withContent, report.getXpathsExtra());
			processPivotSheet(xlsx, pivotSheet, 
					"XPATH (URI/XPATH)", pivotCellIndex, source, 4, 0, 1);
			pivotCellIndex = 3 + pivotCellIndex;
		}
		
		boolean isLabelVersion = "label".equals(reportVersion);
		if(isFullVersion || isLabelVersion){
			// The Labels header is Type, Name, Nesting, Found, URI Id, URI (Ocurrence), so label
			// indexes 0, 1 and 4 pick Type, Name and URI Id.
			source = processSheetLabels(xlsx, report);
			processPivotSheet(xlsx, pivotSheet, 
					TAG_LABELS + " (NAME/URI)", pivotCellIndex, source, 0, 1, 4);
			pivotCellIndex = 3 + pivotCellIndex;
		}
		
		boolean isAttributeValueVersion = "attribute-value".equals(reportVersion);
		if(isFullVersion || isAttributeValueVersion){
			// No pivot is made from the attribute values sheet, so pivotCellIndex is not advanced
			// here.
			processSheetAttributesValue(xlsx, report);
		}
		
		boolean isImageVersion = "image".equals(reportVersion);
		if(isFullVersion || isImageVersion){
			// Image column positions come from the attribute names of the first leaf written, and
			// the label indexes below count from that layout; pivotCellIndex is not advanced
			// because this is the last pivot.
			source = processSheetImage(xlsx, report);
			processPivotSheet(xlsx, pivotSheet, 
					TAG_IMAGES + " (Res/Type/PS Height/I Height/PS Width/I Width/Path/Name)", pivotCellIndex, source, 2, 3, 4, 6, 5, 7, 8, 9);
		}
		
		boolean isLinkVersion = "link".equals(reportVersion);
		if(isFullVersion || isLinkVersion){
			// Writes the Links and Linked By sheets; no pivot is built from them.
			processLinkAndLinked(xlsx, report);
		}
		
		boolean isDocumentVersion = "document".equals(reportVersion);
		if(isFullVersion || isDocumentVersion){
			processSheetDocument(xlsx, report);
		}
		
    	// In template mode this overwrites the same file that createWorkbook read as its template.
    	fos = new FileOutputStream(outcome);
        xlsx.write(fos);
    } finally {
    	// Closes the output stream first, then disposes a streaming workbook, which deletes its
    	// temporary files, then closes the workbook; each step runs even when building failed.
    	if(fos != null) fos.close();
    	if(xlsx != null){
    		if(xlsx instanceof SXSSFWorkbook){
    			((SXSSFWorkbook)xlsx).dispose();
    		}
    		xlsx.close();
    	}
    }
  }

  /**
   * Variant without the Has Content and Extra columns, used for Elements, Attributes and
   * Parents-Children.
   */
  protected Sheet processSheetGeneric(Workbook xlsx, OccurrenceTable table, String sheetName, boolean showClassification) throws XMLStreamException {
	  return processSheetGeneric(xlsx, table, sheetName, showClassification, null, null);
  }
  
  /**
   * Writes a header row, then one or more rows per item, and returns the sheet so it can serve as
   * a pivot source. The columns appear in a fixed order: Classification (with showClassification),
   * Name, Found, Has Content (non-null withContent), Extra (non-null extraValue), URI Id, and URI
   * (Ocurrence) in the separated layout. The row writers must add cells in the same order and
   * under the same conditions, or values fall under the wrong titles.
   */
  protected Sheet processSheetGeneric(Workbook xlsx, OccurrenceTable table, String sheetName, boolean showClassification, List<String> withContent, Map<String, String> extraValue) throws XMLStreamException {
	  Map<String, OccurrenceItem> elements = null;
	  Sheet sheet = XLSXTransformerUtil.createGenericSheet(xlsx, sheetName, XLSXTransformerUtil.indexedColorTo(IndexedColors.PALE_BLUE));
	  trackAllColumnsForAutoSizing(sheet);
	  
	  int rowCount = 0;
	  Row rowTitles = sheet.createRow(rowCount++);
	  int cellCount = 0;
	  // Classification also switches the row order from plain key order to the
	  // ClassificationComparator order.
	  if(showClassification){
		  elements = sortByClassification(table);
		  XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), "Classification", cellCount++);
	  }else{
		  elements = sortByKey(table);
	  }
	  // Table Header
	  XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), LABEL_NAME, cellCount++);
	  XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), LABEL_FOUND, cellCount++);
	  if(withContent != null){
		  XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), LABEL_HAS_CONTENT, cellCount++);
	  }
	  if(extraValue != null){
		  XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), "Extra", cellCount++);
	  }
	  XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), LABEL_URI_ID, cellCount++);
	  if(isUriIdSeparate()){
		  XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), LABEL_URI_ID_OCURRENCE, cellCount++);
	  }
	  
	  // rowCount carries the next free row across items; each row writer returns the index after
	  // the last row it wrote.
	  for(Entry<String,OccurrenceItem> element: elements.entrySet()){
		  if(isUriIdSeparate()){
			  rowCount = processSheetGenericRowURIIdsSeparate(sheet, getValueStyle(), element.getValue(), showClassification, withContent, extraValue, rowCount);
		  }else{
			  rowCount = processSheetGenericRowURIIdsTogether(sheet, getValueStyle(), element.getValue(), showClassification, withContent, extraValue, rowCount);
		  }
	  }
	  // cellCount here equals the number of header columns, which is also the width of every data
	  // row.
	  autoSizeSheetColumns(sheet, cellCount);
	  return sheet;
  }

/**
 * Writes one row per item. The URI Id cell holds every document as id(occurrence), joined by
 * commas, e.g. 12(3),15(1). An item with no documents gets an empty string there.
 */
protected int processSheetGenericRowURIIdsTogether(Sheet sheet, XSSFCellStyle valueStyle, 
      OccurrenceItem item, boolean showClassification, List<String> withContent, Map<String, String> extraValue, int rowCount) throws XMLStreamException {
	  int cellCount = 0;
	  Row rowValues = sheet.createRow(rowCount++);
	  if(showClassification){
		  XLSXTransformerUtil.createCell(rowValues, valueStyle, item.getClassification(), cellCount++);
	  }
	  XLSXTransformerUtil.createCell(rowValues, valueStyle, item.getId(), cellCount++);
	  XLSXTransformerUtil.createCell(rowValues, valueStyle, item.getOccurrence(), cellCount++);
	  if(withContent != null){
		  XLSXTransformerUtil.createCell(rowValues, valueStyle, withContent.contains(item.getId()) ? "Y" : "N" , cellCount++);
	  }
	  if(extraValue != null){
		  XLSXTransformerUtil.createCell(rowValues, valueStyle, transformExtra(item.getId(), extraValue.get(item.getId())), cellCount++);
	  }
	  XLSXTransformerUtil.createCell(rowValues, valueStyle, processDocuments(item.getDocuments().entrySet()), cellCount++);
	  return rowCount;
  }

  /**
   * Writes one row per document of the item, repeating the item columns and ending with the
   * document key and that document's own count. An item without documents writes no row and
   * returns rowCount unchanged.
   */
  protected int processSheetGenericRowURIIdsSeparate(Sheet sheet, XSSFCellStyle valueStyle, 
      OccurrenceItem item, boolean showClassification, List<String> withContent, Map<String, String> extraValue, int rowCount) throws XMLStreamException {
    int cellCount = 0;
    for(Entry<Long, DocumentOccurrence> document : item.getDocuments().entrySet()){
      // Reset for each document so every row starts at column A.
      cellCount = 0;
      Row rowValues = sheet.createRow(rowCount++);
      if(showClassification){
        XLSXTransformerUtil.createCell(rowValues, valueStyle, item.getClassification(), cellCount++);
      }
      XLSXTransformerUtil.createCell(rowValues, valueStyle, item.getId(), cellCount++);
      XLSXTransformerUtil.createCell(rowValues, valueStyle, item.getOccurrence(), cellCount++);
      if(withContent != null){
        XLSXTransformerUtil.createCell(rowValues, valueStyle, withContent.contains(item.getId()) ? "Y" : "N" , cellCount++);
      }
      if(extraValue != null){
        XLSXTransformerUtil.createCell(rowValues, valueStyle, transformExtra(item.getId(), extraValue.get(item.getId())), cellCount++);
      }
      XLSXTransformerUtil.createCell(rowValues, valueStyle, document.getKey(), cellCount++);
      XLSXTransformerUtil.createCell(rowValues, valueStyle, document.getValue().getOccurrence(), cellCount++);
    }
    return rowCount;
  }
  
  /**
   * Writes the four label tables one after another, in the order document, fragment, inline,
   * block, with that type in column A; a null table adds no rows.
   */
  protected Sheet processSheetLabels(Workbook xlsx, UsageReportDataModel report) throws XMLStreamException, IOException {
    Sheet sheet = XLSXTransformerUtil.createGenericSheet(xlsx, TAG_LABELS, XLSXTransformerUtil.indexedColorTo(IndexedColors.PALE_BLUE));
    trackAllColumnsForAutoSizing(sheet);
    
    int rowCount = 0;
    Row rowTitles = sheet.createRow(rowCount++);
    int cellCount = 0;
    XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), LABEL_TYPE, cellCount++);
    XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), LABEL_NAME, cellCount++);
    XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), LABEL_NESTING, cellCount++);
    XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), LABEL_FOUND, cellCount++);
    XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), LABEL_URI_ID, cellCount++);
    if(isUriIdSeparate()){
      XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), LABEL_URI_ID_OCURRENCE, cellCount++);
    }

    rowCount = processSheetLabelsItem(sheet, report.getDocumentLabels(), "document", rowCount);
    rowCount = processSheetLabelsItem(sheet, report.getFragmentLabels(), "fragment", rowCount);
    rowCount = processSheetLabelsItem(sheet, report.getInlineLabels(), "inline", rowCount);
    rowCount = processSheetLabelsItem(sheet, report.getBlockLabels(), "block", rowCount);
    
    // The column count comes from the rows held in memory, because the header's cellCount is not
    // passed on here.
    autoSizeSheetColumns(sheet);
    return sheet;
  }

  /**
   * Keys are sorted as strings, and getLabelDetails splits each one into the label and its nesting
   * path. The separated layout writes one row per document; otherwise one row carries the joined
   * id(occurrence) list. Returns the next free row.
   */
  private int processSheetLabelsItem(Sheet sheet, OccurrenceTable table, String type, int rowCount) throws IOException, XMLStreamException {
    if(table == null) return rowCount;
    int cellCount = 0;
    Row rowValues = null;
    for(String element : sortKeys(table)){
      String[] label = getLabelDetails(element);
      if(isUriIdSeparate()){
        for (Entry<Long, DocumentOccurrence> document: table.getDocumentsList(element)){
          rowValues = sheet.createRow(rowCount++);
          cellCount = 0;
          XLSXTransformerUtil.createCell(rowValues, getValueStyle(), type, cellCount++);
          XLSXTransformerUtil.createCell(rowValues, getValueStyle(), label[0], cellCount++);
          XLSXTransformerUtil.createCell(rowValues, getValueStyle(), label[1], cellCount++);
          XLSXTransformerUtil.createCell(rowValues, getValueStyle(), table.getOccurrence(element), cellCount++);
          XLSXTransformerUtil.createCell(rowValues, getValueStyle(), document.getKey(), cellCount++);
          XLSXTransformerUtil.createCell(rowValues, getValueStyle(), document.getValue().getOccurrence(), cellCount++);
        }
      }else{
        cellCount = 0;
        rowValues = sheet.createRow(rowCount++);
        XLSXTransformerUtil.createCell(rowValues, getValueStyle(), type, cellCount++);
        XLSXTransformerUtil.createCell(rowValues, getValueStyle(), label[0], cellCount++);
        XLSXTransformerUtil.createCell(rowValues, getValueStyle(), label[1], cellCount++);
        XLSXTransformerUtil.createCell(rowValues, getValueStyle(), table.getOccurrence(element), cellCount++);
        XLSXTransformerUtil.createCell(rowValues, getValueStyle(), processDocuments(table.getDocumentsList(element)), cellCount++);
      }
      label = null;
    }
    return rowCount;
  }
  
  /**
   * Walks a tree of element name, attribute name and attribute value, whose fourth level maps
   * document keys to counts; processAttributesValueItem is called once per value.
   */
  protected void processSheetAttributesValue(Workbook xlsx, UsageReportDataModel report)
      throws XMLStreamException, IOException {
    Sheet sheet = XLSXTransformerUtil.createGenericSheet(xlsx, TAG_ATTRIBUTES_VALUE, XLSXTransformerUtil.indexedColorTo(IndexedColors.PALE_BLUE));
    trackAllColumnsForAutoSizing(sheet);

    int rowCount = 0;
    int cellCount = 0;
    Row rowTitles = sheet.createRow(rowCount++);
    
    XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), LABEL_ELEMENT, cellCount++);
    XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), LABEL_NAME, cellCount++);
    XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), LABEL_VALUE, cellCount++);
    XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), LABEL_FOUND, cellCount++);
    XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), LABEL_URI_ID, cellCount++);
    if(isUriIdSeparate()){
      XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), LABEL_URI_ID_OCURRENCE, cellCount++);
    }

    // sortByKey reorders the model itself, and it runs before the loops so the rows come out in
    // that order.
    report.getAttributesValue().sortByKey(UsageReportDataModel.ATTRIBUTE_VALUE_ATTRIBUTE_VALUE_DEPTH);
    for (Entry<String, CompositeOccurrenceItem> elementEntry : report.getAttributesValue().getItems().entrySet()){
      for(Entry<String, CompositeOccurrenceItem> attributeEntry: elementEntry.getValue().getInterconnectedItems().entrySet()){
        for(Entry<String, CompositeOccurrenceItem> valueEntry: attributeEntry.getValue().getInterconnectedItems().entrySet()){
          rowCount = processAttributesValueItem(sheet, elementEntry.getKey(), attributeEntry.getKey(), valueEntry.getKey(), valueEntry.getValue().getOccurrence(), valueEntry.getValue().getInterconnectedItems(), rowCount);
        }
      }
    }
    autoSizeSheetColumns(sheet);
  }

  /**
   * Writes the rows for one element/attribute/value triple. documents maps each document key to an
   * item holding that document's count. The separated layout writes one row per key; otherwise one
   * row holds the key(occurrence) list. Returns the next free row.
   */
  private int processAttributesValueItem(Sheet sheet, String element, String attribute, String value, int valueOccurrence,
      Map<String, CompositeOccurrenceItem> documents, int rowIndex) throws IOException, XMLStreamException {
    if(isUriIdSeparate()){
      for (Entry<String, CompositeOccurrenceItem> document : documents.entrySet()) {
        int cellCount = 0;
        Row row = sheet.createRow(rowIndex++);
        XLSXTransformerUtil.createCell(row, getValueStyle(), element, cellCount++);
        XLSXTransformerUtil.createCell(row, getValueStyle(), attribute, cellCount++);
        XLSXTransformerUtil.createCell(row, getValueStyle(), value, cellCount++);
        XLSXTransformerUtil.createCell(row, getValueStyle(), valueOccurrence, cellCount++);
        XLSXTransformerUtil.createCell(row, getValueStyle(), document.getKey(), cellCount++);
        XLSXTransformerUtil.createCell(row, getValueStyle(), document.getValue().getOccurrence(), cellCount++);
      }
    }else{
      int cellCount = 0;
      Row row = sheet.createRow(rowIndex++);
      XLSXTransformerUtil.createCell(row, getValueStyle(), element, cellCount++);
      XLSXTransformerUtil.createCell(row, getValueStyle(), attribute, cellCount++);
      XLSXTransformerUtil.createCell(row, getValueStyle(), value, cellCount++);
      XLSXTransformerUtil.createCell(row, getValueStyle(), valueOccurrence, cellCount++);
      XLSXTransformerUtil.createCell(row, getValueStyle(), processDocuments(documents), cellCount++);
    }
    return rowIndex;
  }
  
  /**
   * Data starts at row 1 because processImageAttributes writes the header into row 0 when it
   * writes the row at index 1. Each src starts a list holding SRC and the src value, and deeper
   * levels append names and values.
   */
  protected Sheet processSheetImage(Workbook xlsx, UsageReportDataModel report) throws XMLStreamException, IOException {
    Sheet sheet = XLSXTransformerUtil.createGenericSheet(xlsx, TAG_IMAGES, XLSXTransformerUtil.indexedColorTo(IndexedColors.RED));
    trackAllColumnsForAutoSizing(sheet);
    
    int rowCount = 1;
    report.getImagesAttributes().sortByKey(UsageReportDataModel.IMAGE_SRC_DEPTH);
    ArrayList<String> namesAndValues = null;
    for (Entry<String, CompositeOccurrenceItem> srcEntry : report.getImagesAttributes().getItems().entrySet()){
      namesAndValues = new ArrayList<String>();
      namesAndValues.add(LABEL_SRC);
      namesAndValues.add(srcEntry.getKey());
      // One row per leaf: a src that branches into several attribute combinations gets a row for
      // each, and processImageItem returns the row after the last one it wrote.
      rowCount = processImageItem(sheet, namesAndValues, srcEntry.getValue().getInterconnectedItems(), rowCount);
    }
    
    autoSizeSheetColumns(sheet);
    return sheet;
  }

  /**
   * namesAndValues alternates attribute name and value at each nesting level. Each level is cloned
   * so sibling branches do not share one list. Each leaf is written on its own row.
   *
   * @return the index of the row after the last one written
   */
  protected int processImageItem(Sheet sheet, ArrayList<String> parentValues, 
      Map<String, CompositeOccurrenceItem> currentValue, int rowIndex) throws XMLStreamException, IOException {
    ArrayList<String> namesAndValues = null;
    for (Entry<String, CompositeOccurrenceItem> currentEntry: currentValue.entrySet()){
      // The cast is needed because ArrayList.clone returns Object. A shallow copy is enough, since
      // the elements are immutable Strings.
      namesAndValues = (ArrayList<String>)parentValues.clone();
      namesAndValues.add(currentEntry.getKey());
      Map<String, CompositeOccurrenceItem> descendantValues = currentEntry.getValue().getInterconnectedItems();
      // A node whose child map is null or empty is a leaf. Only leaves produce rows, so rowIndex
      // advances once per leaf; a src whose tree ends in two leaves writes two consecutive rows.
      if(descendantValues != null && descendantValues.size() > 0){
        rowIndex = processImageItem(sheet, namesAndValues, descendantValues, rowIndex);
      }else{
        processImageAttributes(sheet, namesAndValues, rowIndex++);
      }
    }
    return rowIndex;
  }

  /**
   * Pairs each name at an even index with the value that follows it and writes the values as one
   * row. A list of odd length writes nothing. Only the row at index 1 also writes titles into row
   * 0, taken from its names. Title cells use cellCount without advancing it; the value branch
   * advances it by one per plain pair, by three for alt and by two for img-path, in step with the
   * extra titles.
   */
  private void processImageAttributes(Sheet sheet, ArrayList<String> namesAndValues, int rowIndex) throws IOException, XMLStreamException {
    if(namesAndValues.size()%2 == 0){
      int cellCount = 0;
      Row rowTitles = null;
      Row row = null;
      if(rowIndex == 1){
        rowTitles = sheet.createRow(rowIndex-1);
        row = sheet.createRow(rowIndex);
      }else{
        row = sheet.createRow(rowIndex);
      }
      for(int i=0; i<namesAndValues.size(); i+=2){
        if(rowTitles != null){
          if(!namesAndValues.get(i).equalsIgnoreCase("img-path")){
            XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), namesAndValues.get(i), cellCount);
            if(namesAndValues.get(i).equalsIgnoreCase("alt")){
              XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), "Class", cellCount + 1);
              XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), "Type", cellCount + 2);
            }
          }else{
            XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), "Path", cellCount);
            XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), "Name", cellCount + 1);
          }
        }
        if(!namesAndValues.get(i).equalsIgnoreCase("img-path")){
          XLSXTransformerUtil.createCell(row, getValueStyle(), namesAndValues.get(i+1), cellCount++);
          if(namesAndValues.get(i).equalsIgnoreCase("alt")){
            // cellCount has already moved past the alt value, so cellCount - 1 is its column, and
            // rowIndex + 1 turns the 0-based row into Excel's 1-based number; alt in column index
            // 2 on rowIndex 4 gives C5. %1$2s reuses the single argument with a minimum width of
            // 2, which a reference such as C5 already meets.
            String reference = CellReference.convertNumToColString(cellCount -1) + (rowIndex + 1);
            // Class column: HR when the alt text contains HR, else LR when it contains LR, else
            // OTHER. SEARCH ignores case, so hr matches too.
            XLSXTransformerUtil.createCellFormula(row, getValueStyle(), String.format("IF(ISNUMBER(SEARCH(\"HR\",%1$2s)),\"HR\",IF(ISNUMBER(SEARCH(\"LR\",%1$2s)),\"LR\",\"OTHER\"))", reference), cellCount ++);
            // Type column: the last three characters of the alt text.
            XLSXTransformerUtil.createCellFormula(row, getValueStyle(), String.format("RIGHT(%1$2s,3)", reference), cellCount ++);
          }
        }else{
          // img-path is split at its last slash into directory and file name, so a/b/c.png gives
          // a/b and c.png; without a slash the Path cell is empty and the whole value becomes the
          // Name.
          int slashPosition = namesAndValues.get(i+1).lastIndexOf("/");
          if(slashPosition > -1){
            XLSXTransformerUtil.createCell(row, getValueStyle(), namesAndValues.get(i+1).substring(0, slashPosition), cellCount++);
            XLSXTransformerUtil.createCell(row, getValueStyle(), 
                namesAndValues.get(i+1).substring(slashPosition+1, namesAndValues.get(i+1).length()), cellCount++);
          }else{
            XLSXTransformerUtil.createCell(row, getValueStyle(), "", cellCount++);
            XLSXTransformerUtil.createCell(row, getValueStyle(), namesAndValues.get(i+1), cellCount++);
          }
        }
      }
    }
  }
  
  /**
   * Writes one row per URI id, with five counts taken from named child items and a Total formula.
   * A missing child counts as 0 through processURIIdsCellValue.
   */
  protected void processSheetDocument(Workbook xlsx, UsageReportDataModel report)
      throws XMLStreamException, IOException {
    Sheet sheet = XLSXTransformerUtil.createGenericSheet(xlsx, "Documents", XLSXTransformerUtil.indexedColorTo(IndexedColors.RED));
    trackAllColumnsForAutoSizing(sheet);

    int rowCount = 0;
    int cellCount = 0;
    Row rowTitles = sheet.createRow(rowCount++);
    
    XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), "URI Ids", cellCount++);
    XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), TAG_ELEMENTS, cellCount++);
    XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), TAG_ATTRIBUTES, cellCount++);
    XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), "XPaths (With Content)", cellCount++);
    XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), TAG_LABELS + " (Ocurrence)", cellCount++);
    XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), "Attribute Values", cellCount++);
    XLSXTransformerUtil.createCell(rowTitles, getHeader2Style(), "Total", cellCount++);

    for (Entry<String, CompositeOccurrenceItem> elementEntry : report.getOccurrenceByUriids().getItems().entrySet()){
      cellCount = 0;
      Row rowValues = sheet.createRow(rowCount++);
      XLSXTransformerUtil.createCell(rowValues, getValueStyle(), elementEntry.getKey(), cellCount++);
      
      processURIIdsCellValue(elementEntry.getValue().getInterconnectedItems().get("elements"), rowValues, cellCount++);
      processURIIdsCellValue(elementEntry.getValue().getInterconnectedItems().get("attributes"), rowValues, cellCount++);
      processURIIdsCellValue(elementEntry.getValue().getInterconnectedItems().get("xpaths"), rowValues, cellCount++);
      processURIIdsCellValue(elementEntry.getValue().getInterconnectedItems().get("labels-ocurrence"), rowValues, cellCount++);
      processURIIdsCellValue(elementEntry.getValue().getInterconnectedItems().get("attribute-values"), rowValues, cellCount++);
      // rowCount has already moved past this row, so it equals the row's 1-based Excel number; for
      // the first data row (index 1) the formula reads sum(B2:F2), adding the five count columns.
      XLSXTransformerUtil.createCellFormula(rowValues, getValueStyle(), "sum(BRow:FRow)".replace("Row", String.valueOf(rowCount)), cellCount++);
    }
    // cellCount is 7 after any row and also after the header alone, so all seven columns are
    // sized.
    autoSizeSheetColumns(sheet, cellCount);
  }

  /**
   * A null item writes 0, so every row has all five numbers for the Total formula.
   */
  protected void processURIIdsCellValue(CompositeOccurrenceItem item, Row row, int cellCount) throws XMLStreamException, IOException {
    XLSXTransformerUtil.createCell(row, getValueStyle(), item != null ? item.getOccurrence(): 0, cellCount);
  }
  
  /**
   * Joins entries as key(occurrence), separated by commas with no spaces; null or empty input
   * gives an empty string. Used by the joined layouts of the generic and label sheets.
   */
  protected String processDocuments(Collection<Entry<Long, DocumentOccurrence>> documents) throws XMLStreamException {
	StringBuilder documentsString = new StringBuilder();
	if(documents != null){
	  int count = 0;
	  for(Entry<Long, DocumentOccurrence> document: documents){
		if(count++ > 0) {
		  documentsString.append(",");
		}
		documentsString.append(processDocumentItem(document.getKey().toString(), document.getValue().getOccurrence()));
	  }
	}
	return documentsString.toString();
  }
  
  /**
   * Same format for the String-keyed document maps of the attribute values sheet.
   */
  protected String processDocuments(Map<String, CompositeOccurrenceItem> documents) {
    StringBuilder documentsString = new StringBuilder();
    if(documents != null){
      int count = 0;
      for(Entry<String, CompositeOccurrenceItem> document: documents.entrySet()){
        if(count++ > 0) {
          documentsString.append(",");
        }
        documentsString.append(processDocumentItem(document.getKey(), document.getValue().getOccurrence()));
      }
    }
    return documentsString.toString();
  }
  
  /**
   * Formats one document as key(occurrence): key 42 with count 3 gives 42(3).
   */
  protected String processDocumentItem(String key, int occurrence) {
    StringBuilder document = new StringBuilder();
    document.append(key);
    document.append("(").append(occurrence).append(")");
    return document.toString();
  }

  /**
   * Fills the Links and Linked By sheets from each document's outgoing and incoming links. Both
   * row counters start after the header and run across all documents in map order, giving one flat
   * list per sheet. After filling, it adds conditional formats over the data rows only and
   * auto-sizes columns to the width of row 1.
   */
  protected void processLinkAndLinked(Workbook xlsx, UsageReportDataModel report)
      throws XMLStreamException, IOException {
    
    Sheet linkedWith = XLSXTransformerUtil.getGenericSheet(xlsx, "Links", XLSXTransformerUtil.indexedColorTo(IndexedColors.SEA_GREEN));
    // An existing Linked By sheet, such as one from a template workbook, keeps its contents: no
    // titles are written and data starts at row 1.
    Sheet linkedBy   = xlsx.getSheet("Linked By");
    if(linkedBy == null){
      linkedBy = XLSXTransformerUtil.getGenericSheet(xlsx, "Linked By", XLSXTransformerUtil.indexedColorTo(IndexedColors.SEA_GREEN));
      // createHeaderForLinkedBy reads this flag to decide whether to write the header.
      linkedBySheetCreated = true;
    }
    trackAllColumnsForAutoSizing(linkedWith);
    trackAllColumnsForAutoSizing(linkedBy);
    
    // Each header method returns 1, the index of the first data row.
    int rowCountLinkedWith = createHeaderForLinkedWith(linkedWith);
    int rowCountLinkedBy   = createHeaderForLinkedBy(linkedBy);
    
    for(Entry<Long,Document<Link>> entry : report.getDocuments().entrySet()){
      rowCountLinkedWith = createLinesForLinkedWith(linkedWith, entry.getValue(), rowCountLinkedWith);
      rowCountLinkedBy   = createLinesForLinkedBy(linkedBy, entry.getValue(), rowCountLinkedBy);
    }

    log.println("Linked With Row Count:" + rowCountLinkedWith);
    // Each counter is one past the last 0-based row, which is the 1-based number of the last data
    // row: a header plus three links gives 4 and ranges such as H2:H4. The guard skips a sheet
    // with no data rows. On Links, Target Doc title in link (H) is set against Target title from
    // owner (G), and the forward (J) and reverse (K) titles against Owner Title (C).
    if(rowCountLinkedWith > 1){
      XLSXTransformerUtil.addFontColorConditionalFormatting(linkedWith, ComparisonOperator.EQUAL, "G2", VALUES_ORANGE_BACKGROUND_COLOR, "H2:H" + rowCountLinkedWith);
      XLSXTransformerUtil.addFontColorConditionalFormatting(linkedWith, ComparisonOperator.EQUAL, "C2", VALUES_GREEN_BACKGROUND_COLOR, "J2:J" + rowCountLinkedWith);
      XLSXTransformerUtil.addFontColorConditionalFormatting(linkedWith, ComparisonOperator.EQUAL, "C2", VALUES_GREEN_BACKGROUND_COLOR, "K2:K" + rowCountLinkedWith);
    }
    log.println("Linked By Row Count:" + rowCountLinkedBy);
    // On Linked By, the forward (I) and reverse (J) titles are set against Owner Title (F), and
    // the link title (G) and URI title (H) in owner against Link Title (C); each colour matches
    // the style those cells are written with.
    if(rowCountLinkedBy > 1){
      XLSXTransformerUtil.addFontColorConditionalFormatting(linkedBy, ComparisonOperator.EQUAL, "F2", VALUES_ORANGE_BACKGROUND_COLOR, "I2:I" + rowCountLinkedBy);
      XLSXTransformerUtil.addFontColorConditionalFormatting(linkedBy, ComparisonOperator.EQUAL, "F2", VALUES_ORANGE_BACKGROUND_COLOR, "J2:J" + rowCountLinkedBy);
      XLSXTransformerUtil.addFontColorConditionalFormatting(linkedBy, ComparisonOperator.EQUAL, "C2", VALUES_GREEN_BACKGROUND_COLOR, "G2:G" + rowCountLinkedBy);
      XLSXTransformerUtil.addFontColorConditionalFormatting(linkedBy, ComparisonOperator.EQUAL, "C2", VALUES_GREEN_BACKGROUND_COLOR, "H2:H" + rowCountLinkedBy);
    }
    
    // Row 1 is the first data row. getRow returns null when the sheet has none or, on a streaming
    // sheet, when that row was already flushed; then no column is auto-sized.
    Row linkedWithFirstRow = linkedWith.getRow(1);
    Row linkedByFirstRow = linkedBy.getRow(1);
    if(linkedWithFirstRow != null) autoSizeSheetColumns(linkedWith, linkedWithFirstRow.getLastCellNum());
    if(linkedByFirstRow != null) autoSizeSheetColumns(linkedBy, linkedByFirstRow.getLastCellNum());
  }

  /**
   * Writes the 27 Links titles into row 0 and returns 1. The order must match
   * createLineForLinkedWith cell by cell, and the conditional formats in processLinkAndLinked
   * depend on the letters of the first eleven columns.
   */
  private int createHeaderForLinkedWith(Sheet sheet) {
    int countRow = 0;
    Row secondRowTitles = sheet.createRow(countRow++);
    int cellCount = 0;
    
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Doc URIID", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "DOCID", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Owner Title", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Owner Doc Type", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Target Doc URIID", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Target Doc DOCID", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Target title from owner", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Target Doc title in link", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Target Doc Type", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Link Forward Title", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Link Reverse Title", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, LABEL_ELEMENT, cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "XPath", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Target Directory", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Target File", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Link File Type", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Link Type", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Link Id", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Owner Directory", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Owner File", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Scheme", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "host", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Port", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Owner URL", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Target URL", cellCount++);
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Block Label", cellCount++);
    // cellCount has already moved past Block Label, so the stored value is 26, one past that
    // column's index 25; the next assignment likewise stores 27.
    this.blockLabelPosition = cellCount;
    XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Inline Label", cellCount++);
    this.inlineLabelPosition = cellCount;
    
    return countRow;
  }
  
  /**
   * Sorts the document's own linked-with list in place, by Link's natural order, and writes one
   * row per link; a document without such links adds no rows.
   */
  private int createLinesForLinkedWith(Sheet sheet, Document<Link> document, int rowCount) {
    List<Link> all = document.getLinkedWith();
    if(all.isEmpty()) return rowCount;

    Collections.sort(all);

    for(Link link : all){
      Row rowValues = sheet.createRow(rowCount++);
      createLineForLinkedWith(rowValues, document, link);
    }
    return rowCount;
  }

  /**
   * Builds one Links row in header order. A title cell gets the orange or green style only when it
   * is non-blank; otherwise it keeps the plain blue value style.
   */
  private void createLineForLinkedWith(Row rowValues, Document<Link> document, Link link) {
    int cellCount = 0;
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, document.getUriid(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, document.getDocid(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueGreenStyle, document.getDisplaytitle(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, document.getDocumentType(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, link.getTarget().getUriid(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, link.getTarget().getDocid(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, !StringUtils.isBlank(link.getLinkTitle())? valueOrangeStyle: valueStyle, link.getLinkTitle(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, !StringUtils.isBlank(link.getLinkUriTitle())? valueOrangeStyle: valueStyle, link.getLinkUriTitle(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, link.getTarget().getDocumentType(), cellCount++);
    // A reverse link puts its extra title under Link Reverse Title and a blank under the forward
    // column; a forward link does the opposite.
    if(link.getReverse()) {
      XLSXTransformerUtil.createCell(rowValues, this.valueStyle, " ", cellCount++);
      XLSXTransformerUtil.createCell(rowValues, !StringUtils.isBlank(link.getLinkExtraTitle())? valueGreenStyle: valueStyle, link.getLinkExtraTitle(), cellCount++);
    }else{
      XLSXTransformerUtil.createCell(rowValues, !StringUtils.isBlank(link.getLinkExtraTitle())? valueGreenStyle: valueStyle, link.getLinkExtraTitle(), cellCount++);
      XLSXTransformerUtil.createCell(rowValues, this.valueStyle, " ", cellCount++);
    }
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, link.getElement(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, link.getXpath(), cellCount++);
    // breakPath gives the directory in slot 0 and the file in slot 1; the link's reference fills
    // Target Directory and Target File.
    String[] pathAndFile = StringUtils.breakPath(link.getLinkXRef());
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, pathAndFile[0], cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, pathAndFile[1], cellCount++);
    
    // getType maps the target type character to Doc, PSML or Image, and any other character to
    // null.
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, getType(link.getTargetType()), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, link.getLinkType(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, link.getLinkId(), cellCount++);

    pathAndFile = StringUtils.breakPath(document.getPath());
    // Every occurrence of the group URI path is removed from the owner's directory, leaving it
    // relative to the group.
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, pathAndFile[0].replace(getGroupURIPath(), ""), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, pathAndFile[1], cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, document.getScheme(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, document.getHost(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, document.getPort(), cellCount++);
    // The two URL columns are filled only when a group URL is set; without it they stay empty.
    if(getGroupURL() != null) {
      XLSXTransformerUtil.createCell(rowValues, this.valueStyle, toURL(document.getUriid()), cellCount++);
      XLSXTransformerUtil.createCell(rowValues, this.valueStyle, toURL(link.getTarget().getUriid()), cellCount++);
    } else {
      // Skipping the two URL cells keeps Block Label and Inline Label at columns 25 and 26, under
      // their titles.
      cellCount += 2;
    }
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, link.getExtraAttribute(UsageReportDataModel.BLOCK_LABEL), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, link.getExtraAttribute(UsageReportDataModel.INLINE_LABEL), cellCount++);
    pathAndFile = null;
  }
  
  /**
   * Writes the 19 Linked By titles only when processLinkAndLinked has just created the sheet;
   * otherwise row 0 is left as it is. Either way it returns 1.
   */
  private int createHeaderForLinkedBy(Sheet sheet) {
    int countRow  = 0;
    if(linkedBySheetCreated){
      Row secondRowTitles = sheet.createRow(countRow++);
      int cellCount = 0;
      
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Link Doc URIID", cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Link Doc ID", cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Link Title", cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Owner URIID", cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Owner DOCID", cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Owner Title", cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Link Title in Owner", cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Link URI Title in Owner", cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Link Forward Title in Owner", cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Link Reverse Title in Owner", cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, LABEL_ELEMENT, cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "XPath", cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Link Path in owner", cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Link File in owner", cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Link File Type", cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Link Id", cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Link Doc Type", cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Block Label", cellCount++);
      XLSXTransformerUtil.createCell(secondRowTitles, this.header2Style, "Inline Label", cellCount++);
    }else{
      // Counts row 0 as used, so data still starts at row 1.
      countRow++;
    }
    return countRow;
  }
  
  /**
   * Same as createLinesForLinkedWith, but for incoming links; it also sorts that list in place.
   */
  private int createLinesForLinkedBy(Sheet sheet, Document<Link> document, int rowCount) {
    List<Link> all = document.getLinkedBy();
    if(all.isEmpty()) return rowCount;

    Collections.sort(all);

    for(Link link : all){
      Row rowValues = sheet.createRow(rowCount++);
      createLineForLinkedBy(rowValues, document, link);
    }
    return rowCount;
  }
  
  /**
   * Builds one Linked By row in header order: first the linked document, then the owner that links
   * to it. The colours are swapped against the Links sheet: owner title orange, link titles green,
   * extra title orange.
   */
  private void createLineForLinkedBy(Row rowValues,
      Document<Link> document, Link link) {
    int cellCount = 0;
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, document.getUriid(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, document.getDocid(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueGreenStyle, document.getDisplaytitle(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, link.getOwner().getUriid(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, link.getOwner().getDocid(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, !StringUtils.isBlank(link.getOwner().getTitle())? valueOrangeStyle: valueStyle, link.getOwner().getTitle(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, !StringUtils.isBlank(link.getLinkTitle())? valueGreenStyle: valueStyle, link.getLinkTitle(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, !StringUtils.isBlank(link.getLinkUriTitle())? valueGreenStyle: valueStyle, link.getLinkUriTitle(), cellCount++);
    if(link.getReverse()) {
      XLSXTransformerUtil.createCell(rowValues, this.valueStyle, " ", cellCount++);
      XLSXTransformerUtil.createCell(rowValues, !StringUtils.isBlank(link.getLinkExtraTitle())? valueOrangeStyle: valueStyle, link.getLinkExtraTitle(), cellCount++);
    }else{
      XLSXTransformerUtil.createCell(rowValues, !StringUtils.isBlank(link.getLinkExtraTitle())? valueOrangeStyle: valueStyle, link.getLinkExtraTitle(), cellCount++);
      XLSXTransformerUtil.createCell(rowValues, this.valueStyle, " ", cellCount++);
    }
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, link.getElement(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, link.getXpath(), cellCount++);
    String[] pathAndFile = StringUtils.breakPath(link.getLinkXRef());
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, pathAndFile[0], cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, pathAndFile[1], cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, getType(link.getTargetType()), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, link.getLinkId(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, document.getDocumentType(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, link.getExtraAttribute(UsageReportDataModel.BLOCK_LABEL), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, this.valueStyle, link.getExtraAttribute(UsageReportDataModel.INLINE_LABEL), cellCount++);
  }
  
  /**
   * Writes label cells in column B with header1Style and values in column C from row 1, leaving
   * row 0 and column A empty. The value style is a clone of valueStyle with wrapping off and left
   * alignment, so the shared style stays unchanged.
   */
  protected void createSheetInfo(Workbook xlsx, UsageReportDataModel report) throws IOException {
	Sheet sheetInfo = XLSXTransformerUtil.getGenericSheet(xlsx, "Report Info", XLSXTransformerUtil.indexedColorTo(IndexedColors.LIGHT_ORANGE));
	trackAllColumnsForAutoSizing(sheetInfo);
	XSSFCellStyle style = (XSSFCellStyle)this.valueStyle.clone();
	style.setWrapText(false);
	style.setAlignment(HorizontalAlignment.LEFT);
	int countRow = 1;
	int cellHeader = 1;
	int cellValue = 2;
	Row row = sheetInfo.createRow(countRow++);
	XLSXTransformerUtil.createCell(row, header1Style, LABEL_TITLE, cellHeader);
	// A null or empty title writes an empty string.
	XLSXTransformerUtil.createCell(row, style, (report.getTitle() != null && !report.getTitle().isEmpty())? report.getTitle(): "", cellValue);
	
	row = sheetInfo.createRow(countRow++);
	XLSXTransformerUtil.createCell(row, header1Style, LABEL_FILES_PARSED, cellHeader);
	XLSXTransformerUtil.createCell(row, style, report.getNbOfFilesParsed(), cellValue);
	
	row = sheetInfo.createRow(countRow++);
	XLSXTransformerUtil.createCell(row, header1Style, LABEL_ELEMENTS_FOUND, cellHeader);
	XLSXTransformerUtil.createCell(row, style, report.getNbOfElements(), cellValue);
	
	row = sheetInfo.createRow(countRow++);
	XLSXTransformerUtil.createCell(row, header1Style, "Group URI Path", cellHeader);
	XLSXTransformerUtil.createCell(row, style, getGroupURIPath(), cellValue);
	
	row = sheetInfo.createRow(countRow++);
	XLSXTransformerUtil.createCell(row, header1Style, "Group URL", cellHeader);
	// The group URL shown comes from the report, while the group URI path above comes from this
	// transformer's parameters.
	XLSXTransformerUtil.createCell(row, style, report.getGroupURL(), cellValue);
	if(sheetInfo instanceof SXSSFSheet){
		((SXSSFSheet)sheetInfo).trackAllColumnsForAutoSizing();
	}
	autoSizeSheetColumns(sheetInfo);
	// countRow is 6 here; the instruction block leaves row 6 blank and uses rows 7 and 8.
	countRow = createInstructionRow(xlsx, sheetInfo, countRow);
	
	// Writes the rows held in memory out to the streaming workbook's temporary storage.
	if(sheetInfo instanceof SXSSFSheet){
		((SXSSFSheet)sheetInfo).flushRows();
	}
  }
  
  /**
   * Adds one pivot table to the Pivot sheet: its title goes in row 0, merged over startCellIndex
   * and startCellIndex + 1, with the table anchored in row 1. It acts only when pivots are on and
   * the Pivot sheet is an XSSFSheet; otherwise it just logs the workbook class. Each index in
   * sourceRowLabelsIndex becomes a row label, in the given order. A source sheet without row 0
   * adds nothing.
   */
  private void processPivotSheet(Workbook xlsx, Sheet pivotSheet, String title, int startCellIndex, Sheet source, int... sourceRowLabelsIndex){
	  getLog().println( "Workbook: " + xlsx.getClass().getName());
	  if(isPivotTable()
			  && pivotSheet instanceof XSSFSheet){
		  getLog().println( "Title: " + title);
        int sourceRows = source.getLastRowNum();
        Row row = source.getRow(0);
        if(row != null){
		  int sourceIndex = row.getLastCellNum();
		  XLSXTransformerUtil.createCell(pivotSheet.getRow(0), getHeader2Style(), title, startCellIndex);
		  pivotSheet.addMergedRegion(new CellRangeAddress(0,0,startCellIndex, startCellIndex + 1));
		  CellReference areaStartReference = new CellReference("A1");
		  // The source data ends at getLastRowNum(), the last data row of the source sheet.
		  // Columns run up to the last cell of the header row. For example, a header row of 4 cells
		  // with a last row index of 10 gives the area A1:D11.
		  CellReference areaEndReference = new CellReference(sourceRows, sourceIndex -1);
		  AreaReference area = new AreaReference(areaStartReference, areaEndReference);
		  CellReference reference = new CellReference(1,startCellIndex);
		  XSSFPivotTable pivotTable = ((XSSFSheet)pivotSheet).createPivotTable(area, reference, source);
		  for(int labelIndex : sourceRowLabelsIndex){
			  pivotTable.addRowLabel(labelIndex);
		  }
		  // The summed field is the last header column, so a source sheet must end with a numeric
		  // count, which the separated URI layout provides.
		  pivotTable.addColumnLabel(DataConsolidateFunction.SUM,  sourceIndex -1);
        }
	  }
  }

  /**
   * Copies the keys into a new list so sorting leaves the table untouched; the order is natural
   * String order.
   */
  private List<String> sortKeys(OccurrenceTable table){
    List<String> keys = new ArrayList<String>(table.getKeys());
    Collections.sort(keys);
    return keys;
  }

  /**
   * Orders items with ClassificationComparator, which is given the item map to look keys up. A
   * TreeMap keeps only one entry for keys the comparator ranks equal, so every item is kept only
   * if the comparator tells all distinct keys apart.
   */
  private Map<String, OccurrenceItem> sortByClassification(OccurrenceTable table) {
    TreeMap<String,OccurrenceItem> map = new TreeMap<String,OccurrenceItem>(new ClassificationComparator(table.getItems()));
    map.putAll(table.getItems());
    return map;
  }

  /**
   * Returns a copy ordered by the natural String order of the keys.
   */
  private Map<String, OccurrenceItem> sortByKey(OccurrenceTable table) {
    return new TreeMap<String, OccurrenceItem>(table.getItems());
  }

  /**
   * Splits a label key at its first comma into the label and its nesting, showing later commas as
   * arrows: para,section,block gives para and section > block. A key without a comma gives the key
   * itself and an empty nesting.
   */
  private String[] getLabelDetails(String element) {
    int comma = element.indexOf(',');
    String label;
    String nesting;
    if(comma == -1) {
      label = element;
      nesting = "";
    }
    else {
      label = element.substring(0, comma);
      nesting = element.substring(comma + 1).replaceAll(",", " > ");
    }
    return new String[] {label, nesting };
  }

  /**
   * Joins the group URL and the URI id: group URL G and id 42 give G/uri/42. It is called only
   * when getGroupURL() is non-null.
   */
  protected String toURL(long uri){
    return getGroupURL() + "/uri/" + uri;
  }
  
  /**
   * An unknown type character returns null, which becomes the cell value.
   */
  private String getType(char type){
    String typeName = null;
    switch (type) {
    case 'd':
      typeName = "Doc";
      break;
    case 'p':
      typeName = "PSML";
      break;
    case 'i':
      typeName = "Image";
      break;
    default:
      break;
    }
    return typeName;
  }
  
  /**
   * Mid-blue header style used for the column titles on every sheet.
   */
  protected XSSFCellStyle createHeader2Style(Workbook xlsx) {
    return XLSXTransformerUtil.createHeaderStyle(xlsx, HEADER2_BACKGROUND_COLOR);
  }
  
  /**
   * Darker header style for the Report Info labels, with wrapping off so each label stays on one
   * line.
   */
  protected XSSFCellStyle createHeader1Style(Workbook xlsx) {
    XSSFCellStyle headerStyle = XLSXTransformerUtil.createHeaderStyle(xlsx, HEADER1_BACKGROUND_COLOR);
    headerStyle.setWrapText(false);
    return headerStyle;
  }
  
  /**
   * Default light-blue value style; createSheetInfo and createInstructionRow clone it as their
   * base.
   */
  protected XSSFCellStyle createValueStyle(Workbook xlsx) {
    return XLSXTransformerUtil.createValueStyle(xlsx, VALUES_BACKGROUND_COLOR);
  }
  
  protected XSSFCellStyle createValueGreenStyle(Workbook xlsx) {
    return XLSXTransformerUtil.createValueStyle(xlsx, VALUES_GREEN_BACKGROUND_COLOR);
  }
  
  protected XSSFCellStyle createValueOrangeStyle(Workbook xlsx) {
    return XLSXTransformerUtil.createValueStyle(xlsx, VALUES_ORANGE_BACKGROUND_COLOR);
  }
  
  /**
   * Adds a blank row, a READ ME FIRST row and an instructions row, the last two merged across
   * columns B and C, and returns the next free row: countRow 6 leaves row 6 blank, uses rows 7 and
   * 8 and returns 9. Both styles are clones of valueStyle with a white fill and thin borders. The
   * border between the two rows is white, so the pair shows as one boxed block.
   */
  protected int createInstructionRow(Workbook xlsx, Sheet sheet, int countRow){
	countRow++;
	CellRangeAddress readmeRange = new CellRangeAddress(countRow, countRow, 1, 2);
	Row row = sheet.createRow(countRow++);
	Font fontReadme = xlsx.createFont();
	fontReadme.setColor(HSSFColor.RED.index);
	fontReadme.setBold(true);
	CellStyle styleReadme = (CellStyle)this.valueStyle.clone();
	styleReadme.setFillBackgroundColor(HSSFColor.WHITE.index);
	styleReadme.setFillForegroundColor(HSSFColor.WHITE.index);
	styleReadme.setBorderBottom(BorderStyle.THIN);
	styleReadme.setBorderTop(BorderStyle.THIN);
	styleReadme.setBorderRight(BorderStyle.THIN);
	styleReadme.setBorderLeft(BorderStyle.THIN);
    styleReadme.setBottomBorderColor(HSSFColor.WHITE.index);
    styleReadme.setTopBorderColor(HSSFColor.BLACK.index);
    styleReadme.setRightBorderColor(HSSFColor.BLACK.index);
    styleReadme.setLeftBorderColor(HSSFColor.BLACK.index);
	styleReadme.setAlignment(HorizontalAlignment.CENTER);
	styleReadme.setFont(fontReadme);
	styleReadme.setWrapText(false);
	XLSXTransformerUtil.createCell(row, styleReadme, "READ ME FIRST", 1);
	// Column C gets an empty cell with the same style so the borders also show along that part of
	// the merged area.
	XLSXTransformerUtil.createCell(row, styleReadme, "", 2);
	sheet.addMergedRegion(readmeRange);
	
	CellRangeAddress instructionRanges = new CellRangeAddress(countRow, countRow, 1, 2);
	row = sheet.createRow(countRow++);
	Font fontInstructions = xlsx.createFont();
	fontInstructions.setColor(HSSFColor.BLACK.index);
	CellStyle instructionStyle = (CellStyle)this.valueStyle.clone();
	instructionStyle.setFillBackgroundColor(HSSFColor.WHITE.index);
	instructionStyle.setFillForegroundColor(HSSFColor.WHITE.index);
	instructionStyle.setBorderBottom(BorderStyle.THIN);
	instructionStyle.setBorderTop(BorderStyle.THIN);
	instructionStyle.setBorderRight(BorderStyle.THIN);
	instructionStyle.setBorderLeft(BorderStyle.THIN);
    instructionStyle.setBottomBorderColor(HSSFColor.BLACK.index);
    instructionStyle.setTopBorderColor(HSSFColor.WHITE.index);
    instructionStyle.setRightBorderColor(HSSFColor.BLACK.index);
    instructionStyle.setLeftBorderColor(HSSFColor.BLACK.index);
	instructionStyle.setAlignment(HorizontalAlignment.JUSTIFY);
	instructionStyle.setFont(fontInstructions);
	instructionStyle.setWrapText(true);
	XLSXTransformerUtil.createCell(row, instructionStyle, getInstructionsContent(), 1);
	XLSXTransformerUtil.createCell(row, instructionStyle, "", 2);
	sheet.addMergedRegion(instructionRanges);
	// setHeight takes twentieths of a point, so 7000 gives a 350-point row to hold the wrapped
	// text.
	row.setHeight((short) 7000);
	return countRow;
  }
  
  /**
   * Fixed text for the instructions cell, explaining the two link sheets and their colour
   * conventions.
   */
  protected String getInstructionsContent(){
	  return new StringBuilder().append("The information in these worksheets is heavily duplicated. The purpose of this")
		   .append(" is so people can see the documents at both ends of a cross reference without losing the position in")
		   .append(" either list.\n\n")
		   .append("Rather than make both sheets identical, they have some slight differences that can also prove useful.\n\n")
		   .append("Links - is oriented to the perspective of the  links, therefore it is comprehensive.\n\n")
		   .append("Linked by - is oriented around the documents that are doing the linking. It has slightly less information.\n\n")
		   .append("When reading the  worksheets, keep in mind:\n\n")
		   .append("- Columns are grouped by colour.\n")
		   .append("- Cells with a background color but no visible text means the text is identical" +
		   				" to other cells with that background color.\n")
		   .append("- Cells with the same color and black text means their text is not identical." +
		   			" Note that leading or trailing spaces are enough difference to make the text black.\n")
		   .append("- where the cell background is blue, there is no value in the attribute of that link.").toString();
  }
  
  private String transformExtra(String id, String extra) {
	  StringBuilder newExtra = new StringBuilder("[");
	  if(id.contains("reversexref/@uriid")){
		  newExtra.append("Target: ");
	  }
	  newExtra.append(extra);
	  newExtra.append("]");
	  return newExtra.toString();
}
  
  /**
   * Reads the extra parameters. A missing flag gives false, because Boolean.valueOf is true only
   * for the text true, in any case. Group path and URL keep their current values when blank. A
   * non-numeric row-access-window throws NumberFormatException. Must be called before transform.
   */
  @Override
  public void setParameter(Parameters parameters) {
    setCellExpanded(Boolean.valueOf(parameters.getExtraParameters().get("cell-expanded")));
    setUriIdSeparate(Boolean.valueOf(parameters.getExtraParameters().get("high-level-separated")));
    setPivotTable(Boolean.valueOf(parameters.getExtraParameters().get("pivot-table")));
    setResultTemplate(Boolean.valueOf(parameters.getExtraParameters().get("result-is-template")));
    // pivot tables always use separated URI ids
    if(isPivotTable() && !isUriIdSeparate()){
      // The pivot's summed field is the last source column, and only the separated layout fills it
      // with a per-document number; the joined layout ends in a text list.
      setUriIdSeparate(true);
    }
    String value = parameters.getExtraParameters().get("group-uri-path");
    if(!StringUtils.isBlank(value)){
      setGroupURIPath(value);
    }
    value = parameters.getExtraParameters().get("group-url");
    if(!StringUtils.isBlank(value)){
      setGroupURL(value);
    }
    value = parameters.getExtraParameters().get("row-access-window");
    if(StringUtils.isBlank(value)){
      setRowAccessWindowSize(Constants.XLSX_VALUE_ROW_ACCESS_WINDOW);
    }else{
      // Used as given; SXSSFWorkbook treats -1 as keeping all rows in memory.
      setRowAccessWindowSize(Integer.parseInt(value));
    }
    String version = parameters.getExtraParameters().get("version");
    if(StringUtils.isBlank(version)){
    	// Blank becomes full, so transform writes every sheet.
    	reportVersion = "full";
    }else{
    	reportVersion = version;
    }
  }

/**
 * Pivot mode builds an in-memory XSSFWorkbook, because pivot tables are created on XSSFSheet.
 * Other modes wrap an XSSFWorkbook in a streaming SXSSFWorkbook that keeps
 * getRowAccessWindowSize() rows in memory. Template mode loads the existing outcome file as its
 * start, and its input stream is closed once loading finishes.
 */
protected Workbook createWorkbook(File outcome) throws IOException {
	Workbook workbook = null;
	// pivot tables use a plain XSSFWorkbook, everything else a streaming workbook
	getLog().print("Is Pivot Table: " + isPivotTable());
	if(isPivotTable()){
		workbook = new XSSFWorkbook(XSSFWorkbookType.XLSX);
	}else if(isResultTemplate()){
		try(InputStream in = new FileInputStream(outcome)){
			workbook = new SXSSFWorkbook(new XSSFWorkbook(in), getRowAccessWindowSize());
		}
	}else{
		workbook = new SXSSFWorkbook(new XSSFWorkbook(XSSFWorkbookType.XLSX), getRowAccessWindowSize());
	}
	return workbook;
}
  
/**
 * A streaming sheet can auto-size only the columns whose widths it tracked while rows were
 * written, so this is called right after each sheet is created; other sheets need no tracking.
 */
private void trackAllColumnsForAutoSizing(Sheet sheet) {
  // check option if user want to auto size columns
  if(isCellExpanded() && sheet instanceof SXSSFSheet){
    ((SXSSFSheet)sheet).trackAllColumnsForAutoSizing();
  }
}
  
  /**
   * Auto-sizes as many columns as the widest row held in memory has.
   */
  private void autoSizeSheetColumns(Sheet sheet) {
    int numberOfColumns = 0;
    for(Row row : sheet){
      numberOfColumns = Math.max(numberOfColumns, row.getLastCellNum());
    }
    autoSizeSheetColumns(sheet, numberOfColumns);
  }
  
  /**
   * Does nothing unless cell-expanded is on; otherwise it sizes columns 0 to numberOfColumns - 1.
   */
  private void autoSizeSheetColumns(Sheet sheet, int numberOfColumns) {
    // check option if user want to auto size columns
    if(isCellExpanded()){
      for(int i = 0; i < numberOfColumns; i++){
        sheet.autoSizeColumn(i);
      }
    }
  }

  /**
   * When true, sheets write one row per document with that document's own count, instead of one
   * row per item with a joined list.
   */
  protected boolean isUriIdSeparate() {
    return uriIdSeparate;
  }

  protected void setUriIdSeparate(boolean uriIdSeparate) {
    this.uriIdSeparate = uriIdSeparate;
  }

  protected void setCellExpanded(boolean cellExpanded){
	  this.cellExpanded = cellExpanded;
  }
  
  protected boolean isCellExpanded(){
	  return this.cellExpanded;
  }
  
  protected boolean isPivotTable() {
	  return pivotTable;
  }

  protected void setPivotTable(boolean pivotTable) {
	  this.pivotTable = pivotTable;
  }
  
/**
 * Removed from owner directories on the Links sheet and shown on Report Info; empty by default.
 */
public String getGroupURIPath() {
	return groupURIPath;
}

public void setGroupURIPath(String groupURIPath) {
	this.groupURIPath = groupURIPath;
}

/**
 * Null until set; while it is null, the Links URL columns stay empty.
 */
public String getGroupURL() {
	return groupURL;
}

public void setGroupURL(String groupURL) {
	this.groupURL = groupURL;
}

/**
 * Target for progress lines; transform falls back to System.err if this was never set.
 */
@Override
public void setLog(PrintStream log) {
    this.log = log;
  }

  protected PrintStream getLog() {
    return log;
  }

public XSSFCellStyle getHeader1Style() {
	return header1Style;
}

/**
 * A style set here is replaced at the start of transform, which makes fresh styles for its own
 * workbook.
 */
public void setHeader1Style(XSSFCellStyle header1Style) {
	this.header1Style = header1Style;
}

public XSSFCellStyle getHeader2Style() {
	return header2Style;
}

public void setHeader2Style(XSSFCellStyle header2Style) {
	this.header2Style = header2Style;
}

public XSSFCellStyle getValueStyle() {
	return valueStyle;
}

public void setValueStyle(XSSFCellStyle valueStyle) {
	this.valueStyle = valueStyle;
}

public XSSFCellStyle getValueGreenStyle() {
	return valueGreenStyle;
}

public void setValueGreenStyle(XSSFCellStyle valueGreenStyle) {
	this.valueGreenStyle = valueGreenStyle;
}

public XSSFCellStyle getValueOrangeStyle() {
	return valueOrangeStyle;
}

public void setValueOrangeStyle(XSSFCellStyle valueOrangeStyle) {
	this.valueOrangeStyle = valueOrangeStyle;
}

public int getRowAccessWindowSize() {
	return rowAccessWindowSize;
}

public void setRowAccessWindowSize(int rowAccessWindowSize) {
	this.rowAccessWindowSize = rowAccessWindowSize;
}

/**
 * Read by createWorkbook, where it has no effect when pivot tables are on.
 */
public boolean isResultTemplate() {
	return isResultTemplate;
}

public void setResultTemplate(boolean isResultTemplate) {
	this.isResultTemplate = isResultTemplate;
}
}
