package net.obvavik.xmltools.ps.transformer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.exception.XMLToolsException;
import net.obvavik.xmltools.transformer.XLSXTransformerUtil;
import net.obvavik.xmltools.transformer.XMLTransformer;
import net.obvavik.xmltools.util.FileUtils;
import net.obvavik.xmltools.util.StringUtils;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Creates a clean .xlsx from a group activity ObvaVik content.
 * 
 * This transformer create a spreadsheet from the root activity node within a 
 * given content. It considers only one activity node per content.
 * 
 * The structure of an activity is like this (some elements what are not of
 * interest here were removed).
 * 
 * <activity name="creation">
 *  <uri displaytitle="ProjectPlan/PSML/acceptance_tests.campaign" path="/web/planning/activity/PSML/acceptance_tests.campaign.psml" id="506pXSC4N7" seenrecs="104"/>
 * </activity>
 * <activity name="fragment">
 *  <uri displaytitle="Web-Inf/jars/component" path="/web/planning/activity/Web-Inf/jars/component.psml" id="506pVfH-N7" seenrecs="104"/>
 * </activity>
 *
 */
public class ActivityToXLSXTransformer extends DefaultHandler implements XMLTransformer {
  /**
   * Name of the extra parameter holding the web site URL.
   */
  public static final String EXTRA_PARAMETER_WEB_SITE_URL = "web-site-url";

  /**
   * The standard Jave File Printer
   */
  private PrintStream out;

  /**
   * Where the result will be fit
   */
  private Workbook xlsx;

  /**
   * Style used on header cells
   */
  private XSSFCellStyle headerStyle;

  /**
   * Style used on normal value cells
   */
  private XSSFCellStyle valueStyle;
  
  /**
   * Style used on hyperlink value cells
   */
  private XSSFCellStyle hyperlinkStyle;

  /**
   * It shows if arrives to the right content. I.e. skip the administration area.
   */
  private boolean reachRightContent = false;

  /**
   * It shows if arrives to the activity do be transformed. I.e. skip other activities.
   */
  private boolean reachActivity = false;

  /**
   * It shows if arrives to membership. Member name need to be transformed.
   */
  private boolean reachMember = false;

  /**
   * Where the activities are sent.
   */
  private Sheet activitySheet;
  
  /**
   * Row receiving cells. It is replaced by a clone for each sibling activity or xlink.
   */
  private Row activityCurrentRow;
  /**
   * The position of the next available row for the activity sheet.
   */
  private int activityNextRowPosition;
  
  /**
   * Next column to write in the current activity row.
   */
  private int activitySheetNextCell;
  
  /**
   * Column of the activity type, where rows cloned for sibling activities resume.
   */
  private int activityCellStartPosition;
  
  /**
   * Column of the first xlink cell, where rows cloned for sibling xlinks resume.
   */
  private int xlinkCellStartPosition;
  
  /**
   * Last column index that padding fills, inclusive.
   */
  private int activityMaxCell;
  
  /**
   * Column overwritten with the xref ObvaVik URL.
   */
  private int cellPositionLocationActivity;
  
  /**
   * Activity name after conversion. It chooses the URL form for xlink rows.
   */
  private String currentActivityType;
  
  /**
   * Id of the current uri, used to build the ObvaVik links.
   */
  private String currentActivityUriid;
  
  /**
   * Where the members are sent.
   */
  private Sheet memberSheet;

  private Row memberCurrentRow;  
  /**
   * The position of the next available row for the member sheet.
   */
  private int memberNextRowPosition;
  
  private int memberSheetCell;

  /**
   * The result file.
   */
  private File result;
  
  /**
   * It shows if it is expanded.
   */
  private boolean cellExpanded;
  
  /**
   * It shows if the file received is the template. If true, the template who need to be transformed should be the 
   * local file to be passed
   */
  private boolean isResultTemplate;
  
  private PrintStream log;
  
  private String obvavikURL;
  
  private String webSiteURL;
  
  private String groupUriPath;
  
  /**
   * Name of the last element whose end tag was seen. It is null until the first end tag.
   */
  private String previousElement;

  
  
  /**
   * Set by the first activity element, which fills the Info sheet instead of a row.
   */
  private boolean rootActivityFound;
  
  /**
   * The template used by the transformer.
   */
  private static final String TEMPLATE = "net/obvavik/xmltools/ps/template/activity_template.xlsm";


