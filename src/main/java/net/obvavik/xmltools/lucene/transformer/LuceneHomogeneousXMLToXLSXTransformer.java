/*
 * Converts an XML file whose root holds a list of records, each a list of fields, into a one-sheet
 * XLSX workbook by streaming it through a SAX parser. transform opens the source and registers
 * this object as the content handler. startDocument builds the streaming workbook and styles. The
 * element callbacks then move a shared cursor (element depth, sheet row, column, title and value
 * rows) while characters fills the current cell, and endDocument writes the workbook to the result
 * file. The root names the sheet, the first record also supplies the header row, elements below
 * field depth are ignored, and setParameter must run before transform for the cell-expanded option
 * to apply.
 */
package net.obvavik.xmltools.lucene.transformer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import net.obvavik.xmltools.Constants;
import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.transformer.XLSXTransformerUtil;
import net.obvavik.xmltools.transformer.XMLTransformer;
import net.obvavik.xmltools.usage.exception.UsageReportException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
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
 * The class is itself the SAX handler, and every cursor field lives on the instance, so two parses
 * running at once on one instance would overwrite each other's position.
 */
public class LuceneHomogeneousXMLToXLSXTransformer extends DefaultHandler implements XMLTransformer {
	
	/** The current parameters */
	private boolean cellExpanded;
	private boolean pivotTable;
	
	/** Export of the results */
	private PrintStream out;
	
	/** The XLSX Objects */
	private SXSSFWorkbook xlsx;
	private XSSFCellStyle headerStyle;
	private XSSFCellStyle valueStyle;
	/** When new sheet created, the cursor is set to the new sheet */
	private Sheet currentSheet;
	/**
	 * Index of the next value row; it stays 0 for the whole first record, and that zero is what
	 * tells the level-1 and level-2 handlers the header row is still being built.
	 */
	private int currentSheetRow;
	private Row currentSheetTitleRow;
	private Row currentSheetValueRow;
	/**
	 * Column of the current field within the record, reset to 0 at each record start.
	 */
	private int currentSheetCell;
	
	/** The current node level */
	private int currentElementLevel;
	
	/** The object data required */
	private File result;
	
	/**
	 * Falls back to System.err when setLog was not called before transform.
	 */
	private PrintStream log;
				
	@Override
	public void transform(File source, File result) {
		if (log == null) { log = System.err; }
		log.println("Transformation started");
		
		FileInputStream sourceFIS = null;
		
		// out receives parser warnings and close failures; it defaults to standard output.
		if (getOut() == null) { setOut(System.out); }
		setResult(result);
		
		try {
			sourceFIS = new FileInputStream(source);
		
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			// Do not resolve external entities
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Warnings are only printed, while errors and fatal errors are thrown as SAXException
			// and end up in the catch below.
			xmlReader.setErrorHandler(new ReporterErrorHandler(out));
			xmlReader.setContentHandler(this);
			log.println("Transformation: started the parsing");
			xmlReader.parse(new InputSource(sourceFIS));
			log.println("Transformation time finished");
		} catch (UsageReportException ex) {
			log.println("Transformation time exception: " + ex.getMessage());
			// A UsageReportException thrown by endDocument comes back out of parse and is
			// rewrapped, so the checked failures here all reach the caller as
			// UsageReportException; transform declares no throws clause, so that type must be
			// unchecked.
			throw new UsageReportException(ex);
		} catch (FileNotFoundException ex) {
			log.println("Transformation time exception: " + ex.getMessage());
			throw new UsageReportException(ex);
		} catch (SAXException ex) {
			log.println("Transformation time exception: " + ex.getMessage());
			throw new UsageReportException(ex);
		} catch (IOException ex) {
			log.println("Transformation time exception: " + ex.getMessage());
			throw new UsageReportException(ex);
		} finally {
			log.println("Transformation time finallizing");
			smothlyClose(sourceFIS);
			// The workbook's temporary files are removed and the workbook closed, also when the
			// parse fails.
			if (getXlsx() != null) {
				getXlsx().dispose();
				smothlyClose(getXlsx());
			}
		}
	}

	@Override
	public void startDocument() throws SAXException {
		log.println("XLSX Creation started.");
		
		// The streaming workbook keeps only the configured window of rows in memory and flushes
		// older ones to temporary files, which is why dispose runs in transform's finally and why
		// autosizing needs column tracking.
		setXlsx(new SXSSFWorkbook(new XSSFWorkbook(XSSFWorkbookType.XLSX), Constants.XLSX_VALUE_ROW_ACCESS_WINDOW));
		setHeaderStyle(XLSXTransformerUtil.createHeaderStyle(xlsx, XLSXTransformerUtil.HEADER2_BACKGROUND_COLOR));
		setValueStyle(XLSXTransformerUtil.createValueStyle(xlsx, XLSXTransformerUtil.VALUES_BACKGROUND_COLOR));
		// Starting at -1 makes the first startElement, the root, land on level 0.
		setCurrentElementLevel(-1);
	}

