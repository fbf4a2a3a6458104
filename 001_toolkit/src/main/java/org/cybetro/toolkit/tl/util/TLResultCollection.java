/*
 * Keeps test results sorted by exec time and merges an incoming duplicate into the stored result
 * instead of keeping both. The names set of normalized test case names gates the search: only a
 * known name makes mergeDuplicates scan results, starting at a probe key set back by the allowed
 * time difference. Keys snapshot the fields the TreeMap orders by, so a merged result is re-keyed.
 */
package org.cybetro.toolkit.tl.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.cybetro.toolkit.tl.TLTestResult;

public class TLResultCollection {
    private TreeMap results = new TreeMap(new ResultKeyComparator());
    /**
     * Holds normalized names of stored results; an unknown name skips the duplicate search.
     */
    private HashSet names = new HashSet();

    public boolean add(TLTestResult r) {
	return add(r, true);
    }

    /**
     * Returns true when r became a new entry and false when it was merged. Without the check,
     * false means an entry with an equal key was replaced.
     */
    public boolean add(TLTestResult r, boolean checkDuplicates) {
	if (checkDuplicates) {
	    return !mergeDuplicates(r);
	} else {
	    indexName(r);
	    return (results.put(new ResultKey(r), r) == null);
	}
    }

    private boolean mergeDuplicates(TLTestResult in) {
	String identifier = getIdentifier(in);
	if (names.contains(identifier)) {
	    // find whether duplicates to this one
	    if (results.isEmpty())
		throw new IllegalStateException("result collection is inconsistent");

	    // The probe's empty strings sort first at its time. For example, exec time 10000 and a max
	    // diff of 2000 probe at 8000: keys from 8000 up are scanned first, then those below.
	    ResultKey p = new ResultKey(in.getExecTimeMs() - TLUtils.getExectimeMaxDiff(false));
	    SortedMap bestPart = results.tailMap(p);
	    Map.Entry curr = findInMap(in, bestPart);
	    if (curr == null) {
		// Try now the entries before the search key
		bestPart = results.headMap(p);
		curr = findInMap(in, bestPart);
	    }
	    if (curr != null) {
		mergeThis(in, curr, identifier);
		return true;
	    } else {
		// We have an entry in "names", but not a "duplicate"
		addThis(in, identifier);
		return false;
	    }
	} else { // Easy case, no duplicates
	    addThis(in, identifier);
	    return false;
	}
    }

    /**
     * Returns the first entry in ascending key order that TLUtils.areDuplicates accepts, logging
     * it as excluded, or null if none does.
     */
    private Map.Entry findInMap(TLTestResult in, SortedMap subMap) {
	Map.Entry curr = null;
	Iterator it = subMap.entrySet().iterator();
	while (it.hasNext()) {
	    Map.Entry entry = (Map.Entry) it.next();
	    TLTestResult thisR = (TLTestResult) entry.getValue();
	    if (TLUtils.areDuplicates(in, thisR, true)) {
		StringBuffer sb = new StringBuffer();
		sb.append("Excluding duplicated result: ").append(in.getTestUnitName()).append("#")
			.append(in.getTestCaseName());
		LibUtils.log(sb.toString());
		curr = entry;
		break;
	    }
	}
	return curr;
    }

    private String getIdentifier(TLTestResult in) {
	return TLUtils.normalizeName(in.getTestCaseName());
    }

    private void mergeThis(TLTestResult in, Map.Entry curr, String identifier) {
	TLTestResult merged = (TLTestResult) curr.getValue();
	TLUtils.mergeResult(merged, in);
	// Merging may change key fields, so the entry moves from its old key to one built from the
	// merged result; the new key is built before remove runs.
	results.put(new ResultKey(merged), results.remove(curr.getKey()));
	names.remove(identifier);
	names.add(getIdentifier(merged));
    }

    /**
     * An entry with an equal key is overwritten.
     */
    private void addThis(TLTestResult in, String identifier) {
	names.add(identifier);
	results.put(new ResultKey(in), in);
    }

    public int size() {
	return results.size();
    }

