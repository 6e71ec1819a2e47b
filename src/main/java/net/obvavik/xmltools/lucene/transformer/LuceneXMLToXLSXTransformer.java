package net.obvavik.xmltools.lucene.transformer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.obvavik.xmltools.Constants;
import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.exception.XMLToolsException;
import net.obvavik.xmltools.transformer.XLSXTransformerUtil;
import net.obvavik.xmltools.transformer.XMLTransformer;
import net.obvavik.xmltools.usage.exception.UsageReportException;
import net.obvavik.xmltools.util.StringUtils;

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
 * This transformer create an Excel (XLSX) file from an XML resulting from XML
 * implementation of searches with Lucene.
 * 
 * <p>The mapping is done as follows, counting levels from the starter element:
 * <dl>
 * <dt>level 0</dt>
 * <dd>Selects or creates the sheet.</dd>
 * <dt>level 1</dt>
 * <dd>A new row.</dd>
 * <dt>level 2 (score or element with a name attribute)</dt>
 * <dd>A column headed by "score" or the name attribute value; the text is set to the cell.</dd>
 * </dl>

 * @see XLSXTransformerUtil
 */
public class LuceneXMLToXLSXTransformer extends DefaultHandler implements XMLTransformer {

	public static String PARAMETER_STARTER = "starter";

	/**
   * Use to report the progress of the transformation.
   */
  private PrintStream log;
	
	/**
   * Flag to expand cells when writing.
   */
  private boolean cellExpanded;
	
	/**
   * The output stream. Default set to System.Out
   */
  private PrintStream out;
	
	/**
   * The handler for the output result file.
   */
  private SXSSFWorkbook xlsx;
	
	/**
   * The style use for header.
   */
  private XSSFCellStyle headerStyle;
	
	/**
   * The style use for normal value.
   */
  private XSSFCellStyle valueStyle;
	
	/**
   * The sheet currently being filled.
   */
  private Sheet currentSheet;
	
	/**
   * The row number currently being filled in the sheet.
   */
  private int currentSheetRow;
	
	/**
   * The reference to the row used for the titles in the current sheet.
   */
  private Row currentSheetTitleRow;
	
	/**
   * The reference to the row used for the values in the current sheet.
   */
  private Row currentSheetValueRow;
	
	/**
   * The column number currently being filled in the sheet and row.
   */
  private int currentSheetCell;
  
  /**
   * Keep track of the current deep level. 
   */
  private int currentElementLevel;
  
  /**
   * If false, it will ignore all events until the starter element is reached.
   */
  private boolean reachStarter = false;
  
  private String starter;
  
  private boolean avoidCurrent = false;
  
  /**
   * True until the first text of the current field arrives.
   */
  private boolean newField;
  
  private boolean isResultTemplate;
  
  /**
   * Header names mapped to their column position.
   */
  private Map<String,Short> headerRowPosition =  new HashMap<String,Short>();
	
	/**
   * The file result.
   */
  private File result;
	
	/* (non-Javadoc)
	 * @see net.obvavik.xmltools.Transformer#transform(java.io.File, java.io.File)
	 */
	@Override
	public void transform(File source, File result){
		// Without a log stream, progress goes to System.err and parse warnings go to System.out.
		if(this.log == null) this.log = System.err;
		this.log.println("Transformation started");
		
		FileInputStream sourceFIS = null;
		if(this.getOut() == null) this.setOut(System.out);
		this.setResult(result);
		try {
			 sourceFIS = new FileInputStream(source);
			// Create a SAX XML Reader
      XMLReader xmlReader = XMLReaderFactory.createXMLReader();
      // External entity and DTD loading are switched off before parsing starts, so the input
      // cannot pull in outside resources.
      disableExternalEntities(xmlReader);
      // Set the ErrorHandler on the XMLReader
      xmlReader.setErrorHandler(new ReporterErrorHandler(this.out));
      // Set the ContentHandler
      xmlReader.setContentHandler(this);
      // Parse
      this.log.println("Transformation: started the parsing");
      // Parsing drives the whole conversion through the SAX callbacks below. The workbook is
      // created in startDocument and written to the result file in endDocument, so the result must
      // be set before this call.
      xmlReader.parse(new InputSource(sourceFIS));
      this.log.println("Transformation time finished");
		} catch (UsageReportException ex) {
			this.log.println("Transformation time exception: "+ex.getMessage());
			// Every failure is logged and then rethrown as a UsageReportException, so the caller
			// sees a single exception type.
			throw  new UsageReportException(ex);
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
			// The input stream is always closed, even when parsing fails, and so is the workbook,
			// once its temporary files are removed.
			this.smothlyClose(sourceFIS);
			if(this.getXlsx() != null){
				this.getXlsx().dispose();
				this.smothlyClose(this.getXlsx());
			}
		}
		
	}

