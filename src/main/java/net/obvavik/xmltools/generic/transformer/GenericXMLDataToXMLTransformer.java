/*
 * Serialises a GenericXMLDataModel into a UTF-8 XML report file using StAX. transform opens the
 * file and writes a root report element carrying summary counts. It then emits five sections in a
 * fixed order: elements, attributes, parent-children, xpaths and attribute values. The first four
 * sections share writeOccurrenceTable, which lists each table key in sorted order with its counts
 * and per-file breakdown. The attribute-value section walks a three-level nested map instead. Each
 * entry element gets all its attributes before any nested file element, because a StAX writer
 * accepts attributes only directly after a start tag.
 */
package net.obvavik.xmltools.generic.transformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.generic.model.GenericXMLCompositeOccurrenceItem;
import net.obvavik.xmltools.generic.model.GenericXMLDataModel;
import net.obvavik.xmltools.generic.model.GenericXMLOccurrenceItem;
import net.obvavik.xmltools.generic.model.GenericXMLOccurrenceTable;
import net.obvavik.xmltools.model.FileOccurrence;
import net.obvavik.xmltools.transformer.DataTransformer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericXMLDataToXMLTransformer implements DataTransformer<GenericXMLDataModel> {

	private static final String TAG_REPORT = "report";

	private static final String TAG_ELEMENTS = "elements";

	private static final String TAG_ELEMENT = "element";

	private static final String TAG_ATTRIBUTES = "attributes";

	private static final String TAG_ATTRIBUTE = "attribute";

	private static final String TAG_ATTRIBUTE_VALUE = "attribute-value";

	private static final String TAG_ATTRIBUTES_VALUE = "attributes-value";

	private static final String TAG_PARENTS_CHILDREN = "parents-children";

	private static final String TAG_PARENT_CHILDREN = "parent-children";

	private static final String TAG_XPATHS = "xpaths";

	private static final String TAG_XPATH = "xpath";

	private static final String TAG_FILE = "file";

	// Attributes
	private static final String	ATTRIBUTE_ELEMENT = "element";

	private static final String ATTRIBUTE_NAME = "name";

	private static final String ATTRIBUTE_FOUND = "found";

	private static final String ATTRIBUTE_NB_FILES = "nb-files";

	private static final String ATTRIBUTE_HAS_CONTENT = "has-content";

	private static final String ATTRIBUTE_OCCURRENCE = "occurrence";

	private static final String ATTRIBUTE_VALUE = "value";

	private Logger LOGGER = LoggerFactory.getLogger(GenericXMLDataToXMLTransformer.class);

	@Override
	public void transform(GenericXMLDataModel report, File outcome) throws XMLStreamException, IOException {
		// The file stream is closed by try-with-resources, because XMLStreamWriter.close does not
		// close the underlying output stream.
		try (FileOutputStream fos = new FileOutputStream(outcome);) {

			LOGGER.debug("Starting transformation.");
			XMLOutputFactory factory = XMLOutputFactory.newInstance();

			// The no-argument writeStartDocument below declares version 1.0 and encoding utf-8,
			// which matches the encoding given to the writer here.
			XMLStreamWriter writer = factory.createXMLStreamWriter(fos, "utf-8");

			// Beginning Document
			writer.writeStartDocument();
			writer.writeStartElement(TAG_REPORT);

			// A null title and an empty title both become an empty title attribute, so the
			// attribute is always present.
			writer.writeAttribute("title",
					(report.getTitle()  == null || report.getTitle().isEmpty())? "":report.getTitle());
			writer.writeAttribute("files-parsed", String.valueOf(report.getNbOfFilesParsed()));
			writer.writeAttribute("elements-found", String.valueOf(report.getNbOfElements()));
			// The unique counts are the number of keys in each table, whereas elements-found is
			// the running total that XMLToolDefaultHandler.startElement increments once per start
			// tag.
			writer.writeAttribute("elements-unique-found", String.valueOf(report.getElements().getItems().size()));
			writer.writeAttribute("attributes-unique-found", String.valueOf(report.getAttributes().getItems().size()));
			writer.writeAttribute("children-unique-found", String.valueOf(report.getChildren().getItems().size()));
			writer.writeAttribute("xpaths-unique-found", String.valueOf(report.getXpaths().getItems().size()));

			// previousTime and table are reused by every section, and each section logs its
			// elapsed milliseconds at debug level.
			long previousTime = 0;
			GenericXMLOccurrenceTable table = null;

			// Elements
			LOGGER.debug("Writting Elements");
			previousTime = System.currentTimeMillis();
			table = report.getElements();
			writeTableOccurrence(writer, table, TAG_ELEMENTS, TAG_ELEMENT);
			LOGGER.debug("Time spent: " + (System.currentTimeMillis() - previousTime));

			LOGGER.debug("Writting Attributes");
			previousTime = System.currentTimeMillis();
			table = report.getAttributes();
			writeTableOccurrence(writer, table, TAG_ATTRIBUTES, TAG_ATTRIBUTE);
			LOGGER.debug("Time spent: " + (System.currentTimeMillis() - previousTime));

			LOGGER.debug("Writting Children");
			previousTime = System.currentTimeMillis();
			table = report.getChildren();
			writeTableOccurrence(writer, table, TAG_PARENTS_CHILDREN, TAG_PARENT_CHILDREN);
			LOGGER.debug("Time spent: " + (System.currentTimeMillis() - previousTime));

			LOGGER.debug("Writting Xpaths");
			previousTime = System.currentTimeMillis();
			table = report.getXpaths();
			// Only the xpath section passes a with-content list and turns classification on, so
			// only xpath entries carry has-content and classification attributes.
			List<String> withContent = report.getXpathsWithContent();
			writeOccurrenceTable(writer, table, TAG_XPATHS, TAG_XPATH, withContent, true);
			LOGGER.debug("Time spent: " + (System.currentTimeMillis() - previousTime));

			LOGGER.debug("Writting Attributes Value");
			previousTime = System.currentTimeMillis();
			writeAttributesValueOcurrence(writer, report);
			LOGGER.debug("Time spent: " + (System.currentTimeMillis() - previousTime));

			// Closes the report root element before the document is ended and the buffered output
			// is flushed to the file.
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.flush();
			writer.close();

		}

	}

	/**
	 * Writes a table whose entries have neither has-content nor classification attributes; the
	 * elements, attributes and children sections use it.
	 */
	protected void writeTableOccurrence(XMLStreamWriter writer, GenericXMLOccurrenceTable table, String tagName,
			String subTagName) throws XMLStreamException {
		writeOccurrenceTable(writer, table, tagName, subTagName, null, false);
	}

	/**
	 * Writes a wrapper element named tagName holding one subTagName entry per table key. Each
	 * entry carries name, found (total occurrences) and nb-files (number of files the key appeared
	 * in), followed by one file child per file. For example, a key seen 5 times across 2 files
	 * gives found="5" nb-files="2".
	 */
	protected void writeOccurrenceTable(XMLStreamWriter writer, GenericXMLOccurrenceTable table, String tagName,
			String subTagName, List<String> withContent, boolean showClassification) throws XMLStreamException {
		writer.writeStartElement(tagName);
		for (String element : sortKeys(table)) {
			GenericXMLOccurrenceItem item = table.getItem(element);
			writer.writeStartElement(subTagName);
			writer.writeAttribute(ATTRIBUTE_NAME, element);
			writer.writeAttribute(ATTRIBUTE_FOUND, String.valueOf(item.getOccurrence()));
			writer.writeAttribute(ATTRIBUTE_NB_FILES, String.valueOf(item.getFiles().size()));
			if (showClassification) {
				writer.writeAttribute("classification", item.getClassification());
			}
			// A null list omits has-content entirely, while a non-null list gives Y when the key
			// is in it and N otherwise. contains scans the list linearly for each key.
			if (withContent != null) {
				writer.writeAttribute(ATTRIBUTE_HAS_CONTENT, withContent.contains(element) ? "Y" : "N");
			}
			// Files are written only after every attribute of the entry, since a child element
			// ends the writer's ability to add attributes to this start tag.
			writeFiles(writer, table.getFilesList(element));
			writer.writeEndElement();
		}
		writer.writeEndElement();
		withContent = null;
	}

	/**
	 * Emits one attribute-value entry per path through the nested attributes-value map. The outer
	 * keys go to the element attribute, the next level to name and the innermost keys to value.
	 * The innermost item's interconnected items are written as its file entries. sortByKey is
	 * applied to the model first, so iteration follows whatever order that leaves.
	 */
	protected void writeAttributesValueOcurrence(XMLStreamWriter writer, GenericXMLDataModel report)
			throws XMLStreamException, IOException {
		writer.writeStartElement(TAG_ATTRIBUTES_VALUE);
		report.getAttributesValue().sortByKey(GenericXMLDataModel.ATTRIBUTE_VALUE_ATTRIBUTE_VALUE_DEPTH);

		for (Map.Entry<String, GenericXMLCompositeOccurrenceItem> elementEntry : report.getAttributesValue().getItems()
				.entrySet()) {
			for (Map.Entry<String, GenericXMLCompositeOccurrenceItem> attributeEntry : elementEntry.getValue()
					.getInterconnectedItems().entrySet()) {
				for (Map.Entry<String, GenericXMLCompositeOccurrenceItem> valueEntry : attributeEntry.getValue()
						.getInterconnectedItems().entrySet()) {
					writeAttributesValueItem(writer, elementEntry.getKey(), attributeEntry.getKey(),
							valueEntry.getKey(), valueEntry.getValue().getOccurrence(),
							valueEntry.getValue().getNumbersOfUniquesItem(),
							valueEntry.getValue().getInterconnectedItems());
				}
			}
		}
		writer.writeEndElement();
	}

	/**
	 * nb-files here is the value item's unique-item count passed in by the caller, not the size of
	 * the files map.
	 */
	private void writeAttributesValueItem(XMLStreamWriter writer, String element, String attribute, String value,
			int valueOccurrence, int uniqueOcurrence, Map<String, GenericXMLCompositeOccurrenceItem> files)
			throws IOException, XMLStreamException {
		writer.writeStartElement(TAG_ATTRIBUTE_VALUE);
		writer.writeAttribute(ATTRIBUTE_ELEMENT, element);
		writer.writeAttribute(ATTRIBUTE_NAME, attribute);
		writer.writeAttribute(ATTRIBUTE_VALUE, value);
		writer.writeAttribute(ATTRIBUTE_FOUND, String.valueOf(valueOccurrence));
		writer.writeAttribute(ATTRIBUTE_NB_FILES, String.valueOf(uniqueOcurrence));
		writeFiles(writer, files);
		writer.writeEndElement();
	}

	/**
	 * Both overloads write nothing for a null collection. This one takes the file list an
	 * occurrence table returns for a key, and the map overload takes an attribute value's
	 * interconnected items.
	 */
	protected void writeFiles(XMLStreamWriter writer, List<Map.Entry<String, FileOccurrence>> files)
			throws XMLStreamException {
		if (files != null) {
			for (Map.Entry<String, FileOccurrence> file : files) {
				writeFileItem(writer, file.getKey(), file.getValue().getOccurrence());
			}
		}
	}

	protected void writeFiles(XMLStreamWriter writer, Map<String, GenericXMLCompositeOccurrenceItem> files)
			throws XMLStreamException {
		if (files != null) {
			for (Map.Entry<String, GenericXMLCompositeOccurrenceItem> file : files.entrySet()) {
				writeFileItem(writer, file.getKey(), file.getValue().getOccurrence());
			}
		}
	}

	protected void writeFileItem(XMLStreamWriter writer, String id, int occurrence) throws XMLStreamException {
		writer.writeStartElement(TAG_FILE);
		writer.writeAttribute("file-id", id);
		writer.writeAttribute(ATTRIBUTE_OCCURRENCE, String.valueOf(occurrence));
		writer.writeEndElement();
	}

	/**
	 * Copies the keys into a new list so the table's own collection is not reordered, then sorts
	 * them in natural String order. That order is case-sensitive: "b", "A", "a" come out as "A",
	 * "a", "b".
	 */
	private List<String> sortKeys(GenericXMLOccurrenceTable table) {
		List<String> keys = new ArrayList<String>(table.getKeys());
		Collections.sort(keys);
		return keys;
	}

	@Override
	public void setParameter(Parameters parameters) {

	}

	@Override
	public void setLog(PrintStream log) {

	}

}
