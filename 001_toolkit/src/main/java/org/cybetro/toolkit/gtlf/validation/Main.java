/*
 * Command-line tool that reads a GTLF file named by the first argument and writes its content to
 * the file named by the second argument. The input is parsed through the trimming reader from
 * GTLFValidationFactory. The nested content handler writes each SAX event back out as XML text
 * through the shared static writer. The main method must open that writer before parsing starts,
 * because every callback writes to it.
 */
package org.cybetro.toolkit.gtlf.validation;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.cybetro.toolkit.gtlf.util.xml.XMLUtil;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class Main {

	public static final String TEST_LOG_ELEMENT = "test-log";
	/**
	 * Doctype declaration written after the XML header, naming test-log as the root element and
	 * pointing to the GTLF DTD.
	 */
	public static final String DEFAULT_DTD_REF =
		"<!DOCTYPE "
			+ TEST_LOG_ELEMENT
			+ " PUBLIC \"-//BEA Systems, Inc.//DTD GTLF 1.0//EN\" \"http://downloads.example/docs/downloads/gtlf-config-2-0.dtd\">";

	/**
	 * Shared output target for every handler callback; it is null until main opens it.
	 */
	static PrintWriter out = null;

	public static void main(String[] args) throws Exception {
		try {
			// Opened before the reader is built so that startDocument can already write the
			// header; a missing second argument throws before any parsing.
			out = new PrintWriter(new FileOutputStream(args[1]));
			XMLReader reader =
				GTLFValidationFactory.getGTLFXmlReader(
					new DefaultContentHandler(),
					new DefaultErrorHandler());
			// The try-with-resources closes the input stream even when parsing throws, and the
			// outer finally still flushes and closes the output.
			try (FileInputStream in = new FileInputStream(args[0])) {
				reader.parse(new InputSource(in));
			}
			System.out.println(
				"the result GTLF xml file is :[" + args[1] + "]");
		} finally {
			if (out != null) {
				out.flush();
				out.close();
			}
		}
	}

	private static void logxml(String s) {
		out.println(s);
		out.println("\n"); // this is just for better readablity 
	}

	/**
	 * Rebuilds the document as text, writing each tag and each chunk of character data as its own
	 * entry followed by blank lines. Namespace, whitespace and processing-instruction events are
	 * dropped.
	 */
	private static class DefaultContentHandler implements ContentHandler {
		boolean tagFinished = false;
		public void characters(char[] ch, int start, int length)
			throws SAXException {
			// Text is escaped before writing, so characters such as < in the input remain valid in
			// the output.
			logxml(XMLUtil.escape(new String(ch, start, length)));
		}

		public void endDocument() throws SAXException {
		}

		public void endElement(String uri, String localName, String name)
			throws SAXException {
			tagFinished = true;
			logxml("</" + localName + ">");
		}

		public void endPrefixMapping(String prefix) throws SAXException {
		}

		public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		}

		public void processingInstruction(String target, String data)
			throws SAXException {
		}

		public void setDocumentLocator(Locator locator) {
		}

		public void skippedEntity(String name) throws SAXException {
		}

		public void startDocument() throws SAXException {
			// The XML declaration and doctype are written before the first element, so the output
			// starts as a complete document.
			logxml("<?xml version=\"1.0\"?>");
			logxml(DEFAULT_DTD_REF);
		}

		public void startElement(
			String uri,
			String localName,
			String name,
			Attributes atts)
			throws SAXException {
			tagFinished = false;
			int num = atts.getLength();
			StringBuffer buf = new StringBuffer();
			// Only local names are written for the element and its attributes, so prefixes are not
			// carried over; for example, an element run with id 1 becomes <run id="1" >, including
			// the trailing space.
			buf.append("<" + localName + " ");
			for (int i = 0; i < num; i++) {
				String attName = atts.getLocalName(i);
				String value = atts.getValue(i);
				buf.append(attName + "=\"" + XMLUtil.escape(value) + "\" ");
			}
			buf.append(">");
			logxml(buf.toString());
		}

		public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		}
	}

	/**
	 * All three callbacks return without doing anything, so reported parse problems produce no
	 * output and nothing is rethrown from here.
	 */
	private static class DefaultErrorHandler implements ErrorHandler {

		public void error(SAXParseException exception) throws SAXException {

		}

		public void fatalError(SAXParseException exception)
			throws SAXException {

		}

		public void warning(SAXParseException exception) throws SAXException {

		}

	}
}
