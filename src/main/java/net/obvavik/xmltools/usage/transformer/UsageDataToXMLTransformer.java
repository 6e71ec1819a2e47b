package net.obvavik.xmltools.usage.transformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.generic.GenericXMLDataUtils;
import net.obvavik.xmltools.model.Document;
import net.obvavik.xmltools.model.Link;
import net.obvavik.xmltools.transformer.DataTransformer;
import net.obvavik.xmltools.usage.model.CompositeOccurrenceItem;
import net.obvavik.xmltools.usage.model.DocumentOccurrence;
import net.obvavik.xmltools.usage.model.OccurrenceItem;
import net.obvavik.xmltools.usage.model.OccurrenceTable;
import net.obvavik.xmltools.usage.model.UsageReportDataModel;
import net.obvavik.xmltools.util.StringUtils;

/**
 * Transform ana analysis result into an XML file for viewing or easier analysis
 */
public class UsageDataToXMLTransformer implements DataTransformer<UsageReportDataModel> {
  private static final String TAG_REPORT = "report";
  private static final String TAG_ELEMENTS = "elements";
  private static final String TAG_ELEMENT = "element";
  private static final String TAG_ATTRIBUTES = "attributes";
  private static final String TAG_ATTRIBUTE = "attribute";
  private static final String TAG_ATTRIBUTE_VALUE = "attribute-value";
  private static final String TAG_ATTRIBUTES_VALUE = "attributes-value";
  private static final String TAG_PARENTS_CHILDREN = "parents-children";
  private static final String TAG_PARENT_CHILDREN = "parent-children";
  private static final String TAG_IMAGE = "image";
  private static final String TAG_IMAGES = "images";
  private static final String TAG_XPATHS = "xpaths";
  private static final String TAG_XPATH = "xpath";
  private static final String TAG_LABELS = "labels";
  private static final String TAG_LABEL = "label";
  private static final String TAG_DOCUMENT = "document";
  // Attributes for the report
  private static final String ATTRIBUTE_FILES_PARSED = "files-parsed";
  private static final String ATTRIBUTE_ELEMENT = "element";
  private static final String ATTRIBUTE_ELEMENTS_FOUND = "elements-found";
  private static final String ATTRIBUTE_NAME = "name";
  private static final String ATTRIBUTE_URI_ID = "uriid";
  private static final String ATTRIBUTE_FOUND = "found";
  private static final String ATTRIBUTE_UNIQUE_URIIDS = "unique-uriids";
  private static final String ATTRIBUTE_HAS_CONTENT = "has-content";
  private static final String ATTRIBUTE_EXTRA = "extra";
  private static final String ATTRIBUTE_NESTING = "nesting";
  private static final String ATTRIBUTE_OCCURRENCE = "occurrence";
  private static final String ATTRIBUTE_SRC = "src";
  private static final String ATTRIBUTE_TYPE = "type";
  private static final String ATTRIBUTE_TITLE = "title";
  private static final String ATTRIBUTE_VALUE = "value";


  /**
   * Optional log
   */
  private PrintStream log;
  /**
   * This remains null until setParameter runs, and every exact string check on it then fails.
   */
  private String reportVersion;

