/*
 * Fills a test result from a resultinfo DOM node and renders it back as a map or as text. init
 * flattens the node with DomAsMap into keys such as "#result" or "test-case!1#testname", checks a
 * few values, and stores them through the inherited setters. toMap, getIdentifier and
 * getShortIdentifier read the same fields back through the getters. init must run before toMap,
 * because toMap dereferences the environment and parameter maps that only init assigns here.
 */
package org.cybetro.toolkit.gtlf;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.cybetro.toolkit.gtlf.util.DomAsMap;
import org.w3c.dom.Node;

/**
 * This class encapsulates a resultinfo section inside an in-line GTLF document.
 *
 */
public class GTLFInternalTestResult extends GTLFTestResult implements GTLFConstants{
    
    /**
     * This value is not final. It both splits the test-parameters text and ends each identifier
     * line, so parameter pairs must be separated by the platform line separator.
     */
    public static String sep= System.getProperty("line.separator");
    
	/**
	 * Initializes the test result using a resultinfo DOM Node.
	 * 
	 * @param n
	 *            contains the resultinfo DOM Node.
	 */
	public void init(Node n) {
	    // copy the DOM tree into HashMap instead of handling the DOM tree 
	    Map data= new HashMap();
	    DomAsMap.load(n, data);
	    String s;
	    DateFormat f;
	    s= (String) data.get("#exectime");
	    f= getTimeFormat();
        // The exec time is kept only when the time format parses it. A parse failure stores "",
        // which setExecTime keeps without padding. If the format is null, the field stays unset.
        if ((s!= null)&& (f != null)){
            try {
                f.parse(s);
                setExecTime(s);
            } catch (Exception e){
                setExecTime("");
            }
        }
	    
        s= (String) data.get("#result");
        if (s!= null)
            setStatus(s);
	    
	    s= (String) data.get("#isdone");
	    if (s!= null) 
	        setOutcomeResult(s);
	
	    s= (String) data.get("#logicalname");
	    if (s!= null) 
	        setLogicalName(s);

	    // Durations must parse as a long. For example "12.5" fails, so "-1" is stored instead.
	    s= (String) data.get("#duration");
	    if (s!= null) {
	        try {
	            Long.parseLong(s); 
	            setDuration(s);
	        } catch (NumberFormatException nfe){
	            setDuration("-1");
	        }
	    }

	    s= (String) data.get("#reviewstate");
	    if (s!= null) 
	        setReviewState(s);

	    s= (String) data.get("#crlist");
	    if (s!= null) 
		    setBugId(s);
        
	    s= (String) data.get("test-case!1#testcasename");
	    if (s!= null) 
		    setTestCaseName(s);

	    s= (String) data.get("test-case!1#testunit");
	    if (s!= null) 
	        setTestUnitName(s);

	    s= (String) data.get("test-case!1#testpath");
	    if (s!= null) 
	        setSourcePath(s);

	    s= (String) data.get("execution-output!1:output-details!1");
	    if (s!= null) 
		    setOutputMessage(s);

	    s= (String) data.get("execution-output!1#errorname");
	    if (s!= null) 
		    setErrorName(s);
        
	    // environment
	    Map environmentMap= new HashMap();
	    // Environment entries are numbered from 1, so entry 2 is read from
	    // "environment!1:env-attribute!2#name" and "#value". A repeated name keeps the last value.
	    int numEnvValues= DomAsMap.getSizeForEntry(data, "environment!1:env-attribute");
	    
	    String key;
	    String name;
	    String value;
	    for (int i= 1; i<= numEnvValues; i++){
	        key= "environment!1:env-attribute!"+ i+ "#";
	        name= (String) data.get(key+ "name");
	        value= (String) data.get(key+ "value");
	        environmentMap.put(name, value);
	    }
	    setTestEnvironment(environmentMap);

	    // test parameters
	    Map paramsMap= new TreeMap();   // sorted by parameter name
	    String params= (String) data.get("test-parameters!1");
	    
	    if (params!= null){
            StringTokenizer pairsTokenizer= new StringTokenizer(params.trim(), sep);
            while (pairsTokenizer.hasMoreTokens()){
                String pair= pairsTokenizer.nextToken().trim();
                int equalsIndex= pair.indexOf("=");
                // A pair without '=', or one starting with '=', is skipped. Only the whole pair is
                // trimmed and the split is at the first '=', so "a = b=c" yields name "a " and
                // value " b=c".
                if (equalsIndex> 0){
                    name= pair.substring(0, equalsIndex);
                    value= pair.substring(equalsIndex+ 1);
                    paramsMap.put(name, value);
                }
            }
	    }
	    setTestParameters(paramsMap);
	}
	
    /**
     * Creates and returns a map containing test result related data.
     * 
     * @return the test result information in the form of a map.
     */
	public Map toMap() {
		Map params = new HashMap();
		params.put("result", getStatus());
		params.put("exectime", getExecTime());
		params.put("isdone", getOutcomeResult());
		params.put("duration", getDuration());
		params.put("reviewstate", getReviewState());
		params.put("crlist", getBugId());
		
		params.put("testcasename", getTestCaseName());		
		params.put("testunit", getTestUnitName());
		params.put("testpath", getSourcePath());
		// This throws NullPointerException if the parameters or environment were never set.
		params.put("test-parameters", getTestParameters().toString());
		params.put("output-details", getOutputMessage());
		// The environment names share the key space with the fixed keys. Since putAll runs last,
		// an environment entry named "result" replaces the status.
		params.putAll(getTestEnvironment());
		
		return params;
	}

	/**
	 * Gets a string that identifies this test result.
	 * 
	 * @return identifier String
	 */
	public String getIdentifier() {
		// Each field is written as one "key: value" line, and a null field prints "null". The last
		// line has no trailing separator.
		StringBuffer buf= new StringBuffer();
        buf.append("result").append(": ").append(getStatus()).append(sep);
		buf.append("exectime").append(": ").append(getExecTime()).append(sep);
        buf.append("isdone").append(": ").append(getOutcomeResult()).append(sep);
        buf.append("duration").append(": ").append(getDuration()).append(sep);
        buf.append("reviewstate").append(": ").append(getReviewState()).append(sep);
        buf.append("crlist").append(": ").append(getBugId()).append(sep);
        buf.append("testcasename").append(": ").append(getTestCaseName()).append(sep);		
        buf.append("testunit").append(": ").append(getTestUnitName()).append(sep);
        buf.append("testpath").append(": ").append(getSourcePath()).append(sep);
        buf.append("test-parameters").append(": ").append(getTestParameters()).append(sep);
        buf.append("environment").append(": ").append(getTestEnvironment()).append(sep);
        buf.append("output-details").append(": ").append(getOutputMessage());
		
		return buf.toString();
	}
	
	/**
	 * Gets a string that identifies this test result.
	 * 
	 * @return short identifier String
	 */
	public String getShortIdentifier() {	    
		// A subset of getIdentifier's lines, and this one does end with a separator.
		StringBuffer buf= new StringBuffer();
		buf.append("result").append(": ").append(getStatus()).append(sep);
		buf.append("exectime").append(": ").append(getExecTime()).append(sep);
		buf.append("testcasename").append(": ").append(getTestCaseName()).append(sep);
        buf.append("testunit").append(": ").append(getTestUnitName()).append(sep);
		buf.append("testpath").append(": ").append(getSourcePath()).append(sep);
		buf.append("environment").append(": ").append(getTestEnvironment()).append(sep);
				
		return buf.toString();
	}

}