  /**
   * The fixed formula used to link the member id with his/her name.
   */
  private static final String MEMBER_NAME_FORMULA = "VLOOKUP([id],member!A:B,2,FALSE)";
  
  
  /**
   * @see net.obvavik.xmltools.transformer.XMLTransformer#transform(java.io.File, java.io.File)
   */
  @Override
  public void transform(File source, File result) {
    // Log and output fall back to the standard streams, so callers may skip setLog and setOut.
    if (this.log == null)
      this.log = System.err;
    
    this.log.println("Transformation started");
    FileInputStream sourceFIS = null;

    if(this.getOut() == null)
      this.setOut(System.out);

    this.setResult(result);
    try {
      sourceFIS = new FileInputStream(source);

      // be ready for the parsing
      XMLReader xmlReader = XMLReaderFactory.createXMLReader();
      // external entities are never resolved
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // Warnings are only printed. Errors and fatal errors throw, which ends the parse and reaches
      // the SAXException branch.
      xmlReader.setErrorHandler(new ReporterErrorHandler(this.out));
      xmlReader.setContentHandler(this);
      
      this.log.println("Transformation: started the parsing");
      xmlReader.parse(new InputSource(sourceFIS));
      this.log.println("Transformation time finished");
    } 
    catch(XMLToolsException ex) {
      this.log.println("Transformation time exception: "+ex.getMessage());
      throw new XMLToolsException(ex);
    }
    catch(FileNotFoundException ex) {
      this.log.println("Transformation time exception: "+ex.getMessage());
      throw new XMLToolsException(ex);
    } 
    catch(SAXException ex) {
      this.log.println("Transformation time exception: "+ex.getMessage());
      throw new XMLToolsException(ex);
    }
    catch(IOException ex) {
      this.log.println("Transformation time exception: "+ex.getMessage());
      throw new XMLToolsException(ex);
    }
    finally {
      this.log.println("Transformation time finallizing");
      this.smothlyClose(sourceFIS);
    }
  }

  /**
   * Loads the template workbook and creates the cell styles.
   *
   * @throws org.xml.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   */
  @Override
  public void startDocument() throws SAXException {
    this.log.println("XLSX Creation started.");
    InputStream in = null;
    try {
      
      in = this.getTemplateInputStream();
      
      // The whole template is read into memory before its stream is closed. The styles below
      // belong to this workbook and cannot be reused with another one.
      this.setXlsx(new XSSFWorkbook(in));
            
      // creates the cell styles used over the file
      this.setHeaderStyle(XLSXTransformerUtil.createHeaderStyle(this.xlsx, XLSXTransformerUtil.HEADER2_BACKGROUND_COLOR));
      this.setValueStyle(XLSXTransformerUtil.createValueStyle(this.xlsx, XLSXTransformerUtil.VALUES_BACKGROUND_COLOR));
      this.setHyperlinkStyle(XLSXTransformerUtil.createHyperlinkValueStyle(this.xlsx, XLSXTransformerUtil.VALUES_BACKGROUND_COLOR));
    } 
    catch(FileNotFoundException ex) {
      this.getOut().println("File not Found Exception: "+ex.getMessage());
      throw new XMLToolsException("File not Found Exception: "+ex.getMessage());
    } 
    catch(IOException ex) {
      this.getOut().println("IOException: "+ex.getMessage());
      throw new XMLToolsException("IOException: "+ex.getMessage());
    }
    finally {
      FileUtils.smothlyClose(in);
    }
 

  }

  /**
   * Adds the conditional formatting and writes the workbook to the result file.
   *
   * @throws org.xml.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   */
  @Override
  public void endDocument() throws SAXException {
    FileOutputStream fos = null;
    try{
      // Row 0 is the header, so the next position minus one is the number of data rows written.
      this.log.println("Total Row Count:"+(this.getActivityNextRowPosition()-1));
      // Formatting is added only when more than one data row exists. Row 0 is the header, so a
      // next position of 3 means data rows 1 and 2. The ranges start at spreadsheet row 2 and end
      // at the next position, the last data row's spreadsheet number.
      if(this.getActivityNextRowPosition() > 2) {
        // add conditional formatting to define the time colors
      XLSXTransformerUtil.addFontColorConditionalFormatting(this.getActivitySheet(), ComparisonOperator.EQUAL, "H2", XLSXTransformerUtil.VALUES_BACKGROUND_COLOR, "J2:J"+this.getActivityNextRowPosition());
      XLSXTransformerUtil.addFontColorConditionalFormatting(this.getActivitySheet(), ComparisonOperator.EQUAL, "I2", XLSXTransformerUtil.VALUES_BACKGROUND_COLOR, "K2:K"+this.getActivityNextRowPosition());
      }
      this.log.println("Transformation time - writting result");
      fos = new FileOutputStream(this.getResult());

      this.getXlsx().write(fos);
      this.log.println("Transformation time - result wrote");
    }
    catch(FileNotFoundException ex) {
      this.log.println("Transformation time exception: "+ex);
      throw new XMLToolsException(ex);
    } 
    catch(IOException ex) {
      this.log.println("Transformation time exception: "+ex);
      throw new XMLToolsException(ex);
    } 
    finally {
      this.smothlyClose(fos);
      // Only a streaming workbook has temporary files to dispose of. Disposal runs after the
      // output stream is closed, even when writing fails.
      if(this.getXlsx() instanceof SXSSFWorkbook)
        ((SXSSFWorkbook)this.getXlsx()).dispose();
    }
  }

