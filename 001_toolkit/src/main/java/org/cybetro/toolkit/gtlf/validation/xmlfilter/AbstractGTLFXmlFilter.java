/*
 * Template base for GTLF SAX filters. For element starts, element ends, errors and fatal errors,
 * it first calls a subclass hook and then forwards the event down the chain through XMLFilterImpl.
 * Subclasses therefore see each event before the downstream handler does, and anything a hook
 * emits reaches that handler ahead of the event itself.
 */
package org.cybetro.toolkit.gtlf.validation.xmlfilter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * this base class is to provide a template way to implements a xml filter on 
 * GTLF format
 *  
 */
public abstract class AbstractGTLFXmlFilter extends XMLFilterImpl {

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.XMLFilterImpl#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(
		String uri,
		String localName,
		String qName,
		Attributes atts)
		throws SAXException {
		// The hook runs first, so a subclass can change its state before the element is passed on.
		handleStartElement(uri, localName, qName, atts);
		super.startElement(uri, localName, qName, atts);
	}

	protected abstract void handleStartElement(
		String uri,
		String localName,
		String qName,
		Attributes atts)
		throws SAXException;

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.XMLFilterImpl#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String uri, String localName, String qName)
		throws SAXException {
		// Any text the hook emits is delivered before the closing tag, which keeps that text
		// inside the element being closed.
		handleEndElement(uri, localName, qName);
		super.endElement(uri, localName, qName);
	}

	protected abstract void handleEndElement(
		String uri,
		String localName,
		String qName)
		throws SAXException;

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.XMLFilterImpl#error(org.xml.sax.SAXParseException)
	 */
	public void error(SAXParseException e) throws SAXException {
		// The hook runs before XMLFilterImpl passes the error on to the configured error handler,
		// so subclass state is reset even if that handler throws.
		handleError(e);
		super.error(e);
	}

	protected abstract void handleError(SAXParseException e)
		throws SAXException;

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.XMLFilterImpl#fatalError(org.xml.sax.SAXParseException)
	 */
	public void fatalError(SAXParseException e) throws SAXException {
		handleFatalError(e);
		super.fatalError(e);
	}

	protected abstract void handleFatalError(SAXParseException e)
		throws SAXException;
}