  @Override
  public void transform(UsageReportDataModel report, File outcome) throws XMLStreamException, IOException {
    FileOutputStream fos = null;
    // Progress messages go to the stream setLog supplied, or to standard error without one.
    if (this.log == null) {
      this.log = System.err;
    }
    try {
      this.log.println("");
      fos = new FileOutputStream(outcome);
      XMLOutputFactory factory = XMLOutputFactory.newInstance();
      XMLStreamWriter writer = factory.createXMLStreamWriter(fos, "utf-8");
      writer.writeStartDocument();
      writer.writeStartElement(TAG_REPORT);
      // When there is no title, the attribute is written as an empty value, so the report element
      // always carries a title.
      writer.writeAttribute(ATTRIBUTE_TITLE, report.getTitle() != null && !report.getTitle().isEmpty() ? report.getTitle() : "");
      writer.writeAttribute(ATTRIBUTE_FILES_PARSED, String.valueOf(report.getNbOfFilesParsed()));
      writer.writeAttribute(ATTRIBUTE_ELEMENTS_FOUND, String.valueOf(report.getNbOfElements()));
      long previousTime = 0L;
      // These flags decide which sections are written. setParameter sets reportVersion to "full"
      // when no version is given.
      boolean isFullVersion = GenericXMLDataUtils.isFullVersion(this.reportVersion);
      boolean isElementVersion = GenericXMLDataUtils.isElementVersion(this.reportVersion);

      OccurrenceTable table = null;
      if (isFullVersion || isElementVersion) {
        this.log.println("Writting Elements");
        previousTime = System.currentTimeMillis();
        table = report.getElements();
        this.writeTableOccurrence(writer, table, TAG_ELEMENTS, TAG_ELEMENT);
        this.log.println("Time spent: " + (System.currentTimeMillis() - previousTime));
      }
      boolean isAttributesVersion = GenericXMLDataUtils.isAttributesVersion(this.reportVersion);
      if (isFullVersion || isAttributesVersion) {
        this.log.println("Writting Attributes");
        previousTime = System.currentTimeMillis();
        table = report.getAttributes();
        this.writeTableOccurrence(writer, table, TAG_ATTRIBUTES, TAG_ATTRIBUTE);
        this.log.println("Time spent: " + (System.currentTimeMillis() - previousTime));
      }
      // The children section is selected only when the version equals "parent-children" exactly.
      boolean isChildrenVersion = "parent-children".equals(this.reportVersion);
      if (isFullVersion || isChildrenVersion) {
        this.log.println("Writting Children");
        previousTime = System.currentTimeMillis();
        table = report.getChildren();
        this.writeTableOccurrence(writer, table, TAG_PARENTS_CHILDREN, TAG_PARENT_CHILDREN);
        this.log.println("Time spent: " + (System.currentTimeMillis() - previousTime));
      }
      // The remaining single-section versions are matched by exact string, so any other
      // unrecognised value writes only the linked-by section.
      boolean isXPathVersion = "xpath".equals(this.reportVersion);
      if (isFullVersion || isXPathVersion) {
        this.log.println("Writting Xpaths");
        previousTime = System.currentTimeMillis();
        table = report.getXpaths();
        List<String> withContent = report.getXpathsWithContent();
        // The xpath table is the only one written with content flags, extra values and
        // classification.
        this.writeOccurrenceTable(writer, table, TAG_XPATHS, TAG_XPATH, withContent, report.getXpathsExtra(), true);
        this.log.println("Time spent: " + (System.currentTimeMillis() - previousTime));
      }
      boolean isLabelVersion = "label".equals(this.reportVersion);
      if (isFullVersion || isLabelVersion) {
        this.log.println("Writting Labels");
        previousTime = System.currentTimeMillis();
        this.writeLabelsTypeOcurrence(writer, report);
        this.log.println("Time spent: " + (System.currentTimeMillis() - previousTime));
      }
      boolean isAttributeValueVersion = "attribute-value".equals(this.reportVersion);
      if (isFullVersion || isAttributeValueVersion) {
        this.log.println("Writting Attributes Value");
        previousTime = System.currentTimeMillis();
        this.writeAttributesValueOcurrence(writer, report);
        this.log.println("Time spent: " + (System.currentTimeMillis() - previousTime));
      }
      boolean isImageVersion = "image".equals(this.reportVersion);
      if (isFullVersion || isImageVersion) {
        this.log.println("Writting Image");
        previousTime = System.currentTimeMillis();
        this.writeElementsImage(writer, report);
        this.log.println("Time spent: " + (System.currentTimeMillis() - previousTime));
      }
      boolean isLinkVersion = "link".equals(this.reportVersion);
      if (isFullVersion || isLinkVersion) {
        this.log.println("Writting Links");
        previousTime = System.currentTimeMillis();
        this.writeLink(writer, report);
        this.log.println("Time spent: " + (System.currentTimeMillis() - previousTime));
      }
      // The linked-by section is written for every version, unlike the sections above, which each
      // depend on the version.
      this.log.println("Writting Linkeds");
      previousTime = System.currentTimeMillis();
      this.writeLinkedBy(writer, report);
      this.log.println("Time spent: " + (System.currentTimeMillis() - previousTime));
      // This closes the report root element. The end tags must balance every section start above,
      // or the document would be unfinished.
      writer.writeEndElement();
      writer.writeEndDocument();
      writer.flush();
      // The writer is closed before the finally block, which still closes the file stream itself.
      // XMLStreamWriter.close does not close the underlying output stream.
      writer.close();
    } finally {
      // The file is closed even if writing fails part way, which can leave a truncated XML file
      // behind.
      if (fos != null) {
        fos.close();
      }
    }

  }