  /**
   * Receive notification of the start of an element.
   *
   * @param uri The Namespace URI, or the empty string if the
   *        element has no Namespace URI or if Namespace
   *        processing is not being performed.
   * @param localName The local name (without prefix), or the
   *        empty string if Namespace processing is not being
   *        performed.
   * @param qName The qualified name (with prefix), or the
   *        empty string if qualified names are not available.
   * @param attributes The attributes attached to the element.  If
   *        there are no attributes, it shall be an empty
   *        Attributes object.
   * @throws org.xml.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   * @see org.xml.sax.ContentHandler#startElement
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    if(!this.isReachRightContent())
      this.setReachRightContent(this.isItReachTheContent(qName, attributes));
    
    // The flag is set before the activity handlers run, so the first activity element is handled
    // too and creates the Info sheet.
    if(!this.isReachActivity())
      this.setReachActivity(this.isItReachTheActivity(qName, attributes));
 
    // Activity handlers stop once reachMember is set, so nothing after the memberships element
    // adds activity rows. The membership flag is set after this block, which means the memberships
    // element itself still reaches the activity handlers, and they ignore it by name.
    if(this.isReachActivity() && !this.isReachMember() ) {  
      this.startActivity(qName, attributes);
      
      this.startURI(qName, attributes);
      this.startXlink(qName, attributes);
      this.startXref(qName, attributes);
      this.startImage(qName, attributes);
    }
    
    if(!this.isReachMember())
      this.setReachMember(this.isItReachTheMembership(qName, attributes));
    if(this.isReachMember())
      this.startMember(qName, attributes);
  }

  /**
   * Receive notification of the end of an element.
   *
   * @param uri The Namespace URI, or the empty string if the
   *        element has no Namespace URI or if Namespace
   *        processing is not being performed.
   * @param localName The local name (without prefix), or the
   *        empty string if Namespace processing is not being
   *        performed.
   * @param qName The qualified name (with prefix), or the
   *        empty string if qualified names are not available.
   * @throws org.xml.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   */
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if(this.isReachActivity()) {      
      this.endURI(qName);
      this.endXlink(qName);
    }
    
