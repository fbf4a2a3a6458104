/*
 * Copies test-run header values into a TLHeader, either from an attribute map with fixed keys
 * (setAttributes) or from prefixed settings (setTLheader). setTLheader first calls init, which
 * fills headerParams and globalEnv from the "gtlf." and "tl." keys of a map or of the System
 * properties, falling back to a gtlf.properties file. Each field is then read back through
 * getProperty. getProperties strips the prefixes for both sources, and getChecksumValue separately
 * feeds a file's bytes into a Checksum.
 */
package org.cybetro.toolkit.tl.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Checksum;

import org.cybetro.toolkit.tl.TLConstants;
import org.cybetro.toolkit.tl.TLHeader;

/**
 * Fills a TLHeader from "gtlf."- or "tl."-prefixed settings or from a plain attribute map.
 * Missing string fields become "", and present ones are trimmed.
 */
public class TLHelper implements TLConstants {

    /**
     * Keys are what follows "gtlf.env." or "tl.env."; the map is rebuilt by each init call.
     */
    private Map globalEnv = new HashMap();
    /**
     * Keys are what follows "gtlf." or "tl."; getProperty reads this map, so init must run first.
     */
    private Map headerParams = new HashMap();

    /**
     * Returns the raw, untrimmed value, or null when the key is absent.
     */
    private String getProperty(String key) {
	return ((String) headerParams.get(key));
    }

    /**
     * Null gives ""; anything else is trimmed, so " 7.1 " gives "7.1".
     */
    private static String StringOrNullToEmptyString(String in) {
	if (in == null)
	    return "";
	else
	    return (in.trim());
    }

    /**
     * attrs must not be null. Every field but testtype is overwritten, with "" when its key is
     * absent, and envs is handed over as given.
     */
    public static void setAttributes(TLHeader header, Map attrs, Map envs) {

	header.setRunId(StringOrNullToEmptyString((String) attrs.get("runid")));
	String testtype = (String) attrs.get("testtype");
	// A blank or missing test type keeps the header's current one; a present one is stored
	// untrimmed.
	if (testtype != null && testtype.trim().length() > 0) {
	    header.setTestType(testtype);
	}
	header.setRelease(StringOrNullToEmptyString((String) attrs.get("release")));
	header.setLoad(StringOrNullToEmptyString((String) attrs.get("load")));
	header.setBranch(StringOrNullToEmptyString((String) attrs.get("branch")));
	header.setPhase(StringOrNullToEmptyString((String) attrs.get("phase")));
	header.setChangeNumber(StringOrNullToEmptyString((String) attrs.get("changenumber")));
	header.setAnalyzer(StringOrNullToEmptyString((String) attrs.get("analyzer")));
	header.setHostname(StringOrNullToEmptyString((String) attrs.get("hostname")));
	header.setTopTestFile(StringOrNullToEmptyString((String) attrs.get("toptestfile")));
	header.setRunModifier(StringOrNullToEmptyString((String) attrs.get("runmodifier")));
	header.setExecAccount(StringOrNullToEmptyString((String) attrs.get("execaccount")));
	header.setExecDate(StringOrNullToEmptyString((String) attrs.get("execdate")));
	header.setChecksum(StringOrNullToEmptyString((String) attrs.get("checksum")));
	header.setResultCount(StringOrNullToEmptyString((String) attrs.get("resultcount")));
	header.setHarnessType(StringOrNullToEmptyString((String) attrs.get("harnesstype")));
	header.setImportInfo(StringOrNullToEmptyString((String) attrs.get("importinfo")));
	header.setTestRunType(StringOrNullToEmptyString((String) attrs.get("testruntype")));
	header.setReferencedPrimaryRunId(StringOrNullToEmptyString((String) attrs
		.get("referencedPrimaryRunId")));
	header.setGlobalEnvironment(envs);

    }