  /**
   * Write a table of Occurrence in XML
   * 
   * @param writer The xml file writer
   * @param table The table to write
   * @param tagName The name of the main tag
   * @param subTagName The name of the sub tag
   * @throws XMLStreamException
   */
  protected void writeTableOccurrence(XMLStreamWriter writer, OccurrenceTable table, String tagName, String subTagName) throws XMLStreamException {
    // Plain tables carry no content, extra or classification attributes.
    this.writeOccurrenceTable(writer, table, tagName, subTagName, null, null, false);
  }

  /**
   * Write a table of Occurrence in XML
   * 
   * @param writer The xml file writer
   * @param table The table to write
   * @param tagName The name of the main tag
   * @param subTagName The name of the sub tag
   * @param withContent The keys that have content, or null to skip the content and extra attributes
   * @param extraValue The extra value for each key
   * @param showClassification Whether to write the classification of each item
   * @throws XMLStreamException
   */
  protected void writeOccurrenceTable(XMLStreamWriter writer, OccurrenceTable table, String tagName, String subTagName, List<String> withContent, Map<String, String> extraValue, boolean showClassification)
      throws XMLStreamException {
    writer.writeStartElement(tagName);
    // Keys are sorted ascending so the output order is stable between runs.
    for (String element : this.sortKeys(table)) {
      OccurrenceItem item = table.getItem(element);
      writer.writeStartElement(subTagName);
      writer.writeAttribute(ATTRIBUTE_NAME, element);
      writer.writeAttribute(ATTRIBUTE_FOUND, String.valueOf(item.getOccurrence()));
      writer.writeAttribute(ATTRIBUTE_UNIQUE_URIIDS, String.valueOf(item.getNumbersOfURIIDs()));
      // Only the xpath table is written with classification, because writeTableOccurrence passes
      // false.
      if (showClassification) {
        writer.writeAttribute("classification", item.getClassification());
      }
      // The has-content flag is "Y" only when the key is listed in withContent, and "N" otherwise.
      if (withContent != null) {
        writer.writeAttribute(ATTRIBUTE_HAS_CONTENT, withContent.contains(element) ? "Y" : "N");
      }
      // The extra attribute shares the withContent condition. A caller passing withContent must
      // also pass an extraValue map.
      if (withContent != null) {
        writer.writeAttribute(ATTRIBUTE_EXTRA, this.transformExtra(element, extraValue.get(element)));
      }
      this.writeDocuments(writer, table.getDocumentsList(element));
      writer.writeEndElement();
    }
    writer.writeEndElement();
    withContent = null;
  }

