import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import net.obvavik.xmltools.usage.UsageReportBuilder;

/**
 * Parses the PSML documents given as arguments into one usage report and saves it as CSV in
 * usage.csv (the file must exist before the report is saved).
 */
public class UsageReportExample {

  public static void main(String[] args) throws Exception {
    UsageReportBuilder builder = new UsageReportBuilder();
    for (String name : args) {
      // Every document goes into the same builder, so the report totals all arguments together.
      try (InputStream in = new FileInputStream(name)) {
        builder.parseStream(in);
      }
    }
    File csv = new File("usage.csv");
    // createNewFile leaves an existing file as it is and only makes a missing one.
    csv.createNewFile();
    builder.saveCSVReport(csv);
    System.out.println("Saved " + csv.getAbsolutePath());
  }
}
