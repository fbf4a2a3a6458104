package org.cybetro.toolkit.tl.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;

import org.cybetro.toolkit.gtlf.GTLFTestResult;
import org.cybetro.toolkit.gtlf.util.GTLFTestResultComparator;
import org.cybetro.toolkit.tl.ExtractedResult;

/**
 * Accepts GTLFTestResult or an ExtractedResult wrapping one. Any other type throws
 * IllegalArgumentException.
 */
public class TLTestResultComparator extends GTLFTestResultComparator implements Comparator {
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

    public int compare(Object o1, Object o2) {
	GTLFTestResult r1 = null;
	if (o1 instanceof GTLFTestResult)
	    r1 = (GTLFTestResult) o1;
	else if (o1 instanceof ExtractedResult)
	    r1 = ((ExtractedResult) o1).getResult();
	else
	    throw new IllegalArgumentException("Unsupported comparator arguments: " + o1.getClass());

	GTLFTestResult r2 = null;
	if (o2 instanceof GTLFTestResult)
	    r2 = (GTLFTestResult) o2;
	else if (o2 instanceof ExtractedResult)
	    r2 = ((ExtractedResult) o2).getResult();
	else
	    throw new IllegalArgumentException("Unsupported comparator arguments: " + o2.getClass());

	if (r1.equals(r2)) {
	    return 0;
	} else {
	    String exectime1 = r1.getExecTime();
	    String exectime2 = r2.getExecTime();
	    // A missing exec time sorts first, then an unparsable one, then the rest by time; ties fall
	    // back to logical-name order.
	    if (exectime1 == null || exectime2 == null) {
		return exectime1 != null ? 1 : exectime2 != null ? -1 : compareLogicalNames(r1, r2);
	    } else {
		DateFormat format1 = r1.getTimeFormat();
		DateFormat format2 = r2.getTimeFormat();

		// Results without their own time format are parsed with format.
		if (format1 == null)
		    format1 = format;
		if (format2 == null)
		    format2 = format;
		long time1 = timeOrEarliest(format1, exectime1);
		long time2 = timeOrEarliest(format2, exectime2);
		// Equal times, two parse failures or two missing times can return 0 for unequal results
		// that share a logical name.
		if (time1 == time2) {
		    return compareLogicalNames(r1, r2);
		} else {
		    return time1 < time2 ? -1 : 1;
		}
	    }
	}
    }

    /**
     * An exec time that does not parse comes before every one that does.
     */
    private static long timeOrEarliest(DateFormat format, String exectime) {
	try {
	    return format.parse(exectime).getTime();
	} catch (Exception e) {
	    System.out.println("[Error] Parsing format error: " + e.getMessage());
	    return Long.MIN_VALUE;
	}
    }

    /**
     * Compares toString() when either logical name is null.
     */
    private int compareLogicalNames(GTLFTestResult r1, GTLFTestResult r2) {
	if (r1.getLogicalName() == null || r2.getLogicalName() == null) {
	    return (r1.toString().compareTo(r2.toString()));
	} else {
	    return (r1.getLogicalName().compareTo(r2.getLogicalName()));
	}
    }
}
