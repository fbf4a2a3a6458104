package org.cybetro.toolkit.tl.util.xml;

import java.util.Map;

/**
 * Writes an XML document piece by piece, as NodeVisitorDOMWriter walks a DOM.
 */
public interface XMLWriter {

	void addProInstr();

	void startDocument(String doctypeName, String publicID, String systemID);

	void addComment(String comment);

	void addAttribute(Map attributes);

	PrintWriterXMLWriter addElement(String elementName);

	PrintWriterXMLWriter closeElement();

	PrintWriterXMLWriter addText(String in);

	PrintWriterXMLWriter addCDATA(String in);
}
