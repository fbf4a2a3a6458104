package org.cybetro.toolkit.tl;

import org.cybetro.toolkit.gtlf.GTLFConstants;

/**
 * Extends GTLFConstants so one interface gives both the GTLF names and these parameter and
 * property tag names.
 */
public interface TLConstants extends GTLFConstants {
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_TYPE_DETAILS = "type-details";

	// property specific tags
	public static final String PROPERTIES_ELEMENT = "properties";
	public static final String PROPERTY_ELEMENT = "property";
	public static final String PROPERTY_VALUE_ELEMENT = "value";
	public static final String PARAM_PROPERTY_NAME = "name";
	public static final String PROPERTY_VALUE_DELIMITER = ",";
}
