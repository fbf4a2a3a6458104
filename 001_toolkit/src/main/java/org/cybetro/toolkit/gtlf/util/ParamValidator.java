package org.cybetro.toolkit.gtlf.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A query on a log: the necessary tag value pairs, each tag with the values it accepts.
 */
public class ParamValidator {

	/** tag name to the Set of values it accepts */
	private final Map validValues = new HashMap();

	/** what is being checked, named in the message of a failed check */
	private String validatingSubject = "";

	/**
	 * Declares a value that the tag accepts.
	 * 
	 * @param tag
	 *            tag name
	 * @param value
	 *            an accepted value
	 */
	public void addValidValue(String tag, String value) {
		Set values = (Set) validValues.get(tag);
		if (values == null) {
			values = new HashSet();
			validValues.put(tag, values);
		}
		values.add(value);
	}

	public void setValidatingSubject(String subject) {
		this.validatingSubject = subject;
	}

	/**
	 * @param tags
	 *            tag names to values
	 * @param failOnUndeclaredParams
	 *            whether a declared tag missing from tags fails the check
	 * @return true when every declared tag holds an accepted value in tags
	 */
	public boolean validate(Map tags, boolean failOnUndeclaredParams) {
		for (Iterator it = validValues.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			Object value = tags.get(e.getKey());
			if (value == null ? failOnUndeclaredParams : !((Set) e.getValue()).contains(value)) {
				LibUtils.log("Validation failed for " + e.getKey() + "=" + value + " in "
						+ validatingSubject);
				return false;
			}
		}
		return true;
	}
}