  /**
   * Write all Labels types and the occurrence of it for each documents.
   * 
   * @param writer The xml file writer
   * @param report The analyze report data model
   * @throws XMLStreamException
   * @throws IOException
   */
  protected void writeLabelsTypeOcurrence(XMLStreamWriter writer, UsageReportDataModel report) throws XMLStreamException, IOException {
    writer.writeStartElement(TAG_LABELS);

    this.writeLabelTypeOccurrence(writer, report.getDocumentLabels(), "document");
    this.writeLabelTypeOccurrence(writer, report.getFragmentLabels(), "fragment");
    this.writeLabelTypeOccurrence(writer, report.getInlineLabels(), "inline");
    this.writeLabelTypeOccurrence(writer, report.getBlockLabels(), "block");

    writer.writeEndElement();
  }

  /**
   * Write all Attributes values types and the occurrence of it for each documents.
   * 
   * @param writer The xml file writer
   * @param report The analyze report data model
   * @throws XMLStreamException
   * @throws IOException
   */
  protected void writeAttributesValueOcurrence(XMLStreamWriter writer, UsageReportDataModel report) throws XMLStreamException, IOException {
    writer.writeStartElement(TAG_ATTRIBUTES_VALUE);
    // The attribute-value table is sorted in place before iteration, so writing the report
    // reorders the model.
    report.getAttributesValue().sortByKey(UsageReportDataModel.ATTRIBUTE_VALUE_ATTRIBUTE_VALUE_DEPTH);
    for (Entry<String, CompositeOccurrenceItem> elementEntry : report.getAttributesValue().getItems().entrySet()) {
      // There are three levels of nesting: element, then attribute, then value. Each value's own
      // interconnected items are the documents that use it, keyed by document id.
      for (Entry<String, CompositeOccurrenceItem> attributeEntry : elementEntry.getValue().getInterconnectedItems().entrySet()) {
        for (Entry<String, CompositeOccurrenceItem> valueEntry : attributeEntry.getValue().getInterconnectedItems().entrySet()) {
          // One attribute-value element is written per element/attribute/value combination, never
          // per attribute alone.
          this.writeAttributesValueItem(writer, elementEntry.getKey(), attributeEntry.getKey(), valueEntry.getKey(), valueEntry.getValue().getOccurrence(), valueEntry.getValue().getNumbersOfUniquesItem(), valueEntry.getValue().getInterconnectedItems());
        }
      }
    }

    writer.writeEndElement();
  }

  /**
   * Write all attribute and nesting of the image that contains attributes.
   * 
   * @param writer The xml file writer
   * @param report The analyze report data model
   * @throws XMLStreamException
   * @throws IOException
   */
  protected void writeElementsImage(XMLStreamWriter writer, UsageReportDataModel report) throws XMLStreamException, IOException {
    writer.writeStartElement(TAG_IMAGES);
    // The image table is sorted in place before iteration, so the images section follows that
    // order. Writing the report therefore changes the model.
    report.getImagesAttributes().sortByKey(UsageReportDataModel.IMAGE_SRC_DEPTH);
    ArrayList<String> namesAndValues = null;

    for (Entry<String, CompositeOccurrenceItem> srcEntry : report.getImagesAttributes().getItems().entrySet()) {
      // Every source starts a new path whose first pair is the src attribute and the source key.
      namesAndValues = new ArrayList<String>();
      namesAndValues.add(ATTRIBUTE_SRC);
      namesAndValues.add(srcEntry.getKey());
      this.writeElementsImage(writer, namesAndValues, srcEntry.getValue().getInterconnectedItems());
    }
    writer.writeEndElement();
  }

