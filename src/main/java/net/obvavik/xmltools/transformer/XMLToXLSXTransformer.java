/*
 * Converts an XML document into an XLSX workbook by streaming it through SAX into an Apache POI
 * streaming workbook, with element depth deciding what each element becomes. The root element
 * (depth 0) can produce an info sheet. Each depth-1 element selects or creates a sheet, and each
 * depth-2 element becomes one row of attribute values, plus a header row of attribute names when
 * the sheet starts at row 0. The depth-2 names `_formatting` and `_data-type` instead add
 * conditional formatting or set column value types. Deeper elements are either joined into
 * bracketed text cells on their depth-2 row or, in high-level-separated mode, spread into extra
 * columns and extra rows. All parse state (level, sheet, row and column cursors, per-level maps)
 * lives in fields, so an instance runs one transform at a time, and setParameter must run before
 * transform because the parse callbacks read its flags.
 */
package net.obvavik.xmltools.transformer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

import net.obvavik.xmltools.Constants;
import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.exception.XMLToolsException;
import net.obvavik.xmltools.usage.exception.UsageReportException;
import net.obvavik.xmltools.util.StringUtils;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Acts as its own SAX content handler: transform registers this instance with the reader, so the
 * parser calls back into the methods below.
 */
public class XMLToXLSXTransformer extends DefaultHandler implements XMLTransformer {

	private PrintStream log;
	/**
	 * When true, columns are auto-sized at the end of each depth-1 element.
	 */
	private boolean cellExpanded;
	/**
	 * True unless the parameter is literally "false", so the info sheet is on by default.
	 */
	private boolean createsInfoSheet;
	private boolean noStyle;
	private boolean highLevelSeparated;
	private PrintStream out;
	private Workbook xlsx;
	private XSSFCellStyle headerStyle;
	private XSSFCellStyle valueStyle;
	private Sheet currentSheet;
	/**
	 * Row index the current depth-2 element writes to; 0 means the header row has not been written
	 * yet.
	 */
	private  int currentSheetRow;
	/**
	 * Next column for values from deeper elements; it starts just past the depth-2 attribute
	 * cells.
	 */
	private int currentSheetCell;
	/**
	 * Attribute name to type name, filled from `_data-type` and cleared at the end of each depth-1
	 * element.
	 */
	private  Map<String, String> currentSheetDataTypeMap;
	private StringBuilder elementLevel3Content;
	/**
	 * Starts at -1 so the root element becomes level 0 after the first increment.
	 */
	private  int currentElementLevel;
	/**
	 * Passed to SXSSFWorkbook as the number of rows kept in memory before older rows are flushed.
	 */
	private int rowAccessWindowSize;
	// Key of the map is the level of the element, the value is its content
	private Map<Integer, StringBuilder> extraElementContents;
	// Key of the map is the level of the element, the value is the number of 
	// attributes it has
	private Map<Integer, Integer> extraElementNoAttributes;
	// Key of the map is the level of the element, the value is the current row 
	// index
	private Map<Integer, Integer> extraElementCurrentRow;
	private File result;
	/**
	 * When true, the result file is read as an existing workbook and new rows are appended to it.
	 */
	private boolean isResultTemplate;
	
	
	@Override
	public void transform(File source, File result) {
		// Falls back to standard error so the log calls below never hit a null stream.
		if(this.log==null){
			this.log = System.err;
		}
		this.log.println("Transformation started");
		this.log.println("Is result Template: "+isResultTemplate());
		FileInputStream sourceFIS = null;
		// out receives parser warnings and close failures.
		if(getOut() == null){
			setOut(System.out);
		}
		
		// Stored in a field because startDocument and endDocument, called by the parser, need the
		// file and get no arguments.
		setResult(result);
		
		try {
			sourceFIS = new FileInputStream(source);
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			// Do not resolve external entities from the source document
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Warnings are printed to out, while errors and fatal errors throw SAXException, which
			// ends up in the SAXException branch below.
			xmlReader.setErrorHandler(new ReporterErrorHandler(this.out));
			xmlReader.setContentHandler(this);
			this.log.println("Transformation: started the parsing");
			// Parsing runs synchronously, so the workbook has been built and written by
			// endDocument before this call returns.
			xmlReader.parse(new InputSource(sourceFIS));
			this.log.println("Transformation time finished");
		} catch (UsageReportException ex) {
			this.log.println("Transformation time exception: "+ex.getMessage());
			throw new UsageReportException(ex);
		} catch (FileNotFoundException ex) {
			this.log.println("Transformation time exception: "+ex.getMessage());
			throw new UsageReportException(ex);
		} catch (SAXException ex) {
			this.log.println("Transformation time exception: "+ex.getMessage());
			throw new UsageReportException(ex);
		} catch (IOException ex) {
			this.log.println("Transformation time exception: "+ex.getMessage());
			throw new UsageReportException(ex);
		} finally {
			this.log.println("Transformation time finallizing");
			// Failures while closing are printed rather than thrown, so they cannot hide an
			// exception from the try block.
			smothlyClose(sourceFIS);
			// endDocument has closed the workbook already, unless the parse stopped before it.
			smothlyClose(getXlsx());
		}
	}

