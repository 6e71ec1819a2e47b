/*
 * Builds a spreadsheet of the links in a usage report and saves it to the outcome file. After
 * defaulting the log to standard error, it creates the workbook, fills the inherited style fields,
 * and writes an information sheet and the link sheets. It then streams the workbook to disk, and
 * the finally block releases the stream and the workbook even when a step throws.
 */
package net.obvavik.xmltools.usage.transformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import net.obvavik.xmltools.exception.XMLToolsException;
import net.obvavik.xmltools.usage.model.UsageReportDataModel;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Create the link file.
 */
public class UsageDataToLinkXLSXTransformer extends UsageDataToXLSXTransformer {

  /**
   * Cell styles belong to the workbook that created them, so the style fields are rebuilt here for
   * each new workbook before any sheet is filled.
   */
  @Override
  public void transform(UsageReportDataModel report, File outcome)
      throws XMLStreamException, IOException, XMLToolsException {
    if (getLog() == null) {
      setLog(System.err);
    }
    getLog().println("Start link transformation");
    setGroupURL(report.getGroupURL());
    FileOutputStream fos = null;
    Workbook xlsx = null;
    try {
      xlsx = createWorkbook(outcome);
      // create all the style needed in the workbook
      header1Style = createHeader1Style(xlsx);
      header2Style = createHeader2Style(xlsx);
      valueStyle = createValueStyle(xlsx);
      valueGreenStyle = createValueGreenStyle(xlsx);
      valueOrangeStyle = createValueOrangeStyle(xlsx);
      // create the basic information sheet
      createSheetInfo(xlsx, report);
      // create the links reported
      processLinkAndLinked(xlsx, report);
      getLog().println("File structured-Start io writting");
      fos = new FileOutputStream(outcome);
      xlsx.write(fos);
      getLog().println("File written");
    } finally {
      if (fos != null)
        fos.close();
      if (xlsx != null) {
        // A streaming workbook keeps its rows in temporary files on disk; dispose deletes them,
        // which close alone does not.
        if (xlsx instanceof SXSSFWorkbook) {
          ((SXSSFWorkbook) xlsx).dispose();
        }
        xlsx.close();
      }
    }
  }

}