    // Only end tags update previousElement. When a start handler later finds "activity" or "xlink"
    // here, a sibling of the same kind has just closed, and the new element needs its own row.
    this.setPreviousElement(qName);
  }

  protected void startActivity(String qName, Attributes attributes) {
    if(qName.equalsIgnoreCase("activity")) {
      // Only the first activity element seen fills the Info sheet. Every later activity writes
      // into the Activity sheet.
      if(!this.isRootActivityFound()) {
        this.log.println("XLSX Sheet creation: Info");
        XLSXTransformerUtil.updateInfoSheet(this.getXlsx(), "Info", attributes, this.getHeaderStyle(), this.getValueStyle(), this.isCellExpanded());
        this.setRootActivityFound(true);
      }
      
      else if("activity".equalsIgnoreCase(this.getPreviousElement())) {
        this.finalizeActivityCurrentRow();
        this.setActivitySheetNextCell(this.getActivityCellStartPosition());
        this.setActivityCurrentRow(XLSXTransformerUtil.cloneRow(this.getActivitySheet(), this.getActivityCurrentRow(), this.getActivityNextRowPosition(), this.getActivitySheetNextCell()));
        this.incrementActivityNextRowPosition();
        this.setCurrentActivityType(this.convertAttributeName(attributes.getValue("name")));
        XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), this.getCurrentActivityType(), this.getActivitySheetNextCell());
        this.incrementActivitySheetNextCell(); 
      }
      else {
        // This is the first activity under the current uri. Its column (6, right after the six uri
        // cells) is stored as the restart point for later sibling activities. A uri row must
        // already exist here.
        this.setActivityCellStartPosition(this.getActivitySheetNextCell());
        this.setCurrentActivityType(this.convertAttributeName(attributes.getValue("name")));
        XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), this.getCurrentActivityType(), this.getActivitySheetNextCell());
        this.incrementActivitySheetNextCell();
      }
    }
  }
  
  protected void startURI(String qName, Attributes attributes) {
    if(qName.equalsIgnoreCase("uri")) {
        Row row = null;
        int cellCount = 0;
        // The Activity sheet and its counters are set up on the first uri. Row 0 is left for the
        // header, and activity data starts at row 1.
        if(this.getActivitySheet() == null) {
          this.setActivitySheet(XLSXTransformerUtil.getGenericSheet(this.getXlsx(), "Activity", XLSXTransformerUtil.indexedColorTo(IndexedColors.PALE_BLUE)));
          this.setActivityNextRowPosition(0);
          this.setActivitySheetNextCell(0);
          // skip the header row
          this.incrementActivityNextRowPosition();
          // The column layout is fixed. 0 title, 1 web URL, 2 ObvaVik URL, 3 site, 4-5 created
          // date/time, 6 activity type, 7-8 xlink date/time, 9-10 xlink modified date/time, 11
          // member name formula, 12 ObvaVik URL, 13 content title. Column 12 is rewritten by
          // xref, and 13 is the last padded column.
          this.setCellPositionLocationActivity(12);
          this.setActivityMaxCell(13);
        }   
        cellCount = 0;
        row = this.getActivitySheet().createRow(this.getActivityNextRowPosition());
        this.incrementActivityNextRowPosition();
        this.setCurrentActivityUriid(attributes.getValue("id"));
        // title displaydate
        XLSXTransformerUtil.createCell(row, this.getValueStyle(), attributes.getValue("displaytitle"), cellCount++);
        // url
        String path = attributes.getValue("path");
        String url = this.generateWebURL(path);
        XLSXTransformerUtil.createCellHyperLink(row, this.getHyperlinkStyle(), HyperlinkType.URL, url, url, cellCount++);
        
        // pagemarker
        url = this.generateObvavikURL(this.getCurrentActivityUriid());
        XLSXTransformerUtil.createCellHyperLink(row, this.getHyperlinkStyle(), HyperlinkType.URL, url, url, cellCount++);
          
        // site
        XLSXTransformerUtil.createCell(row, this.getValueStyle(), this.breakPath(path)[0], cellCount++);
        // created_date
        String [] dateTime = this.breakTime(attributes.getValue("datecreated"));
        XLSXTransformerUtil.createCell(row, this.getValueStyle(), dateTime[0], cellCount++);
        // created_time
        XLSXTransformerUtil.createCell(row, this.getValueStyle(), dateTime[1], cellCount++);
           
        dateTime = null;
        url = null;
        path = null;
        
        this.setActivityCurrentRow(row);
        this.setActivitySheetNextCell(cellCount);
        
        
    }
  }
  
  protected void startMember(String qName, Attributes attributes) {
    if(qName.equalsIgnoreCase("member")) {
        Row row = null;
        int cellCount = 0;
        // create the sheet and its header on the first member
        if(this.getMemberSheet() == null) {
          // The sheet takes its name from the element, "member". This is the sheet the member name
          // formula reads in A:B, so its name and its column order (ID, Name) must stay as they
          // are.
          this.setMemberSheet(XLSXTransformerUtil.getGenericSheet(this.getXlsx(), qName, XLSXTransformerUtil.indexedColorTo(IndexedColors.PALE_BLUE)));
          this.setMemberNextRowPosition(0);
          this.setMemberSheetCell(0);
          // create header
          row = this.getMemberSheet().createRow(this.getMemberNextRowPosition());
          this.incrementMemberNextRowPosition();
          XLSXTransformerUtil.createCell(row, this.getHeaderStyle(), "ID", cellCount++);
          XLSXTransformerUtil.createCell(row, this.getHeaderStyle(), "Name", cellCount++);
        }
        
        cellCount = 0;
        row = this.getMemberSheet().createRow(this.getMemberNextRowPosition());
        this.incrementMemberNextRowPosition();
      // member_id
      XLSXTransformerUtil.createCell(row, this.getValueStyle(), Integer.valueOf(attributes.getValue("id")), cellCount++);
      // member_name
      StringBuilder name = new StringBuilder(attributes.getValue("firstname"));
      name.append(" ");
      name.append(attributes.getValue("surname"));
      XLSXTransformerUtil.createCell(row, this.getValueStyle(), name.toString(), cellCount++);

      this.setMemberCurrentRow(row);
      this.setMemberSheetCell(cellCount);
    }
  }
  
  protected void startXlink(String qName, Attributes attributes) {
    if(qName.equalsIgnoreCase("xlink")) {
      // Consecutive xlinks work like consecutive activities. Each later one gets a cloned row and
      // starts again at the column stored for the first xlink (7 when the type sits in 6).
      if("xlink".equalsIgnoreCase(this.getPreviousElement())) {
        this.finalizeActivityCurrentRow();
        this.setActivitySheetNextCell(this.getXlinkCellStartPosition());
        this.setActivityCurrentRow(XLSXTransformerUtil.cloneRow(this.getActivitySheet(), this.getActivityCurrentRow(), this.getActivityNextRowPosition(), this.getActivitySheetNextCell()));
        this.incrementActivityNextRowPosition();
      }
      else {
        this.setXlinkCellStartPosition(this.getActivitySheetNextCell());

      }

      int cellCount = this.getActivitySheetNextCell();
      
      // xlink_created_date   
      String [] dateTime = this.breakTime(attributes.getValue("date"));
      XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), dateTime[0], cellCount++);
      // xlink_created_time
      XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), dateTime[1], cellCount++);
   
      // xlink_modified_date   
      dateTime = this.breakTime(attributes.getValue("modifieddate"));
      XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), dateTime[0], cellCount++);
      // xlink_modified_time
      XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), dateTime[1], cellCount++);
      
      // The member name cell below gets the formula with the member id put in, e.g. member="42"
      // gives "VLOOKUP(42,member!A:B,2,FALSE)": an exact match, in any order of the member sheet.
      dateTime = null;
      
      // member name
      
      XLSXTransformerUtil.createCellFormula(this.getActivityCurrentRow(), this.getValueStyle(),MEMBER_NAME_FORMULA.replace("[id]", attributes.getValue("member")), cellCount++);
      
      XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), this.generateObvavikURL(attributes.getValue("id"), this.getCurrentActivityUriid(), this.getCurrentActivityType()), cellCount++);
      

      XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), attributes.getValue("contenttitle"), cellCount++);

      this.setActivitySheetNextCell(cellCount);        
    }
  }
  
  protected void startXref(String qName, Attributes attributes) {
    if(qName.equalsIgnoreCase("xref")) {
      int cellCount = this.getActivitySheetNextCell();
      String fragment = attributes.getValue("sourcefrag");
      String sourceUriid = attributes.getValue("sourceuriid");
      if(!StringUtils.isBlank(sourceUriid) && !StringUtils.isBlank(fragment)) {
        // For sourceuriid "123" and sourcefrag "2", this gives "123#fragment-2". The same value is
        // passed as both ids, so the URL is "uri/123#fragment-2" for every type except "creation",
        // which uses "comments/".
        String fragmentUriid = sourceUriid+"#fragment-"+fragment;
        // The xref does not add a column. It overwrites column 12 of the current row, so that cell
        // must already exist, either from an xlink or from padding.
        Cell cell = this.getActivityCurrentRow().getCell(this.getCellPositionLocationActivity());
        cell.setCellValue(this.generateObvavikURL(fragmentUriid,fragmentUriid,this.getCurrentActivityType()));
        
        
        fragmentUriid = null;
      }
   
      fragment = null;
      sourceUriid = null;
      
  
      this.setActivitySheetNextCell(cellCount);        
    }
  }
  
  protected void startImage(String qName, Attributes attributes) {
    if(qName.equalsIgnoreCase("image")) {
    }
  }
  
  protected void endURI(String qName) {
    // A uri with no activity or xlink children is padded up to column 13 when it closes, so every
    // row has the same set of cells.
    if(qName.equalsIgnoreCase("uri")) {
     if(this.getActivitySheetNextCell() <= this.getActivityMaxCell())
      this.finalizeActivityCurrentRow();
    }

  }
  
  protected void endXlink(String qName) {
    if(qName.equalsIgnoreCase("xlink")) {
  
    }

  }
  
  /**
   * Writes empty value-styled cells from the next free column through the last column, both
   * inclusive. For example, next cell 6 and max 13 fill 6 to 13. Nothing happens when the row is
   * already complete.
   */
  protected void finalizeActivityCurrentRow() {
    if(this.getActivitySheetNextCell() <= this.getActivityMaxCell())
      for(int i = this.getActivitySheetNextCell(); i <= this.getActivityMaxCell(); i++)
        XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), "", i);
  }
  /**
   * Breaks the path of a file in tis directory e file elements.
   * 
   * @param pathAndFile a path or a file showing its path
   * 
   * @return a two position string array. At the first is the directory and the seconds is its last element.
   * If the string passed is null it will return both positions as "".
   */
  protected String[] breakPath(String pathAndFile) {
    String[] result = {"", ""};
    
    if(pathAndFile != null && !pathAndFile.trim().isEmpty()) {
      // check the last '/'
      int position = pathAndFile.lastIndexOf("/")+1;
      if(position > 0) {
        result[0]=pathAndFile.substring(0, position);
        result[1]=pathAndFile.substring(position);
      }
    }
    
    return result;
  }
  
  /**
   * Breaks an ISO8601 string in two, date and time.
   * 
   * @param iso8601 a iso8601 string
   * 
   * @return a two position string array. At the first is th date and at the second is the time.
   * If the string passed is null it will return both positions as "".
   */
  protected String[] breakTime(String iso8601) {
    String[] result = {"", ""};
    
    if(iso8601 != null && !iso8601.trim().isEmpty()) {
      // check the 'T'
      int position = iso8601.lastIndexOf("T");
      if(position > 0) {
        result[0]=iso8601.substring(0, position);
        result[1]=iso8601.substring(position+1);
      }
    }

    return result;
  }
  
  /**
   * Check if it is at the right place with the content.
   * Right now it is found when it reaches <content id="group-document-activity">.
   * When there is only a activity inside it will be enough to be found
   *  
   * @param qName the element name
   * @param attributes the element attributes
   * @return true if it is at the right place
   */
  protected boolean isItReachTheContent(String qName, Attributes attributes) {
    boolean isReach = false;

    String id = attributes.getValue("id");
    if(qName.equalsIgnoreCase("content") && (id != null && id.equals("group-document-activity"))) {
      isReach = true;
    } else if(this.isItReachTheActivity(qName, attributes))
      isReach = true;
    
    
    return isReach;
  }
  
  /**
   * Check if it arrives to the activity which we want to transform.
   * It is always at the first activity node.
   *  
   * @param qName the element name
   * @param attributes the element attributes
   * @return true if it is at the right place
   */
  protected boolean isItReachTheActivity(String qName, Attributes attributes) {
    boolean isReach = false;
    
    if(qName.equals("activity"))
      isReach = true;
    
    return isReach;
  }
  
  /**
   * Check if it arrives to the membership area. The basic one.
   *  
   * @param qName the element name
   * @param attributes the element attributes
   * @return true if it is at the right place
   */
  protected boolean isItReachTheMembership(String qName, Attributes attributes) {
    boolean isReach = false;
    
    if(qName.equals("memberships"))
      isReach = true;
    
    return isReach;
  }
  
  /**
   * Every occurrence of the group path and of ".psml" is removed. With site "<site>/", group path
   * "/web/planning/activity/" and path "/web/planning/activity/PSML/x.psml", the URL is
   * "<site>/PSML/x". The result is "" when any of the three is blank.
   */
  protected String generateWebURL(String path) {
    String url = "";
    if(!StringUtils.isBlank(path) && !StringUtils.isBlank(this.getWebSiteURL()) && !StringUtils.isBlank(this.getGroupUriPath())) {
      url = this.getWebSiteURL() +path.replace(this.getGroupUriPath(), "").replace(".psml", "");
    }
    
    return url;
  }
  
  /**
   * The one-argument form always gives "uri/" plus uriid, because the empty type matches no
   * special case.
   */
  protected String generateObvavikURL(String uriid) {
    return this.generateObvavikURL(uriid, null, "");
  }
  
  /**
   * "creation" links to "comments/" plus uriid. "edit" and "reference" (an xref activity) link to
   * "uri/" plus sourceUriid.
   * Other types link to "uri/" plus uriid. The result is "" when uriid or the group URL is blank,
   * or when activityType is null. The group URL already ends with '/'.
   */
  protected String generateObvavikURL(String uriid, String sourceUriid, String activityType) {
    String url = "";
    String middle = "";
    String linkedUriid = uriid;
    if(!StringUtils.isBlank(uriid) && !StringUtils.isBlank(this.getObvavikURL()) && activityType != null) {
      middle = "uri/";
      if(activityType.equals("creation"))
        middle = "comments/";
      else if(activityType.equals("edit") || activityType.equals("reference"))
        linkedUriid = sourceUriid;
      url = this.getObvavikURL() + middle + linkedUriid;
    }
    
    return url;
  }
  
  /**
   * The name attribute must be present. "xref" in any case becomes "reference", and other names
   * pass through unchanged.
   */
  protected String convertAttributeName(String attributeValue) {
    String name = attributeValue;
    if(name.equalsIgnoreCase("xref"))
      name = "reference";
    
    return name;
  }
  
  protected InputStream getTemplateInputStream() throws FileNotFoundException {
    InputStream in = null;
    // When the result is also the template, the result file is read here and overwritten in
    // endDocument. That only works because startDocument loads the whole workbook and closes this
    // stream before anything is written.
    if(this.isResultTemplate())
      in = new FileInputStream(this.getResult());
    else {
      ClassLoader classLoader = getClass().getClassLoader();
      in = classLoader.getResourceAsStream(TEMPLATE);

    }
    return in;
  }
  /**
   * Private centralized method for closring off the IO
   * 
   * @param io an IO to be closed
   */
  protected void smothlyClose(Closeable io) {
    if(io != null) {
      try {
        io.close();
      } catch(IOException ex) {
        this.getOut().print("Tried to close an IO: " + ex.getMessage());
      }
    }
  }
  
  /**
   * The URLs and the group path always end with '/' when not blank, which the concatenation in the
   * URL builders relies on. A blank group path becomes "", so web URLs come out empty. Missing
   * boolean parameters read as false.
   */
  @Override
  public void setParameter(Parameters parameters) {
    this.setCellExpanded(Boolean.valueOf(parameters.getExtraParameters().get("cell-expanded")));
    this.setResultTemplate(Boolean.valueOf(parameters.getExtraParameters().get("result-is-template")));
    this.setObvavikURL(parameters.getExtraParameters().get("group-url"));
    if(!StringUtils.isBlank(this.getObvavikURL()) && this.getObvavikURL().charAt(this.getObvavikURL().length()-1) != '/')
      this.setObvavikURL(this.getObvavikURL()+"/");
    this.setWebSiteURL(parameters.getExtraParameters().get(EXTRA_PARAMETER_WEB_SITE_URL));
    if(!StringUtils.isBlank(this.getWebSiteURL()) && this.getWebSiteURL().charAt(this.getWebSiteURL().length()-1) != '/')
      this.setWebSiteURL(this.getWebSiteURL()+"/");
    this.setGroupUriPath(parameters.getExtraParameters().get("group-uri-path"));
    if(!StringUtils.isBlank(this.getGroupUriPath())) {
      if(this.getGroupUriPath().charAt(this.getGroupUriPath().length()-1) != '/')
        this.setGroupUriPath(this.getGroupUriPath()+"/");
    } else
      this.setGroupUriPath("");

  }

  // getters and setters
  public PrintStream getOut() {
    return this.out;
  }

  public void setOut(PrintStream out) {
    this.out = out;
  }

  protected Workbook getXlsx() {
    return this.xlsx;
  }
  
  protected void setXlsx(Workbook workbook) {
    this.xlsx = workbook;
  }

  protected XSSFCellStyle getHeaderStyle() {
    return this.headerStyle;
  }

  protected void setHeaderStyle(XSSFCellStyle headerStyle) {
    this.headerStyle = headerStyle;
  }

  protected XSSFCellStyle getValueStyle() {
    return this.valueStyle;
  }

  protected void setValueStyle(XSSFCellStyle valueStyle) {
    this.valueStyle = valueStyle;
  }
  
  public XSSFCellStyle getHyperlinkStyle() {
    return this.hyperlinkStyle;
  }

  public void setHyperlinkStyle(XSSFCellStyle hyperlinkStyle) {
    this.hyperlinkStyle = hyperlinkStyle;
  }

  protected Sheet getActivitySheet() {
    return this.activitySheet;
  }

  protected void setActivitySheet(Sheet activitySheet) {
    this.activitySheet = activitySheet;
  }

  public Row getActivityCurrentRow() {
    return this.activityCurrentRow;
  }

  public void setActivityCurrentRow(Row activityCurrentRow) {
    this.activityCurrentRow = activityCurrentRow;
  }

  public int getActivityNextRowPosition() {
    return this.activityNextRowPosition;
  }

  public void setActivityNextRowPosition(int activityNextRowPosition) {
    this.activityNextRowPosition = activityNextRowPosition;
  }

  protected int getActivitySheetNextCell() {
    return this.activitySheetNextCell;
  }

  protected void setActivitySheetNextCell(int activitySheetNextCell) {
    this.activitySheetNextCell = activitySheetNextCell;
  }

  
  protected void incrementActivityNextRowPosition() {
    this.setActivityNextRowPosition(this.getActivityNextRowPosition()+1);
  }
  
  protected void incrementActivitySheetNextCell() {
    this.setActivitySheetNextCell(this.getActivitySheetNextCell()+1);
  }
  
  protected void incrementMemberNextRowPosition() {
    this.setMemberNextRowPosition(this.getMemberNextRowPosition()+1);
  }
  
  protected void incrementMemberSheetCell() {
    this.setMemberSheetCell(this.getMemberSheetCell()+1);
  }

  public File getResult() {
    return this.result;
  }

  protected void setResult(File result) {
    this.result = result;
  }

  protected void setCellExpanded(boolean cellExpanded) {
    this.cellExpanded = cellExpanded;
  }

  public boolean isResultTemplate() {
    return this.isResultTemplate;
  }

  public void setResultTemplate(boolean isResultTemplate) {
    this.isResultTemplate = isResultTemplate;
  }

  protected boolean isCellExpanded() {
    return this.cellExpanded;
  }

  @Override
  public void setLog(PrintStream log) {
    this.log = log;
  }

  protected boolean isReachRightContent() {
    return this.reachRightContent;
  }

  protected void setReachRightContent(boolean reachRightContent) {
    this.reachRightContent = reachRightContent;
  }

  protected boolean isReachActivity() {
    return this.reachActivity;
  }

  protected void setReachActivity(boolean reachActivity) {
    this.reachActivity = reachActivity;
  }

  protected String getPreviousElement() {
    return this.previousElement;
  }

  protected void setPreviousElement(String previousElement) {
    this.previousElement = previousElement;
  }

  protected int getActivityCellStartPosition() {
    return this.activityCellStartPosition;
  }

  protected void setActivityCellStartPosition(int activityCellStartPosition) {
    this.activityCellStartPosition = activityCellStartPosition;
  }

  protected int getXlinkCellStartPosition() {
    return this.xlinkCellStartPosition;
  }

  protected void setXlinkCellStartPosition(int xlinkCellStartPosition) {
    this.xlinkCellStartPosition = xlinkCellStartPosition;
  }

  protected boolean isRootActivityFound() {
    return this.rootActivityFound;
  }

  protected void setRootActivityFound(boolean rootActivityFound) {
    this.rootActivityFound = rootActivityFound;
  }

  protected boolean isReachMember() {
    return this.reachMember;
  }

  protected void setReachMember(boolean reachMember) {
    this.reachMember = reachMember;
  }

  protected Sheet getMemberSheet() {
    return this.memberSheet;
  }

  protected void setMemberSheet(Sheet memberSheet) {
    this.memberSheet = memberSheet;
  }

  protected Row getMemberCurrentRow() {
    return this.memberCurrentRow;
  }

  protected void setMemberCurrentRow(Row memberCurrentRow) {
    this.memberCurrentRow = memberCurrentRow;
  }

  protected int getMemberNextRowPosition() {
    return this.memberNextRowPosition;
  }

  protected void setMemberNextRowPosition(int memberNextRowPosition) {
    this.memberNextRowPosition = memberNextRowPosition;
  }

  protected int getMemberSheetCell() {
    return this.memberSheetCell;
  }

  protected void setMemberSheetCell(int memberSheetCell) {
    this.memberSheetCell = memberSheetCell;
  }

  protected int getActivityMaxCell() {
    return this.activityMaxCell;
  }

  protected void setActivityMaxCell(int activityMaxCell) {
    this.activityMaxCell = activityMaxCell;
  }

  protected String getObvavikURL() {
    return this.obvavikURL;
  }

  protected void setObvavikURL(String obvavikURL) {
    this.obvavikURL = obvavikURL;
  }

  protected String getWebSiteURL() {
    return this.webSiteURL;
  }

  protected void setWebSiteURL(String webSiteURL) {
    this.webSiteURL = webSiteURL;
  }

  protected String getGroupUriPath() {
    return this.groupUriPath;
  }

  protected void setGroupUriPath(String groupUriPath) {
    this.groupUriPath = groupUriPath;
  }
  
  protected int getCellPositionLocationActivity() {
    return this.cellPositionLocationActivity;
  }
  
  protected void setCellPositionLocationActivity(int position) {
    this.cellPositionLocationActivity = position;
  }

  protected String getCurrentActivityType() {
    return this.currentActivityType;
  }

  protected void setCurrentActivityType(String currentActivityType) {
    this.currentActivityType = currentActivityType;
  }

  public String getCurrentActivityUriid() {
    return this.currentActivityUriid;
  }

  public void setCurrentActivityUriid(String currentActivityUriid) {
    this.currentActivityUriid = currentActivityUriid;
  }

  /**
   * Error handler that reports warnings and stops on errors and fatal errors.
   *
   * @see org.xml.sax.ErrorHandler
   */
  private static class ReporterErrorHandler implements ErrorHandler {
    /**
     * The report printer.
     */
    private PrintStream out;

    /**
     * Just saves the parameters.
     * 
     * @param out the default printer
     */
    ReporterErrorHandler(PrintStream out) {
      this.out = out;
    }

    /**
     * Get the informations about the errors.
     * 
     * @param spe
     *          The warning information encapsulated in a SAX parse exception.
     * 
     * @return a string with the error information
     */
    private String getParseExceptionInfo(SAXParseException spe) {
      String systemId = spe.getSystemId();

      if(systemId == null) {
        systemId = "null";
      }

      // The id and the line number are not separated. For example, a null id, line 3 and column 5
      // give "URI=nullL3 C5 : msg". The column is left out when the parser reports -1.
      StringBuilder info = new StringBuilder("URI=");
      info.append(systemId);
      info.append('L');
      info.append(spe.getLineNumber());

      if(spe.getColumnNumber() != -1) {
        info.append(" C");
        info.append(spe.getColumnNumber());
      }

      info.append(" : ");
      info.append(spe.getMessage());

      return info.toString();
    }

    /**
     * Warning.
     * 
     * @param spe
     *          The warning information encapsulated in a SAX parse exception.
     * 
     * @throws SAXException
     *           Any SAX exception, possibly wrapping another exception.
     * 
     * @see org.xml.sax.ErrorHandler#warning
     */
    @Override
    public void warning(SAXParseException spe) throws SAXException {
      this.out.println("Warning: " + this.getParseExceptionInfo(spe));
    }

    /**
     * Error.
     * 
     * @param spe
     *          The warning information encapsulated in a SAX parse exception.
     * 
     * @throws SAXException
     *           Any SAX exception, possibly wrapping another exception.
     */
    @Override
    public void error(SAXParseException spe) throws SAXException {
      String message = "Error: " + this.getParseExceptionInfo(spe);
      throw new SAXException(message);
    }

    /**
     * Fatal error.
     * 
     * @param spe
     *          The warning information encapsulated in a SAX parse exception.
     * 
     * @throws SAXException
     *           Any SAX exception, possibly wrapping another exception.
     * 
     * @see org.xml.sax.ErrorHandler#fatalError
     */
    @Override
    public void fatalError(SAXParseException spe) throws SAXException {
      String message = "Fatal Error: " + this.getParseExceptionInfo(spe);
      throw new SAXException(message);
    }
  }
}