	/**
	 * Runs once before the root element: it opens the workbook (reading the template file if
	 * enabled), creates the two shared styles and resets the level and per-level maps.
	 */
	@Override
	public void startDocument() throws SAXException {
		log.println("XLSX Creation started.");
		try {
			setXlsx(createWorkbook(getResult()));
			if (isNoStyle()) {
				setHeaderStyle(XLSXTransformerUtil.createNoStyle(this.xlsx));
				setValueStyle(XLSXTransformerUtil.createNoStyle(this.xlsx));
			} else {
				setHeaderStyle(XLSXTransformerUtil.createHeaderStyle(this.xlsx,
						XLSXTransformerUtil.HEADER2_BACKGROUND_COLOR));
				setValueStyle(XLSXTransformerUtil.createValueStyle(this.xlsx,
						XLSXTransformerUtil.VALUES_BACKGROUND_COLOR));
			}
			// Set to -1, the first startElement raises it to 0 for the root.
			setCurrentElementLevel(-1);

			setExtraElementContents(new TreeMap<Integer, StringBuilder>());
			setExtraElementNoAttributes(new TreeMap<Integer, Integer>());
			setExtraElementCurrentRow(new TreeMap<Integer, Integer>());
		} catch (IOException ex) {
			log.print("IOEXCEption: " + ex.getMessage());
			// Any IOException from loading the template aborts the parse as XMLToolsException.
			throw new XMLToolsException(ex);
		}
	}

	/**
	 * Writes the finished workbook over the result file; in template mode this is the same file
	 * that createWorkbook read.
	 */
	@Override
	public void endDocument() throws SAXException {
		try(FileOutputStream fos = new FileOutputStream(getResult())){
			log.println("Transformation time - writting result");
			getXlsx().write(fos);
			log.println("Transformation time - result wrote");
		} catch (FileNotFoundException ex) {
			this.log.println("Transformation time exception: "+ex);
			throw new UsageReportException(ex);
		} catch (IOException ex) {
			this.log.println("Transformation time exception: "+ex);
			throw new UsageReportException(ex);
		}finally{
			smothlyClose(getXlsx());
		}
	}