  /**
   * Write all attribute and nesting of the image that contains attributes.
   * 
   * @param writer The xml file writer
   * @param parentValues All the attributes path
   * @param currentValue The attribute that should be written if no children
   * @throws XMLStreamException
   * @throws IOException
   */
  protected void writeElementsImage(XMLStreamWriter writer, ArrayList<String> parentValues, Map<String, CompositeOccurrenceItem> currentValue) throws XMLStreamException, IOException {
    ArrayList<String> namesAndValues = null;
    for (Entry<String, CompositeOccurrenceItem> currentEntry : currentValue.entrySet()) {
      // Each branch gets its own copy of the path so sibling entries do not append to a shared
      // list. For example, from [src, a.png, width] the children "100" and "200" give two separate
      // paths, [src, a.png, width, 100] and [src, a.png, width, 200].
      namesAndValues = (ArrayList) parentValues.clone();
      namesAndValues.add(currentEntry.getKey());
      Map<String, CompositeOccurrenceItem> descendantValues = currentEntry.getValue().getInterconnectedItems();
      // An entry with no descendants ends a path, and that path is written as one image element.
      // Any other entry recurses one level deeper with the extended path.
      if (descendantValues == null || descendantValues.size() <= 0) {
        this.writeImageAttributes(writer, namesAndValues);
      } else {
        this.writeElementsImage(writer, namesAndValues, descendantValues);
      }
    }

  }

  /**
   * Write the label tag in the XML document
   * 
   * @param writer The xml file writer
   * @param table The table to write
   * @param type Type of the label (document, fragment, inline or block)
   * @throws IOException
   * @throws XMLStreamException
   */
  private void writeLabelTypeOccurrence(XMLStreamWriter writer, OccurrenceTable table, String type) throws IOException, XMLStreamException {
    // A missing label table writes nothing for that type, and the remaining types are still
    // written.
    if (table == null)
      return;
    for (String element : this.sortKeys(table)) {
      OccurrenceItem item = table.getItem(element);
      writer.writeStartElement(TAG_LABEL);
      // The key holds the label name followed by its comma-separated nesting. For example,
      // "note,section,para" gives name "note" and nesting "section > para".
      String[] label = this.getLabelDetails(element);
      writer.writeAttribute(ATTRIBUTE_TYPE, type);
      writer.writeAttribute(ATTRIBUTE_NAME, label[0]);
      writer.writeAttribute(ATTRIBUTE_NESTING, label[1]);
      writer.writeAttribute(ATTRIBUTE_FOUND, String.valueOf(item.getOccurrence()));
      writer.writeAttribute(ATTRIBUTE_UNIQUE_URIIDS, String.valueOf(item.getNumbersOfURIIDs()));
      this.writeDocuments(writer, table.getDocumentsList(element));
      writer.writeEndElement();
      label = null;
    }
  }

  /**
   * Write a attribute item a value
   * 
   * @param writer The xml file writer
   * @param element The name of the element
   * @param attribute The name of the attribute
   * @param value The attribute value
   * @param valueOccurrence The occurrence of the value for an element-attribute
   * @param uniqueOcurrence The number of time this value appears for an element-attribute
   * @param documents The list of doument that uses that value with file name as title
   * @throws IOException
   * @throws XMLStreamException
   */
  private void writeAttributesValueItem(XMLStreamWriter writer, String element, String attribute, String value, int valueOccurrence, int uniqueOcurrence, Map<String, CompositeOccurrenceItem> documents) throws IOException, XMLStreamException {
    writer.writeStartElement(TAG_ATTRIBUTE_VALUE);
    writer.writeAttribute(ATTRIBUTE_ELEMENT, element);
    writer.writeAttribute(ATTRIBUTE_NAME, attribute);
    writer.writeAttribute(ATTRIBUTE_VALUE, value);
    writer.writeAttribute(ATTRIBUTE_FOUND, String.valueOf(valueOccurrence));
    writer.writeAttribute(ATTRIBUTE_UNIQUE_URIIDS, String.valueOf(uniqueOcurrence));
    this.writeDocuments(writer, documents);
    writer.writeEndElement();

  }

