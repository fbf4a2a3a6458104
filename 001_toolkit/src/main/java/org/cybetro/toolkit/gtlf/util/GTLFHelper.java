/*
 * Fills a GTLFHeader from a key/value source. init chooses the source: the given map, else system
 * properties, and if that has no "gtlf." keys, a gtlf.properties file in the current directory or
 * under TL_HOME. From it init builds two maps with the prefix stripped: headerParams from "gtlf."
 * keys and globalEnv from "gtlf.env." keys. setGTLFheader then copies each named key into the
 * header, so init must run first, as setGTLFheader does.
 */
package org.cybetro.toolkit.gtlf.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybetro.toolkit.gtlf.GTLFConstants;
import org.cybetro.toolkit.gtlf.GTLFHeader;

public class GTLFHelper implements GTLFConstants {

    /**
     * Both maps are replaced on each init call, so a reused helper holds only the last source's
     * values.
     */
    private Map globalEnv = new HashMap();
    private Map headerParams = new HashMap();

    private String getProperty(String key) {
        return (String) headerParams.get(key);
    }

    /**
     * Turns null into "" and trims the rest, so each setter below gets a non-null value.
     */
    private String StringOrNullToEmptyString(String in) {
        if (in == null)
            return "";
        return in.trim();
    }

    public void setGTLFheader(GTLFHeader header, Map headers) {
        init(headers);

        String runid = getProperty("runid");
        // With no runid key a new one is generated; if that throws, the trace is printed and
        // setRunId receives null.
        if (runid == null) {
            try {
                runid = LibUtils.getUniqueRunID();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        header.setRunId(runid);

        String testtype = getProperty("testtype");
        // testtype is set only when non-blank, so the header otherwise keeps its own value; unlike
        // the fields below, it is not trimmed.
        if (testtype != null && testtype.trim().length() > 0) {
        	header.setTestType(testtype);
        }

        String val = StringOrNullToEmptyString(getProperty("release"));
        header.setRelease(val);

        val = StringOrNullToEmptyString(getProperty("load"));
        header.setLoad(val);

        val = StringOrNullToEmptyString(getProperty("branch"));
        header.setBranch(val);

        // The "phase" key feeds the phase field.
        val = StringOrNullToEmptyString(getProperty("phase"));
        header.setPhase(val);

        val = StringOrNullToEmptyString(getProperty("changenumber"));
        header.setChangeNumber(val);

        val = StringOrNullToEmptyString(getProperty("analyzer"));
        header.setAnalyzer(val);

        val = StringOrNullToEmptyString(getProperty("hostname"));
        header.setHostname(val);

		val = StringOrNullToEmptyString(getProperty("toptestfile"));
        header.setTopTestFile(val);

        val = StringOrNullToEmptyString(getProperty("runmodifier"));
        header.setRunModifier(val);

		header.setGlobalEnvironment(globalEnv);

        val = StringOrNullToEmptyString(getProperty("execaccount"));
        header.setExecAccount(val);

        val = StringOrNullToEmptyString(getProperty("execdate"));
        header.setExecDate(val);

        val = StringOrNullToEmptyString(getProperty("checksum"));
        header.setChecksum(val);

        val = StringOrNullToEmptyString(getProperty("resultcount"));
        header.setResultCount(val);

        val = StringOrNullToEmptyString(getProperty("harnesstype"));
        header.setHarnessType(val);

        val = StringOrNullToEmptyString(getProperty("importinfo"));
        header.setImportInfo(val);

        val = StringOrNullToEmptyString(getProperty("testruntype"));
        header.setTestRunType(val);

        val = StringOrNullToEmptyString(getProperty("referencedPrimaryRunId"));
        header.setReferencedPrimaryRunId(val);
    }

    private void init(Map headers) {

        // A Properties object is a Map, so system properties go through the same key extraction.
        if (headers == null) {
            // User did not pass any header parms
            // so use system properties.
            headers = System.getProperties();
        }

        // This pattern also matches "gtlf.env.X" keys, so headerParams holds them too as "env.X";
        // for example "gtlf.release" becomes "release".
        headerParams = getProperties(headers, "gtlf\\.(.*)", true);
        globalEnv = getProperties(headers, "gtlf\\.env\\.(.*)", true);

        // If we don't have anything try getting it from gtlf.properties
        if (headerParams.size() == 0) {
            Properties defaultProps = new Properties();

            // Figure out the filename for TestLogic properties
            String propsFilename = null;
            // The current directory wins over TL_HOME; if neither file exists both maps stay as
            // extracted, which here means empty.
            if (new File("gtlf.properties").exists()) {
                // Look for properties file in current directory
                propsFilename = "gtlf.properties";
            } else {
                // Next, look for properties file in the TL_HOME dir
                if (new File(System.getProperty("TL_HOME") + File.separator + "gtlf.properties").exists()) {
                    propsFilename = System.getProperty("TL_HOME") + File.separator + "gtlf.properties";
                } else {
                    // No properties file found
                    return;
                }
            }

            try (FileInputStream fin = new FileInputStream(propsFilename)) {
                defaultProps.load(fin);
            } catch (Exception e) {
                // A read failure leaves the maps empty, so the header gets empty strings and a
                // generated runid.
                return;
            }
            headerParams = getProperties(defaultProps, "gtlf\\.(.*)", true);
            globalEnv = getProperties(defaultProps, "gtlf\\.env\\.(.*)", true);
        }
    }

    /**
     * Keys and values are cast to String. matches() requires the whole key to fit the pattern;
     * with transform the key is shortened to group 1, e.g. "gtlf\\.env\\.(.*)" turns
     * "gtlf.env.JAVA" into "JAVA", and without it the full key is kept.
     */
    static public Map getProperties(Map props, String propertyRegex, boolean transform) {
        Map result = new HashMap();

        Iterator iter = props.keySet().iterator();
        while (iter.hasNext()) {
            String property = (String) iter.next();
            String value = (String) props.get(property);
            if (property.matches(propertyRegex)) {
                if (transform) {
                    // Clip out the prefix
                    Matcher matcher = Pattern.compile(propertyRegex).matcher(property);
                    // A pattern with no group yields no entries when transform is true.
                    if (matcher.find() && matcher.groupCount() > 0) {
                        result.put(matcher.group(1), value);
                    }
                } else {
                    result.put(property, value);
                }
            }
        }
        return result;
    }
}