	/**
	 * The level is raised before dispatch, so the switch sees the depth of the element just
	 * opened.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		incrementCurrentElementLevel();

		switch (getCurrentElementLevel()) {
			case 0:
				startElementLevel0(qName, attributes);
				break;

			case 1:
				startElementLevel1(qName);
				break;
			case 2:
				switch (qName) {
				case "_formatting":
					// These two control elements return early, so no row is created for them.
					addConditionalFormatting(attributes);
					return;
				case "_data-type":
					buildDataTypeMap(attributes);
					return;
				default:
					startElementLevel2(qName, attributes);
				}
				break;
			default:
				startElementOtherLevels(qName, attributes);
				break;
		}
	}

	/**
	 * Each path lowers the level exactly once, matching the increment in startElement; the depth-2
	 * cases return after decrementing so the final decrement does not run twice.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		switch (getCurrentElementLevel()) {
			case 0:
				//Nothing to do
				break;
			case 1:
				endElementLevel1();
				// Cleared so one sheet's data types do not apply to the next sheet.
				setCurrentSheetDataTypeMap(null);
				break;
			case 2:
				switch (qName) {
				case "_formatting":
				case "_data-type":
					decrementCurrentElementLevel();
					return;
				default:
					endElementLevel2();
					decrementCurrentElementLevel();
					return;
				}
			default:
				endElementOtherLevels();
				break;
		}
		decrementCurrentElementLevel();
	}

	protected void startElementLevel0(String qName, Attributes attributes) {
		if (isCreatesInfoSheet()) {
			log.println("XLSX Sheet creation: " + qName);
			// The root element's name and attributes are handed to the helper, which builds the
			// info sheet from them.
			XLSXTransformerUtil.createInfoSheet(getXlsx(), qName, attributes, getHeaderStyle(), getValueStyle(),
					isCellExpanded());
		}
	}

	protected void startElementLevel1(String qName) {
		log.println("XLSX Sheet creation: " + qName);
		// Reuses a sheet with the same name, whether it came from the template or from an earlier
		// depth-1 element.
		Sheet sheet = getXlsx().getSheet(qName);

		if (sheet == null) {
			setCurrentSheet(
					XLSXTransformerUtil.createGenericSheet(getXlsx(), qName, 
							XLSXTransformerUtil.indexedColorTo(IndexedColors.PALE_BLUE)));
			setCurrentSheetRow(0);
		} else {
			setCurrentSheet(sheet);
			System.out.println("getPhysicalNumberOfRows: " + sheet.getPhysicalNumberOfRows());
			// A last row index of 0 does not show whether a header already exists. In template
			// mode it is assumed to exist and writing starts at row 1; otherwise row 0 is used so
			// a header gets written.
			if(sheet.getLastRowNum()==0){
				if(isResultTemplate()){
					setCurrentSheetRow(sheet.getLastRowNum() + 1);
				}else{
					setCurrentSheetRow(0);
				}
			}else{
				// Appends after the existing rows: a sheet whose last row index is 4 continues at
				// row 5.
				setCurrentSheetRow(sheet.getLastRowNum() + 1);
			}
		}

		// A streaming sheet flushes rows outside its window, so columns must be tracked before
		// rows are written if they are to be auto-sized later.
		if (isCellExpanded() && getCurrentSheet() instanceof SXSSFSheet) {
			((SXSSFSheet) getCurrentSheet()).trackAllColumnsForAutoSizing();
		}
	}

	protected void startElementLevel2(String qName, Attributes attributes) {
		int cellCount = 0;
		// Headers come only from the first depth-2 element's attribute names; later elements'
		// values are placed by attribute position.
		if (getCurrentSheetRow() == 0) {
			Row rowTitles = getCurrentSheet().createRow(getCurrentSheetRow());

			for (int i = 0; i < attributes.getLength(); i++) {
				XLSXTransformerUtil.createCell(rowTitles, getHeaderStyle(), attributes.getQName(i), cellCount++);
			}
			rowTitles = null;
			incrementCurrentSheetRow();
		}

		cellCount = 0;
		Row row = getCurrentSheet().createRow(getCurrentSheetRow());
		for (int i = 0; i < attributes.getLength(); i++) {
			String cellType = getCellType(attributes.getQName(i));
			String value = attributes.getValue(i);
			// A type of "integer" turns "42" into the number 42. Integer, Long and Double parsing
			// throws NumberFormatException on text that is not a number, Boolean gives false for
			// anything other than "true" (any case), and an unknown type is written as text.
			switch (cellType.toLowerCase()) {
				case "string":
					XLSXTransformerUtil.createCell(row, getValueStyle(), value, cellCount++);
					break;
				case "integer":
					XLSXTransformerUtil.createCell(row, getValueStyle(), Integer.valueOf(value), cellCount++);
					break;
				case "long":
					XLSXTransformerUtil.createCell(row, getValueStyle(), Long.valueOf(value), cellCount++);
					break;
				case "double":
					XLSXTransformerUtil.createCell(row, getValueStyle(), Double.valueOf(value), cellCount++);
					break;
				case "boolean":
					XLSXTransformerUtil.createCell(row, getValueStyle(), Boolean.valueOf(value), cellCount++);
					break;
				default:
					XLSXTransformerUtil.createCell(row, getValueStyle(), value, cellCount++);
					break;
			}
		}
		// The column cursor moves past the attribute cells, so with 3 attributes deeper values
		// start at column 3.
		setCurrentSheetCell(cellCount);
		row = null;
	}

	protected void startElementOtherLevels(String qName, Attributes attributes) {
		if (isHighLevelSeparated()) {
			startElementOtherLevelsSeparated(qName, attributes);
		} else {
			startElementOtherLevelsTogether(qName, attributes);
		}
	}

	/**
	 * Places each deeper element on its own row. Its attribute values go into columns after its
	 * parent's values, and its parent's values are copied onto any extra row.
	 */
	protected void startElementOtherLevelsSeparated(String qName, Attributes attributes) {
		Integer noOfAttributes = getExtraElementNoAttributes().get(getCurrentElementLevel());

		// The first occurrence of a level in the current sheet writes headers into row 0: the
		// element name at currentSheetCell plus (level - 3), then "name: attribute" for each
		// attribute.
		if (noOfAttributes == null) {
			Row rowTitles = getCurrentSheet().getRow(0);
			if (rowTitles != null) {
				XLSXTransformerUtil.createCell(rowTitles, this.headerStyle, qName,
						getCurrentSheetCell() + (getCurrentElementLevel() - 3));

				for (int i = 0; i < attributes.getLength(); i++) {
					XLSXTransformerUtil.createCell(rowTitles, getHeaderStyle(),
							qName + ": " + attributes.getQName(i), getCurrentSheetCell() + i);
				}
			}
			rowTitles = null;
		}

		// Example: a depth-2 element on row 5 with two level-3 children. The first child finds no
		// entry for level 3 or level 2 and uses row 5. The second child finds 5 and moves to row
		// 6.
		Integer rowLevel = getExtraElementCurrentRow().get(getCurrentElementLevel());

		/*
		 * If there is no rowLevel for the element with level
		 * (getCurrentElementLevel()) then 
		 * 	(1)if there is one for the element with level (getCurrentElementLevel()-1) then 
		 * 			(1.2)use it;
		 * 	(1)else use the current row;
		 * otherwise increment it by one.
		 */
		if (rowLevel == null) {
			rowLevel = getExtraElementCurrentRow().get(getCurrentElementLevel() - 1);
			if (rowLevel == null) {
				rowLevel = getCurrentSheetRow();
			}
		} else {
			rowLevel++;
		}

		// Saved so the matching end callback can move the column cursor back by this count.
		getExtraElementNoAttributes().put(getCurrentElementLevel(), attributes.getLength());

		Row row = getCurrentSheet().getRow(rowLevel);
		// A missing row means this occurrence goes below all existing rows. The sheet row cursor
		// is advanced so the depth-2 end moves past it, and the new row is cloned from the row
		// above.
		if (row == null) {
			incrementCurrentSheetRow();
			row = XLSXTransformerUtil.cloneRow(getCurrentSheet(),
					getCurrentSheet().getRow(rowLevel - 1), rowLevel, getCurrentSheetCell());
		}
		for (int i = 0; i < attributes.getLength(); i++) {
			XLSXTransformerUtil.createCell(row, getValueStyle(), attributes.getValue(i), getCurrentSheetCell());
			incrementCurrentSheetCell();
		}
		row = null;
		// Recorded so the next sibling goes one row lower and this element's children start on its
		// row.
		getExtraElementCurrentRow().put(getCurrentElementLevel(), rowLevel);
	}

