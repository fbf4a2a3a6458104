/*
 * Builds a test result from an XML element and renders it back as a map or as text. init flattens
 * the element with DomAsMap into a map keyed by path strings. It then validates the execution time
 * and duration, copies the plain fields, and gathers environment attributes, properties and a
 * newline-separated parameter block into maps. toMap, getIdentifier and getShortIdentifier read
 * those fields back through the inherited getters, so they reflect whatever init or later setters
 * stored.
 */
package org.cybetro.toolkit.tl;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.cybetro.toolkit.gtlf.util.DomAsMap;
import org.cybetro.toolkit.tl.util.DateUtils;
import org.w3c.dom.Node;

public class TLInternalTestResult extends TLTestResult implements TLConstants {

    /**
     * Line separator of the running platform; it both splits the parameter block in init and ends
     * each line of the identifier strings, so changing it affects both.
     */
    public static String sep = System.getProperty("line.separator");

    /**
     * A missing scalar key leaves the inherited field untouched, while the environment, properties
     * and parameters maps are replaced on every call.
     */
    public void init(Node n) {
        Map data = new HashMap();
        DomAsMap.load(n, data);

        String s = (String)data.get("#exectime");
        if (s != null) {
            DateFormat f = getTimeFormat();
            if (f == null) {
                f = DateUtils.getTlDateFormat();
            }
            try {
                // The parsed date is discarded, since parsing only checks the text; any exception
                // stores an empty time, which setExecTime records as 0 ms.
                f.parse(s);
                setExecTime(s);
            }
            catch (Exception e) {
                setExecTime("");
            }
        }

        s = (String)data.get("#result");
        if (s != null) {
            setStatus(s);
        }

        s = (String)data.get("#isdone");
        if (s != null) {
            setOutcomeResult(s);
        }

        s = (String)data.get("#logicalname");
        if (s != null) {
            setLogicalName(s);
        }

        s = (String)data.get("#duration");
        if (s != null) {
            try {
                // Same check for the duration: text that is not a whole number, such as "1.5", is
                // stored as "-1".
                Long.parseLong(s);
                setDuration(s);
            } catch (NumberFormatException nfe) {
                setDuration("-1");
            }
        }

        s = (String)data.get("#reviewstate");
        if (s != null) {
            setReviewState(s);
        }

        s = (String)data.get("#crlist");
        if (s != null) {
            setBugId(s);
        }

        s = (String)data.get("test-case!1#testcasename");
        if (s != null) {
            setTestCaseName(s);
        }

        s = (String)data.get("test-case!1#testunit");
        if (s != null) {
            setTestUnitName(s);
        }

        s = (String)data.get("test-case!1#testpath");
        if (s != null) {
            setSourcePath(s);
        }

        s = (String)data.get("execution-output!1:output-details!1");
        if (s != null) {
            setOutputMessage(s);
        }

        s = (String)data.get("execution-output!1#errorname");
        if (s != null) {
            setErrorName(s);
        }

        s = (String)data.get("test-case!1#type");
        if (s != null) {
            setType(s);
        }

        s = (String)data.get("test-case!1#type-details");
        if (s != null) {
            setTypeDetails(s);
        }

        Map environmentMap = new HashMap();
        // Environment entries are indexed from 1; each index supplies a name and a value, and a
        // repeated name keeps the value of the later index.
        int numEnvValues = DomAsMap.getSizeForEntry(data, "environment!1:env-attribute");
        for (int i = 1; i <= numEnvValues; i++) {
            String key = "environment!1:env-attribute!" + i + "#";
            String name =  (String) data.get(key + "name");
            String value =  (String) data.get(key + "value");
            environmentMap.put(name, value);
        }
        setTestEnvironment(environmentMap);

        // A TreeMap keeps the properties ordered by name.
        Map propsMap = new TreeMap();
        int numProp = DomAsMap.getSizeForEntry(data, "properties!1:property");
        for (int i = 1; i <= numProp; i++) {
            String key = "properties!1:property!" + i;
            String name =  (String) data.get(key + "#name");

            StringBuffer valuesList = new StringBuffer();
            int numValues = DomAsMap.getSizeForEntry(data, key + ":value");
            // Values are trimmed and joined with commas, skipping missing ones, so " a " and "b"
            // give "a,b"; a property with no values maps to an empty string.
            for (int j = 1; j <= numValues; j++) {
                String value = (String) data.get(key + ":value!" + j);

                if (value != null) {
                    if (valuesList.length() > 0) valuesList.append(",");
                    valuesList.append(value.trim());
                }
            }

            String values = valuesList.toString();

            propsMap.put(name, values);
        }
        setResultProperties(propsMap);

        Map paramsMap = new TreeMap();
        String params = (String) data.get("test-parameters!1");
        if (params != null) {
            // StringTokenizer treats every character of sep as a delimiter and drops empty tokens,
            // so blank lines are ignored.
            StringTokenizer pairsTokenizer = new StringTokenizer(params.trim(), sep);
            while (pairsTokenizer.hasMoreTokens()) {
                String pair = pairsTokenizer.nextToken().trim();

                int equalsIndex = pair.indexOf("=");
                // Only lines with a non-empty name before the first '=' are kept: "a=b=c" yields
                // name "a" and value "b=c", while "=x" or "flag" is skipped.
                if (equalsIndex > 0) {
                    String name = pair.substring(0, equalsIndex);
                    String value = pair.substring(equalsIndex+1);

                    paramsMap.put(name, value);
                }
            }
        }
        setTestParameters(paramsMap);
    }

    /**
     * Environment entries are added last, so an environment name equal to a fixed key such as
     * "result" replaces that field's value.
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
        params.put("test-parameters", getTestParameters().toString());

        params.put("output-details", getOutputMessage());

        params.putAll(getTestEnvironment());

        return params;
    }

    /**
     * One "key: value" line per field; unlike the short form, the last line has no trailing
     * separator.
     */
    public String getIdentifier() {
        StringBuffer buf = new StringBuffer();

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
     * Subset of getIdentifier used by toString, with every line including the last ending in sep.
     */
    public String getShortIdentifier() {
        StringBuffer buf = new StringBuffer();

        buf.append("result").append(": ").append(getStatus()).append(sep);
        buf.append("exectime").append(": ").append(getExecTime()).append(sep);
        buf.append("duration").append(": ").append(getDuration()).append(sep);
        buf.append("testcasename").append(": ").append(getTestCaseName()).append(sep);
        buf.append("testunit").append(": ").append(getTestUnitName()).append(sep);
        buf.append("testpath").append(": ").append(getSourcePath()).append(sep);
        buf.append("environment").append(": ").append(getTestEnvironment()).append(sep);

        return buf.toString();
    }

    public String toString() {
        return getShortIdentifier();
    }

    /**
     * Parses the stored text again rather than using getExecTimeMs: 0 for null or blank, -1 when
     * the text does not match the format, otherwise milliseconds since the epoch.
     */
    public long getExecTimeInMillis() {

        String timeStr = getExecTime();
        if (timeStr == null || timeStr.trim().length() == 0) {
            return 0;
        }
        Date d = null;
        try {
            // Without a time format set, the TL format is used, as in init.
            d = (getTimeFormat() != null ? getTimeFormat() : DateUtils.getTlDateFormat()).parse(timeStr);
        } catch (ParseException e) {
            return -1;
        }
        return d.getTime();
    }
}
