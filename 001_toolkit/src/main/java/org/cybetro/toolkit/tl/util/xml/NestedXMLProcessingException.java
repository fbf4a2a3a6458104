package org.cybetro.toolkit.tl.util.xml;

import org.cybetro.toolkit.gtlf.util.NestedException;

/**
 * Class: 		NestedXMLProcessingException 
 * 
 * Description: Exception that is thrown whenever an XML processing exception occurs; 
 * 				it wraps the original exception.
 * 
 */

public class NestedXMLProcessingException extends NestedException {

	/**
	 * Wraps the caught exception unchanged, so callers handle one checked type for any XML
	 * failure.
	 */
	public NestedXMLProcessingException(Exception nestedException) {
		super(nestedException);	
	}

}