  /**
   * Write the full path of all attributes that this image contains
   * 
   * @param writer The xml file writer
   * @param namesAndValues All the attributes path
   * @throws IOException
   * @throws XMLStreamException
   */
  private void writeImageAttributes(XMLStreamWriter writer, ArrayList<String> namesAndValues) throws IOException, XMLStreamException {
    // The path alternates attribute name and value, starting with "src" and its value. An odd
    // length means the last name has no value, so that path is skipped without output.
    if (namesAndValues.size() % 2 != 0)
      return;
    writer.writeStartElement(TAG_IMAGE);
    for (int i = 0; i < namesAndValues.size(); i += 2) {
      // Each name/value pair becomes one attribute of the image element. Names therefore come from
      // the data keys and must be valid XML attribute names.
      writer.writeAttribute(namesAndValues.get(i), namesAndValues.get(i + 1));
    }
    writer.writeEndElement();
  }

  /**
   * Write all links for all documents in this report.
   * 
   * @param writer The xml file writer
   * @param report The analyze report data model
   * @throws XMLStreamException
   * @throws IOException
   */
  protected void writeLink(XMLStreamWriter writer, UsageReportDataModel report) throws XMLStreamException, IOException {
    writer.writeStartElement("links");
    // Links are written from each document's linkedWith list, with the document as owner and the
    // link target described by its own fields.
    for (Entry<Long, Document<Link>> documentEntry : report.getDocuments().entrySet()) {
      Document<Link> document = documentEntry.getValue();
      for (Link link : document.getLinkedWith()) {
        writer.writeStartElement("link");
        writer.writeAttribute("doc_uriid", String.valueOf(document.getUriid()));
        writer.writeAttribute("doc_id", this.transform(document.getDocid()));
        writer.writeAttribute("owner_title", StringUtils.prepairString(document.getDisplaytitle()));
        writer.writeAttribute("owner_doc_type", StringUtils.prepairString(document.getDocumentType()));

        writer.writeAttribute("target_doc_uriid", String.valueOf(link.getTarget().getUriid()));
        writer.writeAttribute("target_doc_docid", this.transform(link.getTarget().getDocid()));
        writer.writeAttribute("target_title", this.transform(link.getTarget().getTitle()));
        writer.writeAttribute("target_doc_type", this.transform(link.getTarget().getDocumentType()));

        writer.writeAttribute("target_title_from_owner", this.transform(link.getLinkTitle()));
        writer.writeAttribute("target_doc_title_in_link", this.transform(link.getLinkUriTitle()));

        // For reverse links the extra title goes in the reverse column and the forward column is
        // empty. Otherwise the reverse is true, so both attributes are always present.
        if (link.getReverse()) {
          writer.writeAttribute("link_forward_title", "");
          writer.writeAttribute("link_reverse_title", this.transform(link.getLinkExtraTitle()));
        } else {
          writer.writeAttribute("link_forward_title", this.transform(link.getLinkExtraTitle()));
          writer.writeAttribute("link_reverse_title", "");
        }
        writer.writeAttribute("element", link.getElement());
        writer.writeAttribute("xpath", link.getXpath());
        // breakPath yields the directory at index 0 and the file name at index 1, and both are
        // written as separate attributes.
        String[] pathAndFile = StringUtils.breakPath(link.getLinkXRef());
        writer.writeAttribute("target_directory", pathAndFile[0]);
        writer.writeAttribute("target_file", pathAndFile[1]);
        writer.writeAttribute("type", String.valueOf(link.getTargetType()));
        writer.writeAttribute("link_id", this.transform(link.getLinkId()));
        pathAndFile = StringUtils.breakPath(document.getPath());
        writer.writeAttribute("owner_directory", pathAndFile[0]);
        writer.writeAttribute("owner_file", pathAndFile[1]);
        writer.writeAttribute("scheme", this.transform(document.getScheme()));
        writer.writeAttribute("host", this.transform(document.getHost()));
        writer.writeAttribute("port", String.valueOf(document.getPort()));
        // Extra attributes are appended after the fixed ones, so their names must differ from
        // those already written on the element.
        for (Entry<String, String> extraAttribute : link.getExtraAttributeEntry()) {
          writer.writeAttribute(extraAttribute.getKey(), extraAttribute.getValue());
        }
        writer.writeEndElement();
      }
    }
    writer.writeEndElement();
  }

