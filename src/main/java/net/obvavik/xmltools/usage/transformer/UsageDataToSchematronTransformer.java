/*
 * Writes a Schematron schema that flags whatever in a document was not seen in the usage report's
 * sample corpus. transform writes, in order, a pattern accepting the report's element paths with a
 * catch-all for all other elements, and label checks for documents and fragments. It then adds
 * content label and nesting patterns through addContentLabelRules and attribute value checks
 * through addAttributesValueRules, all to one UTF-8 writer. Labels and values placed in XPath
 * string literals go through literal, and message text goes through text.
 */
package net.obvavik.xmltools.usage.transformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.exception.XMLToolsException;
import net.obvavik.xmltools.transformer.DataTransformer;
import net.obvavik.xmltools.usage.model.CompositeOccurrenceItem;
import net.obvavik.xmltools.usage.model.UsageReportDataModel;

public class UsageDataToSchematronTransformer implements DataTransformer<UsageReportDataModel> {

  /**
   * Where progress messages go; transform falls back to standard error while this is still null.
   */
  private PrintStream log;

  @Override
  public void transform(UsageReportDataModel report, File outcome) throws XMLStreamException, IOException {
    if (this.log == null) {
      this.log = System.err;
    }
    this.log.println("Started the Schematron creation.");
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(outcome);
      // Closing this writer at the end flushes it and also closes fos; the finally block closes
      // fos again for the paths that throw first, ignoring any error.
      OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
      // Headers & Namespace
      writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      writer.write("<sch:schema xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\">\n");
      writer.write("  <sch:title>Schema of paths found in sample documents</sch:title>\n");
      // Existing paths
      writer.write("  <sch:pattern name=\"Existing Paths\">\n");
      // Each element path becomes a rule whose assertion always holds, so a matching element is
      // accepted and never reaches the catch-all rule below.
      for (String fullPath : report.getXpaths().getKeys()) {
        if (fullPath.indexOf("/@") != -1)
          continue; // This for the Attributes not the Value
        writer.write("    <sch:rule context=\"");
        writer.write(fullPath);
        writer.write("\"><sch:assert test=\"true()\" /></sch:rule>\n");
      }
      // Not Found
      writer.write("    <sch:rule context=\"*\">");
      writer.write(
          "<sch:assert test=\"false()\">The element <sch:name /> was not used in other documents</sch:assert></sch:rule>\n");

      writer.write("  </sch:pattern>\n");
      // Document Labels
      StringBuilder unknownLabels = new StringBuilder("tokenize(., ',')");
      for (String label : report.getDocumentLabels().getKeys()) {
        unknownLabels.append("[. != '").append(literal(label)).append("']");
      }
      writer.write("  <sch:pattern name=\"Document labels\">\n");
      writer.write("    <sch:rule context=\"/document/documentinfo/uri/labels\"><sch:assert test=\"empty(");
      writer.write(unknownLabels.toString());
      writer.write(
          ")\">The document has at least one label not used in other documents: '<sch:value-of select=\"string-join(");
      writer.write(unknownLabels.toString());
      writer.write(", ', ')\" />'</sch:assert></sch:rule>\n");
      writer.write("  </sch:pattern>\n");
      // Fragment Labels
      unknownLabels = new StringBuilder("tokenize(., ',')");
      for (String label : report.getFragmentLabels().getKeys()) {
        unknownLabels.append("[. != '").append(literal(label)).append("']");
      }
      writer.write("  <sch:pattern name=\"Fragment labels\">\n");
      writer.write("    <sch:rule context=\"/document/fragmentinfo/locator/labels\"><sch:assert test=\"empty(");
      writer.write(unknownLabels.toString());
      writer.write(
          ")\">The fragment <sch:value-of select=\"../@fragment\" /> has at least one fragment label not used in other documents: '<sch:value-of select=\"string-join(");
      writer.write(unknownLabels.toString());
      writer.write(", ', ')\" />'</sch:assert></sch:rule>\n");
      writer.write("  </sch:pattern>\n");

      this.addContentLabelRules(writer, "inline", report.getInlineLabels().getKeys());
      this.addContentLabelRules(writer, "block", report.getBlockLabels().getKeys());

      addAttributesValueRules(writer, report);

      // Write the end
      writer.write("</sch:schema>");
      // Write to the file
      writer.close();
    } catch (IOException e) {
      throw new XMLToolsException("An error occurred when saving usage schema file " + outcome.getName() + ": "
          + e.getMessage(), e);
    } finally {
      try {
        fos.close();
      } catch (Exception ex) {
        // Ignore
      }
    }
  }

  /**
   * Writes two patterns for one content type: one asserting the element's label is known, and one
   * holding a rule per label that checks its chain of labelled ancestors. Each entry is a label
   * followed by its comma-separated ancestors; an empty collection writes nothing.
   */
  public void addContentLabelRules(Writer writer, String type, Collection<String> labels) throws IOException {
    if (labels.isEmpty())
      return;
    // Add the patterns
    writer.write("  <sch:pattern name=\"Content ");
    writer.write(type);
    writer.write(" labels\">\n");
    writer.write("    <sch:rule context=\"");
    writer.write(type);
    writer.write("\"><sch:assert test=\"");
    // rule for label and prepare for nesting
    Map<String, List<String>> nestings = new HashMap<>();
    boolean first = true;
    String[] labelDetails;
    List<String> nests;
    // A label seen for the first time adds one @label test to the disjunction; later entries with
    // that label only add a nesting to its list, so each label appears once in the test.
    for (String details : labels) {
      labelDetails = getLabelDetails(details);
      nests = nestings.get(labelDetails[0]);
      if (nests == null) {
        if (!first) {
          writer.write(" or ");
        }
        writer.write("@label = '");
        writer.write(literal(labelDetails[0]));
        writer.write("'");
        nests = new ArrayList<>();
        first = false;
      }
      nests.add(labelDetails[1]);
      nestings.put(labelDetails[0], nests);
    }
    writer.write("\">The ");
    writer.write(type);
    writer.write(
        " label '<sch:value-of select=\"@label\" />' was not used in other documents</sch:assert></sch:rule>\n");
    writer.write("  </sch:pattern>\n");
    // create nesting rules
    writer.write("  <sch:pattern name=\"Content ");
    writer.write(type);
    writer.write(" labels nesting\">\n");
    // Each rule context selects a single label, so no two rules compete for a node and the map's
    // iteration order does not change the outcome.
    for (String label : nestings.keySet()) {
      writer.write("    <sch:rule context=\"");
      writer.write(type);
      writer.write("[@label = '");
      writer.write(literal(label));
      writer.write("']\"><sch:assert test=\"");
      first = true;
      for (String nesting : nestings.get(label)) {
        if (!first) {
          writer.write(" or ");
        }
        // The union returns ancestors in document order, outermost first, joined with " > " as
        // getLabelDetails joins them; an entry without ancestors compares against '', which holds
        // when no block or inline ancestor carries a label.
        writer.write("string-join((ancestor::block/@label | ancestor::inline/@label), ' > ') = '");
        writer.write(literal(nesting));
        writer.write("'");
        first = false;
      }
      writer.write("\">The ");
      writer.write(type);
      writer.write(" label <sch:value-of select=\"@label\" /> was not used in the following nesting in other documents: ");
      writer.write(
          "<sch:value-of select=\"string-join((ancestor::block/@label | ancestor::inline/@label), ' > ')\" /></sch:assert></sch:rule>\n");
    }
    writer.write("  </sch:pattern>\n");
  }

  /**
   * Writes one rule per element path in the attribute-value index, with one assertion per
   * attribute that lists the values recorded for it.
   */
  public void addAttributesValueRules(Writer writer, UsageReportDataModel report) throws IOException {
    writer.write("  <sch:pattern name=\"Attributes Value\">\n");
    report.getAttributesValue().sortByKey(UsageReportDataModel.ATTRIBUTE_VALUE_ATTRIBUTE_VALUE_DEPTH);
    // One rule per element, holding one assert per attribute: a pattern fires only the first rule
    // whose context matches a node. An element without the attribute passes, as the corpus has such
    // elements too; the uri/labels text, recorded as the uri's "labels", is checked by the Document
    // labels pattern.
    for (Map.Entry<String, CompositeOccurrenceItem> elementEntry : report.getAttributesValue().getItems().entrySet()) {
      writer.write("    <sch:rule context=\"");
      writer.write(elementEntry.getKey());
      writer.write("\">\n");
      for (Map.Entry<String, CompositeOccurrenceItem> attributeEntry : elementEntry.getValue().getInterconnectedItems()
          .entrySet()) {
        // For attribute a with values x and y the test reads "not(@a) or @a='x' or @a='y'", and
        // the message becomes "The <element>/@a was not found with the value(s) [ x, y]".
        writer.write("      <sch:assert test=\"not(@");
        writer.write(attributeEntry.getKey());
        writer.write(") or");
        boolean firstValue = true;
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append("The ");
        errorMessage.append(elementEntry.getKey());
        errorMessage.append("/@");
        errorMessage.append(attributeEntry.getKey());
        errorMessage.append(" was not found with the value(s) [ ");
        for (Map.Entry<String, CompositeOccurrenceItem> valueEntry : attributeEntry.getValue().getInterconnectedItems()
            .entrySet()) {
          if (!firstValue) {
            writer.write(" or ");
            errorMessage.append(", ");
          }
          writer.write(" @");
          writer.write(attributeEntry.getKey());
          writer.write("='");
          writer.write(literal(valueEntry.getKey()));
          writer.write("'");

          // The value goes into element content rather than an XPath literal, so only XML escaping
          // is applied and apostrophes stay single.
          errorMessage.append(text(valueEntry.getKey()));

          firstValue = false;
        }
        writer.write("\" >\n");
        errorMessage.append("]");
        writer.write(errorMessage.toString());
        writer.write("      </sch:assert>\n");
      }
      writer.write("    </sch:rule>\n");
    }
    writer.write("  </sch:pattern>\n");
  }

  /**
   * A value as an XPath string literal between apostrophes in an XML attribute: each apostrophe
   * doubled, then escaped as text
   */
  private String literal(String value) {
    // The value it's becomes it''s, which XPath reads back as it's once the XML parser has undone
    // the escaping.
    return text(value.replace("'", "''"));
  }

  /**
   * A value as XML text or attribute content: ampersand, less-than and double quote escaped
   */
  private String text(String value) {
    // The ampersand is replaced first so that the entities added after it are not escaped again;
    // a<b becomes a&lt;b.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }

  /**
   * Get the label details
   *
   * @param element the element to analysed
   * @return the decompose String
   */
  private String[] getLabelDetails(String element) {
    // split the element in label and nesting
    int comma = element.indexOf(',');
    String label;
    String nesting;
    // Only the first comma separates the label, and the later commas become " > ":
    // "note,para,list" gives label "note" and nesting "para > list", while "note" alone gives an
    // empty nesting.
    if (comma == -1) {
      label = element;
      nesting = "";
    } else {
      label = element.substring(0, comma);
      nesting = element.substring(comma + 1).replaceAll(",", " > ");
    }
    return new String[] { label, nesting };
  }

  @Override
  public void setParameter(Parameters parameters) {
    // Nothing to do
  }

  @Override
  public void setLog(PrintStream log) {
    this.log = log;
  }

}