	/**
	 * Collects every deeper element at one level into a single text cell. For example, level-3
	 * children with attributes (x, y) and (z) produce "[x:y][z]", and a child with no attributes
	 * adds "[]".
	 */
	protected void startElementOtherLevelsTogether(String qName, Attributes attributes) {
		StringBuilder content = getExtraElementContents().get(getCurrentElementLevel());

		// The first element seen at a level adds its name to header row 0 at currentSheetCell plus
		// (level - 3), matching the column order endElementLevel2 uses.
		if (content == null) {
			content = new StringBuilder();
			getExtraElementContents().put(getCurrentElementLevel(), content);

			Row rowTitles = getCurrentSheet().getRow(0);
			if (rowTitles != null) {
				XLSXTransformerUtil.createCell(rowTitles, this.headerStyle, qName,
						getCurrentSheetCell() + (getCurrentElementLevel() - 3));
			}
			rowTitles = null;
		}

		content.append("[");

		for (int i = 0; i < attributes.getLength(); i++) {
			if (i > 0) {
				content.append(':');
			}
			content.append(attributes.getValue(i));
		}
		content.append("]");
	}

	protected void endElementLevel1() {
		if (isCellExpanded()) {
			for (int i = 0; i < getCurrentSheet().getPhysicalNumberOfRows(); i++) {
				getCurrentSheet().autoSizeColumn(i);
			}
		}

		// Reset so the header cells for deeper levels are written again on the next sheet.
		setExtraElementNoAttributes(new TreeMap<Integer, Integer>());
		setExtraElementCurrentRow(new TreeMap<Integer, Integer>());
	}

