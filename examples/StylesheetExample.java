import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.Processor;

/**
 * Runs a stylesheet of the user's own (args[0]) over an XML file (args[1]) through the Processor,
 * code "x", into result.xml in the current folder, and prints the result.
 */
public class StylesheetExample {

  public static void main(String[] args) throws Exception {
    Parameters parameters = new Parameters();
    parameters.setExtraXSLTTemplates(List.of(new File(args[0])));
    // The list holds one outcome per option, by position: result.xml is the outcome of option "x".
    List<File> outcomes = new ArrayList<>(List.of(new File("result.xml")));
    // Boolean.FALSE parses the XML input instead of reading XML data from an earlier run.
    outcomes = new Processor(System.err).process(new File(args[1]), outcomes, new String[] { "x" }, parameters, Boolean.FALSE);
    // The first entry is the outcome of "x"; the XML data file comes after it.
    System.out.println(Files.readString(outcomes.get(0).toPath()));
  }
}