	@Override
	public void endDocument() throws SAXException {
		FileOutputStream fos = null;
		
		try {
			log.println("Transformation time - writting result");
			// Creates the result file or truncates an existing one before the workbook is written.
			fos = new FileOutputStream(getResult());
			
			getXlsx().write(fos);
			log.println("Transformation time - result wrote");
		} catch (FileNotFoundException ex) {
			log.println("Transformation time exception: " + ex);
			throw new UsageReportException(ex);
		} catch (IOException ex) {
			log.println("Transformation time exception: " + ex);
			throw new UsageReportException(ex);
		} finally {
			smothlyClose(fos);
			smothlyClose(getXlsx());
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		incrementCurrentElementLevel();
		
		// Level 0 is the sheet, 1 a record (row), 2 a field (cell); deeper elements fall to
		// default and are skipped.
		switch (getCurrentElementLevel()) {
		case 0:
			startElementLevel0(qName, attributes);
			break;
		case 1:
			startElementLevel1(qName);
			break;
		case 2:
			startElementLevel2(qName, attributes);
			break;
		default:
			break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		switch (getCurrentElementLevel()) {
		case 0:
			endElementLevel0();
			break;
		case 1:
			endElementLevel1();
			break;
		case 2:
			endElementLevel2();
			break;
		default:
			break;
		}			
		// Decrementing after the dispatch lets each end handler see the same level its start
		// handler saw.
		decrementCurrentElementLevel();
	}

	/* Start/End Elements */
	protected void startElementLevel0(String qName, Attributes attributes) {
		log.println("XLSX Sheet creation: " + qName);
		setCurrentSheet(getXlsx().createSheet(qName));
		
		// The tab colour is set on the underlying XSSF sheet, looked up by the same name, because
		// the streaming sheet wraps it.
		getXlsx().getXSSFWorkbook().getSheet(getCurrentSheet().getSheetName()).setTabColor(XLSXTransformerUtil.indexedColorTo(IndexedColors.LIGHT_ORANGE));
		
		setCurrentSheetRow(0);
		// Tracking has to be turned on before rows are written, since rows already flushed out of
		// the window can no longer be measured when endElementLevel0 autosizes.
		if (isCellExpanded() && (getCurrentSheet() instanceof SXSSFSheet)) {
			((SXSSFSheet)getCurrentSheet()).trackAllColumnsForAutoSizing();
		}
	}

	protected void startElementLevel1(String qName) {
		setCurrentSheetCell(0);
		// For the first record the title row goes at 0 and its values at 1; later records get a
		// single value row at the current row index.
		if (getCurrentSheetRow() == 0) {
			setCurrentSheetTitleRow(getCurrentSheet().createRow(getCurrentSheetRow()));
			setCurrentSheetValueRow(getCurrentSheet().createRow(getCurrentSheetRow() + 1));
		} else {
			setCurrentSheetValueRow(getCurrentSheet().createRow(getCurrentSheetRow()));
		}
	}

	protected void startElementLevel2(String qName, Attributes attributes) {
		if (getCurrentSheetRow() == 0) {
			// A "score" field is headed by its element name, any other field by its name
			// attribute; only the first record's fields become headers, so later records must list
			// their fields in the same order to line up.
			if (qName.equalsIgnoreCase("score")) {
				XLSXTransformerUtil.createCell(getCurrentSheetTitleRow(), headerStyle, qName, getCurrentSheetCell());
			} else {
				XLSXTransformerUtil.createCell(getCurrentSheetTitleRow(), headerStyle, attributes.getValue("name"), getCurrentSheetCell());
			}
		}
	}

	protected void endElementLevel0() {
		if (isCellExpanded()) {
			// Every column of the title row is auto-sized; a sheet without records has none.
			int columns = getCurrentSheetTitleRow() == null ? 0 : getCurrentSheetTitleRow().getLastCellNum();
			for (int i=0; i<columns; i++) {
				// getLastCellNum is one past the last cell index, so with three headers columns is
				// 3 and columns 0 to 2 are sized.
				getCurrentSheet().autoSizeColumn(i);
			}
		}
	}

	protected void endElementLevel1() {
		// The first record also consumed the title row, so it advances by two: records A, B, C
		// land on rows 1, 2 and 3.
		if (getCurrentSheetRow() == 0) { incrementCurrentSheetRow(); }
		incrementCurrentSheetRow();
	}

	protected void endElementLevel2() {
		// The column moves only when a field closes, so all text between a field's start and end
		// goes to one column.
		incrementCurrentSheetCell();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text at other levels, such as whitespace between records, is dropped.
		switch (getCurrentElementLevel()) {
		case 2:
			characters2(ch, start, length);
			break;
		default:
			break;
		}
	}

	/**
	 * SAX may split one text node across several calls. Each call adds its chunk to the cell at the
	 * same column.
	 */
	public void characters2(char[] ch, int start, int length) throws SAXException {
		Cell cell = getCurrentSheetValueRow().getCell(getCurrentSheetCell());
		// With chunks "ab" then "cd" the first call finds no cell and starts from "", the second
		// reads "ab" back, and the cell ends as "abcd".
		String text = (cell == null ? "" : cell.getStringCellValue()) + new String(ch, start, length);
		XLSXTransformerUtil.createCell(getCurrentSheetValueRow(), valueStyle, text, getCurrentSheetCell());
	}

	@Override
	public void setParameter(Parameters parameters) {
		// A missing or non-"true" value gives false, since Boolean.valueOf accepts null.
		setCellExpanded(Boolean.valueOf(parameters.getExtraParameters().get("cell-expanded")));
		setPivotTable(Boolean.valueOf(parameters.getExtraParameters().get("pivot-table")));
	}
	
	/**
	 * Close failures are printed instead of thrown, so inside a finally block they do not replace
	 * an exception already on its way out.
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
	
	//public
	public PrintStream getOut() { return out; }
	public void setOut(PrintStream out) { this.out = out; }

	//protected
	protected SXSSFWorkbook getXlsx() { return xlsx; }
	protected void setXlsx(SXSSFWorkbook xlsx) { this.xlsx = xlsx; }
	protected XSSFCellStyle getHeaderStyle() { return headerStyle; }
	protected void setHeaderStyle(XSSFCellStyle headerStyle) { this.headerStyle = headerStyle; }
	protected XSSFCellStyle getValueStyle() { return valueStyle; }
	protected void setValueStyle(XSSFCellStyle valueStyle) { this.valueStyle = valueStyle; }
	protected Sheet getCurrentSheet() { return currentSheet; }
	protected void setCurrentSheet(Sheet currentSheet) { this.currentSheet = currentSheet; }
	protected int getCurrentElementLevel() { return currentElementLevel; }
	protected void incrementCurrentElementLevel() { setCurrentElementLevel(getCurrentElementLevel() + 1); }
	protected void decrementCurrentElementLevel() { setCurrentElementLevel(getCurrentElementLevel() - 1); }
	private void setCurrentElementLevel(int currentElementLevel) { this.currentElementLevel = currentElementLevel; }
	protected int getCurrentSheetRow() { return currentSheetRow; }
	protected void incrementCurrentSheetRow() { setCurrentSheetRow(getCurrentSheetRow() + 1); }
	private void setCurrentSheetRow(int currentSheetRow) { this.currentSheetRow = currentSheetRow; }
	protected int getCurrentSheetCell() { return currentSheetCell; }
	protected void incrementCurrentSheetCell() { setCurrentSheetCell(getCurrentSheetCell() + 1); }
	private void setCurrentSheetCell(int currentSheetCell) { this.currentSheetCell = currentSheetCell; }
	public File getResult() { return result; }
	protected void setResult(File result) { this.result = result; }
	protected void setCellExpanded(boolean cellExpanded) { this.cellExpanded = cellExpanded; }
	protected boolean isCellExpanded() { return cellExpanded; }

	protected boolean isPivotTable() { return pivotTable; }
	protected void setPivotTable(boolean pivotTable) { this.pivotTable = pivotTable; }

	@Override
	public void setLog(PrintStream log) { this.log = log; }
	public Row getCurrentSheetTitleRow() { return currentSheetTitleRow; }
	public void setCurrentSheetTitleRow(Row currentSheetTitleRow) { this.currentSheetTitleRow = currentSheetTitleRow; }
	public Row getCurrentSheetValueRow() { return currentSheetValueRow; }
	public void setCurrentSheetValueRow(Row currentSheetValueRow) { this.currentSheetValueRow = currentSheetValueRow; }

	/**
	 * Reports parser problems on the given stream; only warnings let the parse go on.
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

			// Throwing here stops parse, and transform wraps the result in a UsageReportException.
			throw new SAXException(message);
		}
	  
		@Override
		public void fatalError(SAXParseException spe) throws SAXException {
			String message = "Fatal Error: " + getParseExceptionInfo(spe);

			throw new SAXException(message);
		}
	}

}
