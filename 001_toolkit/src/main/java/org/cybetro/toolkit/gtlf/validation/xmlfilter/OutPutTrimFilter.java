/*
 * Shortens the text of output-details elements in the SAX stream. When an output-details start tag
 * is seen, character events are buffered instead of forwarded. At the next end tag, the buffered
 * text is sent downstream in one call, cut to head and tail if it exceeds the limit. Errors and
 * fatal errors drop the buffer and leave buffering mode.
 */
package org.cybetro.toolkit.gtlf.validation.xmlfilter;

import org.cybetro.toolkit.gtlf.GTLFConstants;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * filter to trim the xml element &lt;output-details&gt; which is 
 * vital to the large size of GTLF file
 *  
 */
public class OutPutTrimFilter extends AbstractGTLFXmlFilter {

	/**
	 * Used to lay out the truncation notice on separate lines.
	 */
	protected static String sep = System.getProperty("line.separator");
	/**
	 * switch for whether the input is supposed to be trimmed or not
	 */
	boolean isOutoutDetailsElement = false;

	int total_length = 0;

	/**
	 * Collects the text of the current output-details element; it is replaced with a new empty
	 * buffer after each flush or error.
	 */
	StringBuffer output_details = new StringBuffer(4000);


	/**
	 * Returns the first 1900 and last 1900 characters joined by a notice; for 10000 input
	 * characters, the tail copy starts at index 8100.
	 */
	private static char[] trimOutputDetails(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < GTLFConstants.LIMIT_OUTPUT_DETAILS) {
			return chars;
		}
		final String message =
			" ..."
				+ sep
				+ sep
				+ "** output too long; keeping only head and tail ("
				+ GTLFConstants.LIMIT_OUTPUT_DETAILS
				+ " chars) **"
				+ sep
				+ sep
				+ "... ";
		StringBuffer sb = new StringBuffer(GTLFConstants.LIMIT_OUTPUT_DETAILS + message.length());
		sb.append(chars, 0, 1900);
		sb.append(message);
		sb.append(chars, chars.length - 1900, 1900);
		return sb.toString().toCharArray();
	}
	


	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.XMLFilterImpl#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length)
		throws SAXException {
		// While buffering, chunks are held back, so downstream receives the element's text as one
		// event.
		if (isOutoutDetailsElement) {
			output_details.append(ch, start, length);
		} else {
			super.characters(ch, start, length);
		}
	}

	protected void handleEndElement(String uri, String localName, String name)
		throws SAXException {
		if (isOutoutDetailsElement) {
			// Text at or below the limit is forwarded unchanged, and longer text is cut down.
			if (output_details.length() > GTLFConstants.LIMIT_OUTPUT_DETAILS) {
				char[] trimmed_output_details =
					trimOutputDetails(output_details.toString());
				super.characters(
					trimmed_output_details,
					0,
					trimmed_output_details.length);
			} else {
				// Both the length and the content come from the same buffer contents, so the whole
				// text is forwarded.
				super.characters(
					output_details.toString().toCharArray(),
					0,
					output_details.length());
			}
			output_details = new StringBuffer(4000);
		}
		// Buffering stops at every end tag, whichever element it closes.
		isOutoutDetailsElement = false;
		total_length = 0;
	}

	protected void handleError(SAXParseException e) throws SAXException {
		isOutoutDetailsElement = false;
		total_length = 0;
		output_details = new StringBuffer(4000);
	}

	protected void handleFatalError(SAXParseException e) throws SAXException {
		isOutoutDetailsElement = false;
		total_length = 0;
		output_details = new StringBuffer(4000);
	}

	protected void handleStartElement(
		String uri,
		String localName,
		String name,
		Attributes atts)
		throws SAXException {
		/*
		 * switch into the output-details element
		 */
		if (localName.equalsIgnoreCase("output-details")) {
			isOutoutDetailsElement = true;
		}
	}
}
