/*
 * Base SAX handler that owns the report model being filled and the run parameters. It keeps the
 * two counts every handler shares: one parsed file per endDocument and one element per
 * startElement. Subclasses that override these callbacks must still call them, or the counts stop
 * advancing. Turning the model into output is left to subclasses through toXml.
 */
package net.obvavik.xmltools.handler;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.xml.stream.XMLStreamException;

import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.model.DataModel;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XMLToolDefaultHandler<T extends DataModel> extends DefaultHandler {


	private PrintStream log;

	/** Holds the actual results of the parse. */
	private final T report;

	private final Parameters parameters;

	public XMLToolDefaultHandler(T report, Parameters parameters) {
		this(report, parameters, null);
	}

	/**
	 * Rejects a null report or null parameters. A null log falls back to System.err, which then
	 * also receives the start-up line.
	 */
	public XMLToolDefaultHandler(T report, Parameters parameters, PrintStream log) {
		super();
		if (report == null) {
			throw new IllegalArgumentException("Report Model is null");
		}
		if (parameters == null) {
			throw new IllegalArgumentException("Report Parameters is null");
		}
		if (log == null) {
			this.log = System.err;
		} else {
			this.log = log;
		}
		this.log.println("Started the Report Handler");
		this.report = report;
		this.parameters = parameters;
	}

	/**
	 * SAX calls endDocument once per parsed document, so running one handler over several files
	 * yields the files-parsed total.
	 */
	@Override
	public void endDocument() throws SAXException {
		this.getReport().incrementFilesParsed();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
			throws SAXException {
		this.getReport().incrementNbOfElements();
	}

	/**
	 * Writes the report to the outcome file and returns a file, throwing on stream or I/O failure.
	 */
	public abstract File toXml(File outcome) throws XMLStreamException, IOException;



	public PrintStream getLog() {
		return log;
	}

	public void setLog(PrintStream log) {
		this.log = log;
	}

	public T getReport() {
		return this.report;
	}

	public Parameters getParameters() {
		return parameters;
	}
}