	/**
	 * Turns off external entity and DTD loading where the parser supports it.
	 */
	private static void disableExternalEntities(XMLReader xmlReader) {
		setFeatureQuietly(xmlReader, "http://xml.org/sax/features/external-general-entities", false);
		setFeatureQuietly(xmlReader, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeatureQuietly(xmlReader, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	/**
	 * Parsers that do not know a feature throw SAXException. That is ignored here so that parsing
	 * can still go ahead with the parser's defaults.
	 */
	private static void setFeatureQuietly(XMLReader xmlReader, String feature, boolean value) {
		try {
			xmlReader.setFeature(feature, value);
		} catch (SAXException ex) {
			// feature not supported by this parser
		}
	}
	
	@Override
	public void startDocument() throws SAXException {
		try {
			log.println("XLSX Creation started.");
			// If the result is flagged as a template, createWorkbook reads the existing result
			// file here, before endDocument overwrites it.
			this.setXlsx(this.createWorkbook());
			this.setHeaderStyle(XLSXTransformerUtil.createHeaderStyle(this.xlsx,XLSXTransformerUtil.HEADER2_BACKGROUND_COLOR));
			this.setValueStyle(XLSXTransformerUtil.createValueStyle(this.xlsx, XLSXTransformerUtil.VALUES_BACKGROUND_COLOR));
			// The level starts at -1 so that the first handled element, the starter, is counted as
			// level 0.
			this.setCurrentElementLevel(-1);
		} catch (FileNotFoundException ex) {
			this.getOut().println("File not Found Exception: "+ex.getMessage());
			throw new XMLToolsException("File not Found Exception: "+ex.getMessage());
		} catch (IOException ex) {
			this.getOut().println("IOException: "+ex.getMessage());
			throw new XMLToolsException("IOException: "+ex.getMessage());
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
		FileOutputStream fos = null;
		try {
			log.println("Transformation time - writting result");
			fos = new FileOutputStream(this.getResult());
			this.getXlsx().write(fos);
			log.println("Transformation time - result wrote");
		} catch (FileNotFoundException ex) {
			log.println("Transformation time exception: "+ex);
			throw new UsageReportException(ex);
		} catch (IOException ex) {
			log.println("Transformation time exception: "+ex);
			throw new UsageReportException(ex);
		} finally {
			this.smothlyClose(fos);
			// The streaming workbook is closed only after it has been written, because writing
			// needs the rows it has flushed.
			this.smothlyClose(this.getXlsx());
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		
		//only handle elements once the starter element has been reached
		if(this.started(qName)){
			this.incrementCurrentElementLevel();
			
			switch (this.getCurrentElementLevel()) {
				case 0:
					this.startElementLevel0(qName,attributes);
					break;
				case 1:
					this.startElementLevel1(qName);
				    break;
				case 2:
					this.startElementLevel2(qName,attributes);
					break;
				default:
					break;
			}
		}
		
	}
	
  @Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(this.started(qName)){
			switch (this.getCurrentElementLevel()) {
				case 0:
					this.endElementLevel0();
					break;
				case 1:
					this.endElementLevel1();
				  break;
				case 2:
					this.endElementLevel2();
					break;
				default:
					break;
			}
			// The level is decremented only after dispatch, so the end handlers see the same level
			// as the matching start.
			this.decrementCurrentElementLevel();
			this.finished(qName);
		}
		
	}
	
	protected void startElementLevel0(String qName, Attributes attributes){
		
		log.println("XLSX Sheet creation: "+qName);
		
		//Checking if there are others sheets with the one that we want to insert In.
		if(this.getXlsx().getNumberOfSheets() > 0) {
			//reuse the first sheet
			this.setCurrentSheet(this.getXlsx().getSheetAt(0));
		} else {
			//add sheet
			this.setCurrentSheet(this.getXlsx().createSheet(qName));
			//set the tab color.
			this.getXlsx().getXSSFWorkbook().getSheet(this.getCurrentSheet().getSheetName()).setTabColor(XLSXTransformerUtil.indexedColorTo(IndexedColors.LIGHT_ORANGE));
		}
		
		// Columns must be tracked before any rows are flushed out of the streaming window.
		// Otherwise autoSizeColumn in endElementLevel0 cannot measure them.
		if(this.isCellExpanded() && this.getCurrentSheet() instanceof SXSSFSheet ){
			((SXSSFSheet)this.getCurrentSheet()).trackAllColumnsForAutoSizing();
		}
		
		// A starter element that occurs again goes on under the headers and rows written so far.
		if(this.getCurrentSheetRow() > 0){
			return;
		}
		
		//checking if current sheet1 already has a header. 
		Row headers = this.getXlsx().getXSSFWorkbook().getSheet(this.getCurrentSheet().getSheetName()).getRow(this.getCurrentSheetRow());
		if(headers != null){
			//populate map if previuos headers.
			Iterator<Cell> it = headers.cellIterator();
			short position = 0;
			while(it.hasNext()){
				Cell cell = it.next();
				//keep the order and header info in a map to future population of row values
				 this.getHeaderRowPosition().put(cell.getStringCellValue(), position++);
			}
			//use the existing header row as title row
			this.setCurrentSheetTitleRow(headers);
			//set Current SheetRow to 1 to start to write values under the headers.
			//assuming that current sheet has only 1 line of header
			this.setCurrentSheetRow(1);
		} else {
			//create title row
			this.setCurrentSheetTitleRow(this.getCurrentSheet().createRow(this.getCurrentSheetRow()));
			//set Current SheetRow to 0 so the headers are written first.
			this.setCurrentSheetRow(0);
		}
		
		 
	}
	
	/**
	 * In a new sheet, the first record re-creates the title row at 0 and puts its values in row 1.
	 * Later records write only a value row, at currentSheetRow.
	 */
	protected void startElementLevel1(String qName){
		this.setCurrentSheetCell(0);
		if(this.getCurrentSheetRow()==0){
			this.setCurrentSheetTitleRow(this.getCurrentSheet().createRow(this.getCurrentSheetRow()));
			this.setCurrentSheetValueRow(this.getCurrentSheet().createRow(this.getCurrentSheetRow()+1));
		} else {
			this.setCurrentSheetValueRow(this.getCurrentSheet().createRow(this.getCurrentSheetRow()));
		}
	}
	
	protected void startElementLevel2(String qName, Attributes attributes){
		// While the row is still 0, each field adds a header in order. The key is "score" or the
		// name attribute, so the first record fixes the column set.
		this.setNewField(true);
		if(this.getCurrentSheetRow()==0){
			//if never been ran
			// A field repeated in the first record goes back to its column, as in later records.
			Short position = this.getHeaderRowPosition().get(qName.equalsIgnoreCase("score") ? "score" : attributes.getValue("name"));
			this.setCurrentSheetCell(position != null ? position : this.getHeaderRowPosition().size());
			if(position == null && qName.equalsIgnoreCase("score")){
					this.getHeaderRowPosition().put("score", (short) this.getCurrentSheetCell());
					XLSXTransformerUtil.createCell(this.getCurrentSheetTitleRow(), this.headerStyle, qName, this.getCurrentSheetCell());
			} else if(position == null) {
				this.getHeaderRowPosition().put(attributes.getValue("name"), (short) this.getCurrentSheetCell());
				XLSXTransformerUtil.createCell(this.getCurrentSheetTitleRow(), this.headerStyle, attributes.getValue("name"), this.getCurrentSheetCell());
			}
			
		} else {
			// if its not first time
			String key = null;
			if(qName.equalsIgnoreCase("score")){
				key = qName;
			}else{
				key = attributes.getValue("name");
			}
			// Later records place each field by header name rather than by order. A field with no
			// matching header sets avoidCurrent, and its text is then dropped in characters.
			Short position = this.getHeaderRowPosition().get(key);
			if(position != null){
				//Reset header attributes for each row inserted.
				this.setCurrentSheetCell(position);
				// avoidCurrent is cleared only when a field matches. An unmatched field therefore
				// also suppresses text until the next matched field.
				this.setAvoidCurrent(false);
			}else{
				//skip current column and rows, because it don't match for any header otherwise user can make mistakes. 
				this.setAvoidCurrent(true);
			}
		}
	}
	
	protected void endElementLevel0(){
		if(this.isCellExpanded()){
      // Auto-sizing runs over every column of the title row once the sheet element ends.
      for (int i = 0; i < this.getCurrentSheetTitleRow().getLastCellNum(); i++) {
        this.getCurrentSheet().autoSizeColumn(i);
      }
    }
	}
	
	protected void endElementLevel1(){
		// The first record moves the row on by two because it uses rows 0 and 1. For example, the
		// first record leaves the row at 2, so the next values go to row 2, then 3.
		if(this.getCurrentSheetRow()==0){
			this.incrementCurrentSheetRow();
		}
		this.incrementCurrentSheetRow();
	}
	
	protected void endElementLevel2(){
		// Moving the cell index on after each field keeps first-record headers and values aligned.
		// For later records, the index is overwritten by the header lookup.
		this.incrementCurrentSheetCell();
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Only text at level 2 is written. Text at other levels, and text before the starter, is
		// ignored.
		if(this.isReachStarter() && !this.isAvoidCurrent()){
			switch(this.getCurrentElementLevel()){
			case 2:
				this.characters2(ch, start, length);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * SAX may deliver one text node in several chunks, which are put together, and a field may
	 * repeat: the text of a repeated field is joined to the cell's value with ";".
	 */
	public void characters2(char[] ch, int start, int length) throws SAXException{
		Cell cell = this.getCurrentSheetValueRow().getCell(this.getCurrentSheetCell());
		if(cell == null){
			XLSXTransformerUtil.createCell(this.getCurrentSheetValueRow(), this.valueStyle, new String(ch, start, length), this.getCurrentSheetCell());
		}else {
			String text = XLSXTransformerUtil.getCellValueAsString(cell);
			cell.setCellValue(text+(this.isNewField() ? ";" : "")+new String(ch, start, length));
		}
		this.setNewField(false);
	}
	
	/* (non-Javadoc)
	 * @see net.obvavik.xmltools.Transformer#setParameter(net.obvavik.xmltools.Parameters)
	 */
	@Override
	public void setParameter(Parameters parameters) {
		// A missing parameter gives Boolean.valueOf(null), which is false.
		this.setCellExpanded(Boolean.valueOf(parameters.getExtraParameters().get("cell-expanded")));
		this.setResultTemplate(Boolean.valueOf(parameters.getExtraParameters().get("result-is-template")));
		// A null or empty starter makes every element eligible from the start of the document.
		this.setStarter(parameters.getExtraParameters().get(PARAMETER_STARTER));
	}
	
	protected SXSSFWorkbook createWorkbook() throws IOException{
		SXSSFWorkbook workbook = null;
		if(this.isResultTemplate()){
			try (InputStream in = new FileInputStream(this.getResult())) {
				// The streaming row window: only the most recent 500 rows stay in memory, and
				// older rows are flushed to disk.
				workbook =  new SXSSFWorkbook(new XSSFWorkbook(in), Constants.XLSX_VALUE_ROW_ACCESS_WINDOW);
			}
		}else{
			workbook =  new SXSSFWorkbook(new XSSFWorkbook(XSSFWorkbookType.XLSX),Constants.XLSX_VALUE_ROW_ACCESS_WINDOW);
		}
		return workbook;
	}
	
	protected void smothlyClose(Closeable io){
		if(io!=null){
			try {
				io.close();
			} catch (IOException ex) {
				this.getOut().print("Tried to close an IO: "+ex.getMessage());
			}
		}
	}
	
	/**
	 * Handling stops once the starter element closes. This comparison is case-sensitive.
	 */
	protected boolean finished(String currentElement) {
    if (this.isReachStarter() && !StringUtils.isBlank(this.getStarter()) && this.getStarter().equals(currentElement)) {
      this.setReachStarter(false);
    }
    return this.isReachStarter();
  }

  /**
   * When the starter is null or empty, every element is handled from the root onward. Otherwise
   * all events are ignored until an element whose name matches the starter, ignoring case, opens.
   */
  protected boolean started(String currentElement) {
    if (this.isReachStarter()) {
      return true;
    } else {
      if (this.getStarter() != null && !this.getStarter().isEmpty()) {
        if (this.getStarter().equalsIgnoreCase(currentElement)) {
          this.setReachStarter(true);
          return true;
        }
        return false;
      } else {
        this.setReachStarter(true);
        return true;
      }
    }
  }
	
	public PrintStream getOut() {
		return out;
	}
	public void setOut(PrintStream out) {
		this.out = out;
	}
	protected SXSSFWorkbook getXlsx() {
		return xlsx;
	}
	protected void setXlsx(SXSSFWorkbook xlsx) {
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
		this.setCurrentElementLevel(this.getCurrentElementLevel()+1);
	}
	protected void decrementCurrentElementLevel(){
		this.setCurrentElementLevel(this.getCurrentElementLevel()-1);
	}
	private void setCurrentElementLevel(int currentElementLevel) {
		this.currentElementLevel = currentElementLevel;
	}
	protected int getCurrentSheetRow() {
		return currentSheetRow;
	}
	protected void incrementCurrentSheetRow() {
		this.setCurrentSheetRow(this.getCurrentSheetRow()+1);
	}
	private void setCurrentSheetRow(int currentSheetRow) {
		this.currentSheetRow = currentSheetRow;
	}
	protected int getCurrentSheetCell() {
		return currentSheetCell;
	}
	protected void incrementCurrentSheetCell() {
		this.setCurrentSheetCell(this.getCurrentSheetCell()+1);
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
  
  @Override
  public void setLog(PrintStream log) {
    this.log = log;
  }
  
  /**
   * Default HandlerError class
   *
   */
  private static class ReporterErrorHandler implements ErrorHandler {

	  /**
	   * Target to report errors found wwhile parsing the XML input document.
	   */
    private PrintStream out;
     
    /**
     * Default constructor.
     * @param out error traget stream.
     */
    ReporterErrorHandler(PrintStream out) {
        this.out = out;
    }

    private String getParseExceptionInfo(SAXParseException spe) {
        String systemId = spe.getSystemId();
        if (systemId == null) {
        	 systemId = "null";
        }
        // Print the error line and column numbers.
        StringBuilder info = new StringBuilder("URI="+systemId);
        info.append('L');
        info.append(spe.getLineNumber());
        // A column number of -1 means the parser does not know the column, so it is left out.
        if (spe.getColumnNumber() != -1) {
          info.append(" C");
          info.append(spe.getColumnNumber());
        }
        // Print the error message.
        info.append(" : ");
        info.append(spe.getMessage());
        return info.toString();
    }

    // The following methods are standard SAX ErrorHandler methods.
    // See SAX documentation for more info.
    @Override
	  public void warning(SAXParseException spe) throws SAXException {
         // Warnings are only printed, and parsing continues.
         this.out.println("Warning: " + this.getParseExceptionInfo(spe));
    }

    @Override
    public void error(SAXParseException spe) throws SAXException {
        String message = "Error: " + this.getParseExceptionInfo(spe);
        // Throwing on recoverable errors, as well as on fatal ones, stops the parse. transform
        // then wraps the failure in a UsageReportException.
        throw new SAXException(message);
    }

    @Override
    public void fatalError(SAXParseException spe) throws SAXException {
        String message = "Fatal Error: " + this.getParseExceptionInfo(spe);
        throw new SAXException(message);
    }

}

  public Row getCurrentSheetTitleRow() {
    return currentSheetTitleRow;
  }

  public void setCurrentSheetTitleRow(Row currentSheetTitleRow) {
    this.currentSheetTitleRow = currentSheetTitleRow;
  }

  public Row getCurrentSheetValueRow() {
    return currentSheetValueRow;
  }

  public void setCurrentSheetValueRow(Row currentSheetValueRow) {
    this.currentSheetValueRow = currentSheetValueRow;
  }

  protected boolean isReachStarter() {
    return reachStarter;
  }

  protected void setReachStarter(boolean reachStarter) {
    this.reachStarter = reachStarter;
  }

  private String getStarter() {
    return starter;
  }

  public void setStarter(String starter) {
    this.starter = starter;
  }

  protected Map<String, Short> getHeaderRowPosition() {
    return headerRowPosition;
  }

  public boolean isAvoidCurrent() {
    return avoidCurrent;
  }

  public void setAvoidCurrent(boolean avoidCurrent) {
    this.avoidCurrent = avoidCurrent;
  }
  
  protected boolean isNewField() {
    return newField;
  }

  protected void setNewField(boolean newField) {
    this.newField = newField;
  }

  public boolean isResultTemplate() {
    return isResultTemplate;
  }

  public void setResultTemplate(boolean isResultTemplate) {
    this.isResultTemplate = isResultTemplate;
  }
	
}