  /**
   * Write all linked for all documents in this report.
   * 
   * @param writer The xml file writer
   * @param report The analyze report data model
   * @throws XMLStreamException
   * @throws IOException
   */
  protected void writeLinkedBy(XMLStreamWriter writer, UsageReportDataModel report) throws XMLStreamException, IOException {
    writer.writeStartElement("linkeds");
    // Linked entries come from each document's linkedBy list, where the link's owner is the other
    // document.
    for (Entry<Long, Document<Link>> documentEntry : report.getDocuments().entrySet()) {
      Document<Link> document = documentEntry.getValue();
      for (Link link : document.getLinkedBy()) {
        writer.writeStartElement("linked");
        writer.writeAttribute("link_doc_uriid", String.valueOf(document.getUriid()));
        writer.writeAttribute("link_doc_id", this.transform(document.getDocid()));
        writer.writeAttribute("link_title", StringUtils.prepairString(document.getDisplaytitle()));
        writer.writeAttribute("link_doc_type", this.transform(document.getDocumentType()));
        writer.writeAttribute("owner_uriid", String.valueOf(link.getOwner().getUriid()));
        writer.writeAttribute("owner_docid", this.transform(link.getOwner().getDocid()));
        writer.writeAttribute("owner_title", this.transform(link.getOwner().getTitle()));
        writer.writeAttribute("owner_doc-type", this.transform(link.getOwner().getDocumentType()));
        writer.writeAttribute("link_title_in_owner", this.transform(link.getLinkTitle()));
        writer.writeAttribute("link_uri_title_in_owner", this.transform(link.getLinkUriTitle()));

        if (link.getReverse()) {
          writer.writeAttribute("link_forward_title", "");
          writer.writeAttribute("link_reverse_title", this.transform(link.getLinkExtraTitle()));
        } else {
          writer.writeAttribute("link_forward_title", this.transform(link.getLinkExtraTitle()));
          writer.writeAttribute("link_reverse_title", "");
        }

        writer.writeAttribute("element", link.getElement());
        writer.writeAttribute("xpath", link.getXpath());
        String[] pathAndFile = StringUtils.breakPath(link.getLinkXRef());
        writer.writeAttribute("link_directory_in_owner", pathAndFile[0]);
        writer.writeAttribute("link_file_in_owner", pathAndFile[1]);
        writer.writeAttribute("type", String.valueOf(link.getTargetType()));
        writer.writeAttribute("link_id", this.transform(link.getLinkId()));
        pathAndFile = StringUtils.breakPath(document.getPath());
        writer.writeAttribute("link_directory", pathAndFile[0]);
        writer.writeAttribute("link_file", pathAndFile[1]);
        writer.writeAttribute("scheme", this.transform(document.getScheme()));
        writer.writeAttribute("host", this.transform(document.getHost()));
        writer.writeAttribute("port", String.valueOf(document.getPort()));
        for (Entry<String, String> extraAttribute : link.getExtraAttributeEntry()) {
          writer.writeAttribute(extraAttribute.getKey(), extraAttribute.getValue());
        }
        writer.writeEndElement();
      }
    }
    writer.writeEndElement();
  }

  /**
   * Write all documents for a particular field in a table. The attribute uriid contains only the uriid of the documents
   * or both and name if we have it.
   * 
   * @param writer The xml file writer
   * @param documents The document list
   * @throws XMLStreamException
   */
  protected void writeDocuments(XMLStreamWriter writer, List<Entry<Long, DocumentOccurrence>> documents) throws XMLStreamException {
    // A null document list writes no document children.
    if (documents != null) {
      for (Entry<Long, DocumentOccurrence> document : documents) {
        this.writeDocumentItem(writer, document.getKey().toString(), document.getValue().getOccurrence());
      }
    }
  }

