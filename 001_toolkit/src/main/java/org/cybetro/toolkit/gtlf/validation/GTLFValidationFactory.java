/*
 * Builds a SAX reader chain where the platform's default XMLReader parses and an OutPutTrimFilter
 * sits on top, receiving the caller's content and error handlers and a GTLFEntityResolver.
 */
package org.cybetro.toolkit.gtlf.validation;

import org.cybetro.toolkit.gtlf.util.GTLFEntityResolver;
import org.cybetro.toolkit.gtlf.validation.xmlfilter.OutPutTrimFilter;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class GTLFValidationFactory {
	public static XMLReader getGTLFXmlReader(
		ContentHandler contentHandler,
		ErrorHandler errHandler)
		throws SAXException {
		XMLReader parser = XMLReaderFactory.createXMLReader();
		XMLFilter reader = new OutPutTrimFilter();
		// Setting the parent makes parse calls on the filter drive the real parser, so every event
		// passes through the trimming filter before reaching the handlers.
		reader.setParent(parser);
		reader.setContentHandler(contentHandler);
		reader.setErrorHandler(errHandler);
		reader.setEntityResolver(new GTLFEntityResolver());
		return reader;
	}
}