    /**
     * Reads "gtlf.*" and "tl.*" entries from headers, or from System properties when headers is
     * null. Falls back to a gtlf.properties file only when no such entry exists.
     */
    public void setTLheader(TLHeader header, Map headers) {
	// Replaces headerParams and globalEnv, which every lookup below reads.
	init(headers);

	String runid = getProperty("runid");
	// A missing runid is generated; if that throws, the trace is printed and the header gets null,
	// not "". A present runid is not trimmed.
	if (runid == null) {
	    try {
		runid = org.cybetro.toolkit.gtlf.util.LibUtils.getUniqueRunID();
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	}
	header.setRunId(runid);
	String testtype = getProperty("testtype");
	if (testtype != null && testtype.trim().length() > 0) {
	    header.setTestType(testtype);
	}
	String val = StringOrNullToEmptyString(getProperty("release"));
	header.setRelease(val);

	val = StringOrNullToEmptyString(getProperty("load"));
	header.setLoad(val);

	val = StringOrNullToEmptyString(getProperty("branch"));
	header.setBranch(val);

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

	// This is the env map from init, or the file's env entries when the fallback ran.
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

	// retrieve all headers
	if (null == headers)
	    headers = System.getProperties();

	// Headers are named "gtlf.*" or "tl.*"; a "tl.*" entry overrides the "gtlf.*" one. The
	// pattern also matches "gtlf.env.*" keys, so headerParams holds them as "env.<name>"
	// alongside the plain header keys.
	headerParams = getProperties(headers, "gtlf\\.(.*)", true);
	headerParams.putAll(getProperties(headers, "tl\\.(.*)", true));
	// retrieve global/env variables
	globalEnv = getProperties(headers, "gtlf\\.env\\.(.*)", true);
	// As with headers, "tl.env.X" overrides "gtlf.env.X" under the key "X".
	globalEnv.putAll(getProperties(headers, "tl\\.env\\.(.*)", true));

	// Every env key also matches the plain pattern, so an empty headerParams means globalEnv is
	// empty too, and the file may replace both.
	if (headerParams.size() == 0) {

	    Properties defaultProps = new Properties();
	    FileInputStream input = null;
	    String propsFilename = null;

	    // The working directory is checked first, then the TL_HOME directory; with neither file
	    // present, both maps stay empty.
	    if (new File("gtlf.properties").exists()) {
		propsFilename = "gtlf.properties";
	    } else {
		if (new File(System.getProperty("TL_HOME") + File.separator + "gtlf.properties")
			.exists()) {
		    propsFilename = System.getProperty("TL_HOME") + File.separator
			    + "gtlf.properties";
		} else
		    return;
	    }

	    // A file that can't be read is ignored, which leaves both maps empty.
	    try (FileInputStream fin = new FileInputStream(propsFilename)) {
		defaultProps.load(fin);
	    } catch (Exception e) {
		return;
	    }

	    // Only "gtlf." keys are taken from the file.
	    headerParams = getProperties(defaultProps, "gtlf\\.(.*)", true);
	    globalEnv = getProperties(defaultProps, "gtlf\\.env\\.(.*)", true);
	}
    }

    /**
     * Keeps entries whose whole key matches propertyRegex. With transform, the key becomes group
     * 1, so "gtlf.env.PATH" under "gtlf\\.env\\.(.*)" is stored as "PATH", and a regex without a
     * group keeps nothing. Non-String keys or values throw ClassCastException.
     */
    public static Map getProperties(Map props, String propertyRegex, boolean transform) {

	Map result = new HashMap();

	Iterator iter = props.keySet().iterator();
	while (iter.hasNext()) {
	    String property = (String) iter.next();
	    String value = (String) props.get(property);

	    if (property.matches(propertyRegex)) {
		if (transform) {
		    Matcher matcher = Pattern.compile(propertyRegex).matcher(property);
		    if (matcher.find()) {
			if (matcher.groupCount() > 0) {
			    result.put(matcher.group(1), value);
			}
		    }
		} else {
		    result.put(property, value);
		}
	    }
	}

	return (result);
    }

    /**
     * Feeds the file to the Checksum in 1024-byte chunks until read returns -1. The checksum is
     * not reset first, so a reused instance carries its prior state into the returned value.
     */
    public static long getChecksumValue(Checksum checksum, String fname) throws Exception {
	try {
	    BufferedInputStream is = new BufferedInputStream(new FileInputStream(fname));
	    byte[] bytes = new byte[1024];
	    int len = 0;

	    while ((len = is.read(bytes)) >= 0) {
		checksum.update(bytes, 0, len);
	    }
	    is.close();
	} catch (IOException e) {
	    throw e;
	}
	return checksum.getValue();
    }

}