	protected void endElementLevel2() {
		// Writes each level's text in ascending level order (the map is a TreeMap) into
		// consecutive columns from currentSheetCell. A blank level is skipped, so later levels
		// move one column left.
		if (!isHighLevelSeparated()) {
			Row row = getCurrentSheet().getRow(getCurrentSheetRow());
			for (Map.Entry<Integer, StringBuilder> entry : getExtraElementContents().entrySet()) {
				if (entry.getValue() != null && entry.getValue().toString().trim().length() > 0) {
					XLSXTransformerUtil.createCell(row, this.valueStyle, 
							entry.getValue().toString(), getCurrentSheetCell());

					incrementCurrentSheetCell();
				}
			}
			row = null;
		}

		// Advanced after the row and any rows added for deeper elements in separated mode, so the
		// next depth-2 element starts below them.
		incrementCurrentSheetRow();
		setElementLevel3Content(null);
		// Reset per level-2 element so neither the joined content nor the rows of the deeper
		// elements carry into the next row.
		setExtraElementContents(new TreeMap<Integer, StringBuilder>());
		setExtraElementCurrentRow(new TreeMap<Integer, Integer>());
	}

	/**
	 * In joined mode there is nothing to do at the end, because the text is collected when each
	 * element starts.
	 */
	protected void endElementOtherLevels() {
		if (isHighLevelSeparated()) {
			endElementOtherLevelsSeparated();
		}
	}

	protected void endElementOtherLevelsSeparated() {
		Integer noOfAttributes = getExtraElementNoAttributes().get(getCurrentElementLevel());

		if (noOfAttributes != null) {
			// Moves the column cursor back so the next sibling writes into the same columns, for
			// example from 5 back to 3 after two attributes.
			setCurrentSheetCell(getCurrentSheetCell() - noOfAttributes);
		}

		// This level's row was always recorded by the matching start call, so the unboxing finds a
		// value.
		int rowIndex = getExtraElementCurrentRow().get(getCurrentElementLevel());

		// Passes the row up so the parent's next sibling starts below the rows its children used.
		// Level 3 is excluded because depth-2 rows follow currentSheetRow instead.
		if (getCurrentElementLevel() > 3 && rowIndex > 0) {
			getExtraElementCurrentRow().put(getCurrentElementLevel() - 1, rowIndex);
		}

		// Drops the child level's row so the next parent's first child starts on that parent's row
		// instead of below the previous children.
		getExtraElementCurrentRow().remove(getCurrentElementLevel() + 1);
	}

	@Override
	public void setParameter(Parameters parameters) {
		// Boolean.valueOf returns false for a missing value, so these flags are off unless set to
		// "true".
		setCellExpanded(Boolean.valueOf(parameters.getExtraParameters().get("cell-expanded")));
		setHighLevelSeparated(Boolean.valueOf(parameters.getExtraParameters().get("high-level-separated")));
		setResultTemplate(Boolean.valueOf(parameters.getExtraParameters().get("result-is-template")));
		setCreatesInfoSheet(!"false".equalsIgnoreCase(parameters.getExtraParameters().get("create-info-sheet")));
		setNoStyle("true".equalsIgnoreCase(parameters.getExtraParameters().get("no-style")));
		String rowAccessWindow = parameters.getExtraParameters().get("row-access-window");
		if(StringUtils.isBlank(rowAccessWindow)){
			setRowAccessWindowSize(Constants.XLSX_VALUE_ROW_ACCESS_WINDOW);
		}else{
			// A value that is not a number makes Integer.parseInt throw NumberFormatException.
			setRowAccessWindowSize(Integer.parseInt(rowAccessWindow));
		}
	}