    /**
     * Records the name even when duplicates are unchecked, so later checked adds search for it.
     */
    private void indexName(TLTestResult r) {
	String identifier = getIdentifier(r);
	names.add(identifier);
    }

    /**
     * Returns a live view of the values in ascending key order.
     */
    public Collection getAllResults() {
	return results.values();
    }

    /**
     * Captures six fields at construction, so later changes to the result don't move it in the
     * map.
     */
    public static class ResultKey {
	private String testcasename;
	private String logicalname;
	private String testresult;
	private String duration;
	private String sourcepath;
	private long exectime;



	public ResultKey(TLTestResult result) {
	    this.testcasename = result.getTestCaseName();
	    this.logicalname = result.getLogicalName();
	    this.testresult = result.getStatus();
	    this.duration = result.getDuration();
	    this.exectime = result.getExecTimeMs();
	    this.sourcepath = result.getSourcePath();
	}

	/**
	 * Serves only as a probe for a time position.
	 */
	public ResultKey(long exectime) {
	    this.testcasename = "";
	    this.logicalname = "";
	    this.testresult = "";
	    this.duration = "";
	    this.sourcepath = "";
	    this.exectime = exectime;
	}
	

	/**
	 * Null fields read as "", so comparing, equals and hashCode never meet null.
	 */
	public String getTestcasename() {
	    if (testcasename == null)
		return "";
	    else
		return testcasename;
	}

	public String getLogicalname() {
	    if (logicalname == null)
		return "";
	    else
		return logicalname;
	}

	public String getTestresult() {
	    if (testresult == null)
		return "";
	    else
		return testresult;
	}

	public String getDuration() {
	    if (duration == null)
		return "";
	    else
		return duration;
	}

	public String getSourcepath() {
	    if (sourcepath == null)
		return "";
	    else
		return sourcepath;
	}

	public long getExectime() {
	    return exectime;
	}

	
	public boolean equals(Object o) {
	    if (!(o instanceof ResultKey))
		return false;
	    ResultKey k = (ResultKey) o;
	    return (getDuration().equals(k.getDuration()) && (getExectime() == k.getExectime())
		    && getLogicalname().equals(k.getLogicalname())
		    && getTestcasename().equals(k.getTestcasename())
		    && getTestresult().equals(k.getTestresult()) && getSourcepath().equals(
			    k.getSourcepath()));

	}

	/**
	 * Leaves out exectime; keys that are equal under equals still hash alike.
	 */
	public int hashCode() {
	    return (getDuration().hashCode() + getLogicalname().hashCode() * 3
		    + getTestcasename().hashCode() * 5 + getTestresult().hashCode() * 7 + getSourcepath()
		    .hashCode() * 11);
	}
    }

    public static class ResultKeyComparator implements Comparator {

	public int compare(Object o1, Object o2) {
	    if (!(o1 instanceof ResultKey))
		throw new IllegalArgumentException("Unsupported comparator arguments: "
			+ o1.getClass());
	    if (!(o2 instanceof ResultKey))
		throw new IllegalArgumentException("Unsupported comparator arguments: "
			+ o2.getClass());

	    ResultKey r1 = (ResultKey) o1;
	    ResultKey r2 = (ResultKey) o2;

	    // Uses a Long comparison, not subtraction, so distant times can't overflow. It returns 0
	    // only when all six fields match, as equals does.
	    int ret = Long.valueOf(r1.getExectime()).compareTo(Long.valueOf(r2.getExectime()));
	    if (ret == 0)
		ret = (r1.getLogicalname().compareTo(r2.getLogicalname()));
	    if (ret == 0)
		ret = (r1.getTestcasename().compareTo(r2.getTestcasename()));
	    if (ret == 0)
		ret = (r1.getSourcepath().compareTo(r2.getSourcepath()));
	    if (ret == 0)
		ret = (r1.getTestresult().compareTo(r2.getTestresult()));
	    if (ret == 0)
		ret = (r1.getDuration().compareTo(r2.getDuration()));

	    return ret;
	}
    }
}