  /**
   * Write all documents for a particular field in a table. The attribute uriid contains only the uriid of the documents
   * or both and name if we have it.
   * 
   * @param writer The xml file writer
   * @param documents The document list
   * @throws XMLStreamException
   */
  protected void writeDocuments(XMLStreamWriter writer, Map<String, CompositeOccurrenceItem> documents) throws XMLStreamException {
    // Here documents are keyed by id string rather than by a numeric uriid.
    if (documents != null) {
      for (Entry<String, CompositeOccurrenceItem> document : documents.entrySet()) {
        this.writeDocumentItem(writer, document.getKey(), document.getValue().getOccurrence());
      }
    }
  }

  /**
   * Write an document item
   * 
   * @param writer The xml file writer
   * @param id The id of the document
   * @param occurrence The number of time the document was found for a field
   * @throws XMLStreamException
   */
  protected void writeDocumentItem(XMLStreamWriter writer, String id, int occurrence) throws XMLStreamException {
    writer.writeStartElement(TAG_DOCUMENT);
    writer.writeAttribute(ATTRIBUTE_URI_ID, id);
    writer.writeAttribute(ATTRIBUTE_OCCURRENCE, String.valueOf(occurrence));
    writer.writeEndElement();
  }

  /**
   * Return a list of Keys sorted by Asc order
   * 
   * @param table The table that has to be sorted
   * 
   * @return List<String> The list of key that are sorted
   */
  private List<String> sortKeys(OccurrenceTable table) {
    // The keys are copied into a new list so sorting does not reorder the table itself.
    List<String> keys = new ArrayList<String>(table.getKeys());
    Collections.sort(keys);
    return keys;
  }

  /**
   * Extract the label and the nesting path from a string
   * 
   * @param element the string that contains the information
   * @return String[] an array that contains the label and the nesting path
   */
  private String[] getLabelDetails(String element) {
    int comma = element.indexOf(',');
    String label;
    String nesting;

    if (comma == -1) {
      label = element;
      nesting = "";
    } else {
      label = element.substring(0, comma);
      // Only the part after the first comma is rewritten. "a,b,c" becomes "b > c", and a key
      // without a comma has empty nesting.
      nesting = element.substring((comma + 1)).replaceAll(",", " > ");
    }
    return new String[] {
        label, nesting
    };
  }

  /**
   * Transform an original version of the extra value to a shorter and simple one
   * 
   * @param id The id of the link
   * @param extra The extra value to transform
   * @return String The transformed extra value
   */
  private String transformExtra(String id, String extra) {
    StringBuilder newExtra = new StringBuilder("[");
    // Keys containing "reversexref/@uriid" are prefixed so the value reads as a target. For
    // example, extra "x" gives "[Target: x]", otherwise "[x]". A null extra appends the text
    // "null".
    if (id.contains("reversexref/@uriid")) {
      newExtra.append("Target: ");
    }
    newExtra.append(extra);
    newExtra.append("]");
    return newExtra.toString();
  }

  /**
   * Return the current string value if not null or an empty string
   * 
   * @param value The string to check for null
   * @return The originale string or an un empty string
   */
  private String transform(String value) {
    // This turns null into an empty string so writeAttribute always receives a value.
    return value != null ? value : "";
  }

  @Override
  public void setParameter(Parameters parameters) {
    // The version comes from the extra parameters as a string. When it is absent or blank, the
    // full report is produced.
    String version = parameters.getExtraParameters().get("version");
    if (StringUtils.isBlank(version)) {
      this.reportVersion = "full";
    } else {
      this.reportVersion = version;
    }

  }

  @Override
  public void setLog(PrintStream log) {
    this.log = log;
  }
}