	/**
	 * Returns "string" when no `_data-type` has been seen for the sheet or the attribute has no
	 * non-blank type.
	 */
	protected String getCellType(String attributeName) {
		String type = null;
		if (getCurrentSheetDataTypeMap() != null) {
			type = getCurrentSheetDataTypeMap().get(attributeName);
		}

		if (StringUtils.isBlank(type)) {
			type = "string";
		}

		return type;
	}

	protected void buildDataTypeMap(Attributes attributes) {
		// A fresh map replaces the old one, so the last `_data-type` in a sheet wins and affects
		// only rows written after it.
		setCurrentSheetDataTypeMap(new TreeMap<String, String>());
		for (int i = 0; i < attributes.getLength(); i++) {
			getCurrentSheetDataTypeMap().put(attributes.getQName(i), attributes.getValue(i));
		}
	}

	protected void addConditionalFormatting(Attributes attributes) {
		String start = attributes.getValue("start");
		String end = attributes.getValue("end");
		byte operator = XLSXTransformerUtil.getComparisonOperator(attributes.getValue("operator"));
		String formula = attributes.getValue("formula");
		XSSFColor fontColor = XLSXTransformerUtil.getColor(attributes.getValue("font-color"));
		XSSFColor backgroundColor = XLSXTransformerUtil.getColor(attributes.getValue("background-color"));

		// With no end, the range covers only the start cell: start "C3" gives "C3:C3", while start
		// "B2" with end "B10" gives "B2:B10".
		if (StringUtils.isBlank(end)) {
			end = start;
		}
		String range = start + ":" + end;

		XLSXTransformerUtil.addConditionalFormatting(getCurrentSheet(), operator, formula, fontColor, backgroundColor,
				range);
	}

	/**
	 * Prints failures to out instead of throwing, so cleanup in finally blocks cannot replace an
	 * earlier exception.
	 */
	protected void smothlyClose(Closeable io) {
		if (io != null) {
			try {
				io.close();
			} catch (IOException ex) {
				getOut().print("Tried to close an IO: " + ex.getMessage());
			}
		}
	}

	protected Workbook createWorkbook(File outcome) throws IOException {
		Workbook workbook = null;
		if (isResultTemplate()) {
			// The template is fully loaded into an XSSFWorkbook before its stream closes, which
			// lets endDocument later overwrite the same file.
			try (InputStream in = new FileInputStream(outcome)) {
				workbook = new SXSSFWorkbook(new XSSFWorkbook(in), getRowAccessWindowSize());
			}
		} else {
			workbook = new SXSSFWorkbook(new XSSFWorkbook(XSSFWorkbookType.XLSX), getRowAccessWindowSize());
		}
		return workbook;
	}

	public PrintStream getOut() {
		return this.out;
	}

	public void setOut(PrintStream out) {
		this.out = out;
	}

	protected Workbook getXlsx() {
		return xlsx;
	}

	protected void setXlsx(Workbook xlsx) {
		this.xlsx = xlsx;
	}

	protected XSSFCellStyle getHeaderStyle() {
		return headerStyle;
	}

	protected void setHeaderStyle(XSSFCellStyle headerStyle) {
		this.headerStyle = headerStyle;
	}

	protected XSSFCellStyle getValueStyle() {
		return valueStyle;
	}

	protected void setValueStyle(XSSFCellStyle valueStyle) {
		this.valueStyle = valueStyle;
	}

	protected Sheet getCurrentSheet() {
		return currentSheet;
	}

	protected void setCurrentSheet(Sheet currentSheet) {
		this.currentSheet = currentSheet;
	}

	protected int getCurrentElementLevel() {
		return currentElementLevel;
	}
	
	protected void incrementCurrentElementLevel() {
		setCurrentElementLevel(getCurrentElementLevel() + 1);
	}

	protected void decrementCurrentElementLevel() {
		setCurrentElementLevel(getCurrentElementLevel() - 1);
	}

	private void setCurrentElementLevel(int currentElementLevel) {
		this.currentElementLevel = currentElementLevel;
	}

	protected int getCurrentSheetRow() {
		return currentSheetRow;
	}

	protected void incrementCurrentSheetRow() {
		setCurrentSheetRow(getCurrentSheetRow() + 1);
	}

	private void setCurrentSheetRow(int currentSheetRow) {
		this.currentSheetRow = currentSheetRow;
	}

	protected int getCurrentSheetCell() {
		return currentSheetCell;
	}

	protected void incrementCurrentSheetCell() {
		setCurrentSheetCell(getCurrentSheetCell() + 1);
	}

	private void setCurrentSheetCell(int currentSheetCell) {
		this.currentSheetCell = currentSheetCell;
	}

	public File getResult() {
		return result;
	}

	protected void setResult(File result) {
		this.result = result;
	}

	protected void setCellExpanded(boolean cellExpanded) {
		this.cellExpanded = cellExpanded;
	}

	protected boolean isCellExpanded() {
		return cellExpanded;
	}

	protected boolean isCreatesInfoSheet() {
		return createsInfoSheet;
	}

	protected void setCreatesInfoSheet(boolean createsInfoSheet) {
		this.createsInfoSheet = createsInfoSheet;
	}

	public boolean isNoStyle() {
		return noStyle;
	}

	public void setNoStyle(boolean noStyle) {
		this.noStyle = noStyle;
	}

	protected StringBuilder getElementLevel3Content() {
		return elementLevel3Content;
	}

	protected void setElementLevel3Content(StringBuilder elementLevel3Content) {
		this.elementLevel3Content = elementLevel3Content;
	}

	public boolean isHighLevelSeparated() {
		return highLevelSeparated;
	}

	public void setHighLevelSeparated(boolean highLevelSeparated) {
		this.highLevelSeparated = highLevelSeparated;
	}

	public Map<Integer, StringBuilder> getExtraElementContents() {
		return extraElementContents;
	}

	public void setExtraElementContents(Map<Integer, StringBuilder> extraElementContents) {
		this.extraElementContents = extraElementContents;
	}

	public Map<Integer, Integer> getExtraElementNoAttributes() {
		return extraElementNoAttributes;
	}

	public void setExtraElementNoAttributes(Map<Integer, Integer> extraElementNoAttributes) {
		this.extraElementNoAttributes = extraElementNoAttributes;
	}

	public Map<Integer, Integer> getExtraElementCurrentRow() {
		return extraElementCurrentRow;
	}

	public void setExtraElementCurrentRow(Map<Integer, Integer> extraElementCurrentRow) {
		this.extraElementCurrentRow = extraElementCurrentRow;
	}

	@Override
	public void setLog(PrintStream log) {
		this.log = log;
	}
	/**
	 * Turns parser errors into exceptions that stop the parse, while warnings are only printed.
	 */
	private static class ReporterErrorHandler implements ErrorHandler {
		private PrintStream out;

		ReporterErrorHandler(PrintStream out) {
			this.out = out;
		}

		private String getParseExceptionInfo(SAXParseException spe) {
			String systemId = spe.getSystemId();

			if (systemId == null) {
				systemId = "null";
			}

			StringBuilder info = new StringBuilder("URI=");
			info.append(systemId);
			info.append('L');
			info.append(spe.getLineNumber());
			if (spe.getColumnNumber() != -1) {
				info.append(" C");
				info.append(spe.getColumnNumber());
			}
			info.append(" : ");
			info.append(spe.getMessage());

			return info.toString();
		}

		@Override
		public void warning(SAXParseException spe) throws SAXException {
			out.println("Warning: " + getParseExceptionInfo(spe));
		}

		@Override
		public void error(SAXParseException spe) throws SAXException {
			String message = "Error: " + getParseExceptionInfo(spe);
			throw new SAXException(message);
		}

		@Override
		public void fatalError(SAXParseException spe) throws SAXException {
			String message = "Fatal Error: " + getParseExceptionInfo(spe);
			throw new SAXException(message);
		}
	}

	public int getRowAccessWindowSize() {
		return rowAccessWindowSize;
	}

	public void setRowAccessWindowSize(int rowAccessWindowSize) {
		this.rowAccessWindowSize = rowAccessWindowSize;
	}

	public boolean isResultTemplate() {
		return isResultTemplate;
	}

	public void setResultTemplate(boolean isResultTemplate) {
		this.isResultTemplate = isResultTemplate;
	}

	private Map<String, String> getCurrentSheetDataTypeMap() {
		return currentSheetDataTypeMap;
	}

	private void setCurrentSheetDataTypeMap(Map<String, String> currentSheetDataTypeMap) {
		this.currentSheetDataTypeMap = currentSheetDataTypeMap;
	}
}
