package org.cybetro.toolkit.gtlf.converters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.cybetro.toolkit.gtlf.GTLFConstants;
import org.cybetro.toolkit.gtlf.GTLFDocumentWriter;
import org.cybetro.toolkit.gtlf.GTLFHeader;
import org.cybetro.toolkit.gtlf.GTLFTestResult;
import org.cybetro.toolkit.gtlf.util.GTLFHelper;
import org.cybetro.toolkit.gtlf.util.GTLFTestResultComparator;
import org.cybetro.toolkit.gtlf.util.xml.DomUtils;
import org.cybetro.toolkit.tl.TLDocumentWriter;
import org.cybetro.toolkit.tl.TLHeader;
import org.cybetro.toolkit.tl.TLTestResult;
import org.cybetro.toolkit.tl.util.DateUtils;
import org.cybetro.toolkit.tl.util.TLHelper;
import org.cybetro.toolkit.tl.util.TLTestResultComparator;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base for converters that turn source files into a GTLF document and, optionally, a TL document.
 * Subclasses implement transform(File) and report each case through gtlfStartTestCase, followed by
 * gtlfEndTestCase, gtlfAddFailure or gtlfAddSkip. Finished results are buffered in sorted sets and
 * only written by logResults.
 */
public abstract class AbstractTransformer implements Transformer, GTLFConstants {

    protected static final String SUC_RESULT = "SUCCESS";

    protected static final String FAIL_RESULT = "FAILURE";

    protected static final String SKIP_RESULT = "SKIP";

    private static String sep = System.getProperty("line.separator");

    protected static final String CONTAINER_TYPE = "CONTAINER";

    protected static final String EVENT_TYPE = "EVENT";

    protected static final String TEST_TYPE = "TEST";

    protected File[] source;

    protected File destDir;

    protected String fileName;

    /**
     * Converter can add additional headers that overrides default GTLFHeader.
     * Converter can also have no additional header.
     */
    protected Map gtlfHeaders = null;
    /**
     * GTLFDocumentWriter instance
     */
    private GTLFDocumentWriter gtlfWriter = null;
    /**
     * Helper instance is used to validate and retrieve required information for
     * gtlf operations.
     */
    GTLFHelper helper = new GTLFHelper();
    
    /**
     * store transformed test result entries
     */
    private Hashtable tests = new Hashtable();

    

    private Map params = new HashMap();

    /**
     * src dirs
     */
    protected File[] srcDir;

    /**
     * Whether to abort at a first exception.
     */
    protected boolean failOnError = false;
    
    /**
     * store total number of test cases 
     */
    protected int total_testcase = 0;
    
    
    /**
     * Results are written in comparator order, not arrival order. A result the comparator judges
     * equal to one already held is dropped, because that is how TreeSet.add behaves.
     */
    private TreeSet results = new TreeSet(new GTLFTestResultComparator());
    
    private boolean outputTl = false;

    private TLDocumentWriter tlWriter = null;
    
    TLHelper tlHelper = new TLHelper();
  
    private String tlFileName;
    
    private TreeSet tlResults = new TreeSet(new TLTestResultComparator());
    
    /**
    
     * Whether to abort at a first exception.
     */
    public void setAbortOnnError(boolean failonError) {
	this.failOnError = failonError;
    }
    
    protected Parameter getParam(String key) {
	return (Parameter) params.get(key);
    }
    
    /**
     * Order matters: the writers and header must exist before any source is read. The finally
     * block still writes buffered results, the footer and the counts when a source or
     * startTransform fails. Any Throwable, Errors included, is rethrown wrapped in an Exception.
     */
    public void transform() throws Exception {
	try {
	    startTransform();
	    transformOnEachSource();
	} catch (Throwable th) {
	    //wrap nested Exception.
		throw new Exception("Error in tranformation. " + th.getClass() + ": " + th.getMessage(), th);
	} finally {
	    logResults();
	    endTransform();
	}   
    }
    
   
    
    final protected void logResults() throws Exception {
	Iterator it = results.iterator();
	while ( it.hasNext() ) {
	    GTLFTestResult result = (GTLFTestResult) it.next();
	    gtlfWriter.logResult(result);
	}
	      
	//Generate the corresponding tl document. 
	if ( outputTl && tlWriter != null ) {
	    try {
		Iterator i = tlResults.iterator();	
		while ( i.hasNext() ) {
	    	    TLTestResult result = (TLTestResult) i.next();
	    	    tlWriter.logResult(result);
		}		
            }
	    catch(Exception e) {		
		tlWriter.close();
		tlWriter = null;
	        System.out.println("[Warning] Cannot generate TL file.");
	    }
	}       	
    }
    
    
    /**
     * setSourceFiles must have been called first; source is null until then.
     */
    final protected void transformOnEachSource() throws Exception {
        for (int i = 0; i < this.source.length; i++) {
            File sourceFile = this.source[i];
            try {
		System.out.println("transforming " + sourceFile.getAbsolutePath() + "...");
                transform(sourceFile);
            } catch (Exception e) {
                // With failOnError the first failing file stops the run and the remaining files
                // are not read. Otherwise the error is printed and the next file is tried.
                if (this.failOnError) {
                    throw e;
                } else {
                    System.out.println("[WARNING] transforming File: " +
                        sourceFile.getAbsolutePath() + " failed, "
                        + "reason: " + e.getClass().getName() + e.getMessage());
		    e.printStackTrace();
                }
            }
        }
    }

    /** this method is called before transformation begins. */
    protected void startTransform() {
	// Needs setDest to have run, since destDir and fileName are used here.
	gtlfWriter = new GTLFDocumentWriter(new File (destDir, fileName));
	
	Parameter p = getParam("outputtl");
	if ( p != null) {
	    String value = p.getValue();
	    if ( value != null && value.equalsIgnoreCase("true") ) {
		outputTl = true;
	    }
	}
	    	
	//Generate the corresponding tl document. 
	if ( outputTl ) {
	    try {
		// The TL name swaps the last "gtlf.xml" for "tl.xml", e.g. "run1.gtlf.xml" becomes
		// "run1.tl.xml". If the name lacks "gtlf.xml", substring gets -1 and throws, which is
		// caught below and leaves TL output off.
		tlFileName = fileName.substring(0,fileName.lastIndexOf("gtlf.xml")) 
		        + "tl.xml";		
		tlWriter = new TLDocumentWriter(new File(destDir, tlFileName));
            }
	    catch(Exception e) {		
		tlWriter = null;
	        System.out.println("[Warning] Cannot generate TL file.");
	    }
	}	
	// The header must be logged after both writers exist and before any result is logged.
	populateHeader();   
    }

    /** this method is called after transformation ends formally. */
    protected void endTransform() {
	// gtlfWriter is null here only when startTransform failed before creating it.
	if ( gtlfWriter != null ) {
	    gtlfWriter.logFooter();
	    // The writer is closed before the file is reparsed, so the DOM sees the complete document.
	    gtlfWriter.close(); 
	    
	    //update the checksum and resultCount field in the gtlf file.
	    updateChecksumAndResultCount(fileName);
	}
	
	// Only pending start entries are dropped; results, tlResults and total_testcase keep their
	// contents.
	tests.clear();
	
	//Generate the corresponding tl document. 
	if ( outputTl && tlWriter != null ) {
	    try {
		tlWriter.logFooter();
		tlWriter.close();		
		
		//update the checksum and resultCount field in the tl file.
	        updateChecksumAndResultCount(tlFileName);
            }
	    catch(Exception e) {		
		tlWriter = null;
	        System.out.println("[Warning] Cannot generate TL file.");
	    }
	}
    }
    
    /** Set the checksum and resultCount field in the gtlf or tl file. */
    protected void updateChecksumAndResultCount(String fileName) {
	// Both checksum and resultcount get total_testcase, the number of started cases, so a case
	// that was started but never ended still counts. Only the first header-info element is
	// touched, and only attributes that already exist are changed. Any failure surfaces as a
	// RuntimeException.
	try {
	    Document root = DomUtils.instantiateDom(new File(destDir, 
                fileName), false);
            NodeList l = root.getElementsByTagName("header-info");
            if ( l != null && l.getLength() > 0 ) {
        	Node n = l.item(0);
                NamedNodeMap map = n.getAttributes();
                if ( map.getNamedItem("checksum") != null ) 
            	    map.getNamedItem("checksum").setNodeValue(
            	        String.valueOf(total_testcase));
            	if ( map.getNamedItem("resultcount") != null) 
            	    map.getNamedItem("resultcount").setNodeValue(
            	        String.valueOf(total_testcase));
	    }
	    PrintWriter pw = new PrintWriter(new FileOutputStream(new File(
		destDir, fileName)));
            DomUtils.writeDom(root,pw);
	} catch (Exception e) {
	    throw new RuntimeException(e);
	}   
    }
    
    /**
     * this method is called when a test case is about to start. you must call
     * this method for each test case and must ensure that each test case is
     * paired with pair of gtlfEndTestCase or gtlfAddFailure.
     * 
     * @param testcase
     *            uniquely identify a test case
     * @param metaData
     *            meta information that describes a test case
     */
    public synchronized void gtlfStartTestCase(String testcase, Object metaData, long starttime) {
	// Every start counts, even a repeated id. A repeated id also replaces the pending entry, since
	// Hashtable.put overwrites. A null id throws, because Hashtable rejects null keys.
	total_testcase ++;
        TestResult result = new TestResult(testcase);
        result.setTestCaseName(getTestCaseName(testcase, metaData));
        result.setTestName(getTestName(testcase, metaData));
        result.setTestUnit(getTestUnit(testcase, metaData));
        result.setLocation(getLocation(testcase, metaData));
        result.setStartTime(new Date(starttime));
        result.setType(getType(testcase, metaData));
        result.setTypeDetails(getTypeDetails(testcase, metaData));
        result.setTestParameters(getTestParams(testcase, metaData));
        tests.put(testcase, result);
    }
    
    
    /** starts a test case registered under fullClassName + "." + testcaseName,
     *  with testcaseName as its short name.
     */
    public synchronized void gtlfStartTestCase(String fullClassName, 
        String testcaseName, Object metaData, long starttime) 
    {
	total_testcase ++;
        // The key is fullClassName + "." + testcaseName, e.g. "a.B" and "test1" give "a.B.test1".
        // End, failure and skip calls must pass this full key, while "test1" becomes the short
        // name.
        String fullName = fullClassName+ "." + testcaseName;
        TestResult result = new TestResult(fullName, testcaseName);
        result.setTestCaseName(getTestCaseName(fullName, metaData));
        result.setTestName(getTestName(fullName, metaData));
        result.setTestUnit(getTestUnit(fullName, metaData));
        result.setLocation(getLocation(fullName, metaData));
        result.setStartTime(new Date(starttime));
        result.setType(getType(fullName, metaData));
        result.setTypeDetails(getTypeDetails(fullName, metaData));
        result.setTestParameters(getTestParams(fullName, metaData));
        tests.put(fullName, result);
    }

    /**
     * Add failure detail to an appropriate test case. <br>
     * If this method is invoked with a test case that is not previously
     * declared by {@link #gtlfStartTestCase(String, Object, long)}, the
     * detail is ignored and warning message is printed out.
     * 
     * @param testCase
     *            uniquely identify a test case
     * @param msg
     *            error message(not stack trace)
     * @param stackTrace
     *            all stack trace
     */
    public synchronized void gtlfAddFailure(String testCase, String msg, String stackTrace, long endtime) {
	// The entry stays in tests after this call, so reporting the same id again builds a second
	// result.
	GTLFTestResult gr = setErrorResult(testCase, msg, stackTrace, endtime);
	if (gr != null) {
	    gr.setStatus(FAIL_RESULT);
            results.add(gr);            
                      
            //dup the result to maintain mt information in TL file.
            if ( outputTl ) {
    	        TLTestResult tr = new TLTestResult(gr);
    	        tlResults.add(tr);
	    }
	}
    }
    
    /**
     * msg becomes the error name. The stack trace is stored behind the gtlf key-value lines that
     * makeOutputMessage prepends.
     */
    private GTLFTestResult setErrorResult(String testCase, String msg, String stackTrace, long endtime) {
	GTLFTestResult gr = getRegisteredResult(testCase, endtime);
	if (gr != null) {
	    gr.setErrorName(msg);
            gr.setStackTrace(makeOutputMessage(gr, stackTrace, endtime));
	}
	return gr;
    }
    
    /**
     * this method is called to report skipped test case. 
     */
    public synchronized void gtlfAddSkip(String testCase, String msg, String skip_msg, long endtime) {
	// Skips reuse the failure path, so skip_msg ends up in the stack-trace field.
	GTLFTestResult gr = setErrorResult(testCase, msg, skip_msg, endtime);
        if (gr != null) {
            gr.setStatus(SKIP_RESULT);
            results.add(gr);            
                      
            //dup the result to maintain mt information in TL file.
            if ( outputTl ) {
    	        TLTestResult tr = new TLTestResult(gr);
    	        tlResults.add(tr);
	    }
	}
    }
    
    /**
     * report test case that is correctly completed and succesfully handled.
     * @param test uniquely identifies a test case.
     * @param outputMsg this param should be either "" or consisted of gtlf key-value pairs.
     */
    public synchronized void gtlfEndTestCase(String test, String outputMsg, long endtime) {
        GTLFTestResult gr = getRegisteredResult(test, endtime);
        if (gr != null) {
	    gr.setOutputMessage(makeOutputMessage(gr, outputMsg, endtime));
	    gr.setStatus(SUC_RESULT);
            results.add(gr);  
	    
	    //dup the result to maintain mt information in TL file.
            if ( outputTl ) {
                TLTestResult tr = new TLTestResult(gr);
    	        tlResults.add(tr);
	    }
        }
    }
    
    /**
     * Builds lines split by the platform line separator, e.g. "gtlf.exectime=<time>", then
     * "gtlf.type=TEST", then outputMsg appended as is with no separator after it. Null type, type
     * details or message are left out.
     */
    private String makeOutputMessage(GTLFTestResult result, String outputMsg, long endtime) {
	String type = result.getType();
	String typeDetails = result.getTypeDetails(); 
	String exectime = DateUtils.formatTlTime(new Date(endtime));
	StringBuffer sb = new StringBuffer();
	sb.append("gtlf.exectime").append("=").append(exectime).append(sep);
	if ( type != null ) sb.append("gtlf.type=").append(type).append(sep);
	if ( typeDetails != null ) sb.append("gtlf.type-details=").append(typeDetails).append(sep);
	if ( outputMsg != null ) sb.append(outputMsg);
	return sb.toString();	
    }
    
    protected abstract String getTestUnit(String testcase, Object metaData);
    protected abstract String getTestName(String testcase, Object metaData);
    protected abstract String getLocation(String testcase, Object metaData);

    /**
     * Defaults that subclasses may override: type TEST, no type details, the id as case name, no
     * parameters.
     */
    protected String getType(String testcase, Object metaData) {
	return TEST_TYPE;
    }
    
    protected String getTypeDetails(String testcase, Object metaData) {
	return null;
    }
    
    protected synchronized String getTestCaseName(String testcase, Object metaData) {
	return testcase; 
    }
    
    protected Map getTestParams(String testcase, Object metaData) {
	return null;
    }

    /**
     * Set the source files to be used for the transformation.
     * 
     * @param source
     *                   the files to be transformed; null means none.
     */
    public void setSourceFiles(File[] source) {
        // Null becomes an empty array so the per-source loops run zero times instead of throwing.
        if (source == null) {
            this.source = new File[0];
        } else {
            this.source = source;
        }
    }

   
    public void setSourceDirs(File[] srcDir) {
	this.srcDir = srcDir;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.cybetro.toolkit.gtlf.converters.Transformer#setDest(java.io.File,
     *      java.lang.String)
     */
    public void setDest(File dir, String name) {
        if (dir == null) {
            throw new IllegalArgumentException("dir cannot be null");
        }

        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }

        this.destDir = dir;
        this.fileName = name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.cybetro.toolkit.gtlf.converters.Transformer#setBaseFile(java.io.File)
     */
    public void setBaseFile(File baseFile) {
    }


    /**
     * Converters can set additional gtlf headers that overrides default
     * GTLFHeader instance. If the value passed in is null or empty Map,
     * converter creates default GTLFHeader instance.
     * 
     * @param headers
     */
    public void setGTLFHeaders(Map headers) {
        this.gtlfHeaders = headers;
    }

    /**
     * The TL header copies exec date and run id from the GTLF header, so both files agree.
     */
    final protected void populateHeader() {
	    GTLFHeader header = createHeader();
	    setExecDate(header);
	    gtlfWriter.setHeader(header);
	    gtlfWriter.logHeader();
	    
	    //generate the corresponding tl header.
	    if ( outputTl && tlWriter != null ) {
	        try {
		    TLHeader tlHeader = createTLHeader();
		    tlHeader.setExecDate(header.getExecDate());
		    tlHeader.setRunId(header.getRunId());
		    tlWriter.setHeader(tlHeader);
		    tlWriter.logHeader();
		}
	        catch(Exception e) {		
		    tlWriter = null;
	            System.out.println("[Warning] Cannot generate TL file.");
		}
	    }
            
    }

    /**
     * Uses the oldest lastModified among the sources, capped at the current time. With no sources
     * it is the current time. A missing file reports 0 and so yields the epoch, formatted in the
     * default time zone.
     */
    protected void setExecDate(GTLFHeader header) {
        long last_modify_time = System.currentTimeMillis();
        for (int i = 0; i < source.length; i++) {
            if (source[i].lastModified() < last_modify_time) {
                last_modify_time = source[i].lastModified();
            }
        }
	
	DateFormat dateFormatter = 
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      
        header.setExecDate(dateFormatter.format(new Date(last_modify_time)));
    }
    
    /**
     * Creates GTLFHeader based on additional gtlf headers that overrides a
     * default GTLFHeader.
     * 
     * @return header returns GTLFHeader instance.
     */
    private final GTLFHeader createHeader() {
        GTLFHeader header = new GTLFHeader();
        
	
        helper.setGTLFheader(header, gtlfHeaders);
        // Only an empty string gets the default; a null value stays null.
        if("".equals(header.getTestType())){
            header.setTestType("AUTOMATED");
        }
        if("".equals(header.getHarnessType())){
            header.setHarnessType("TestLogic");
        }

        return header;
    }

    /**
     * Create TLHeader based on additional gtlf headers that overrides a default
     * GTLFHeader.
     */
    private final TLHeader createTLHeader() {
	TLHeader header = new TLHeader();
	tlHelper.setTLheader(header, gtlfHeaders);
	
        if ( "".equals(header.getTestType()) ) {
            header.setTestType("AUTOMATED");
        }
	 
        if ( "".equals(header.getHarnessType()) ) {
            header.setHarnessType("TestLogic");
        }
	return header;
    }
    

    protected abstract void transform(File sourceFile) throws Exception;
    
    /**
     * Duration is end minus start in milliseconds, clamped at 0. For example, start 1000 and end
     * 1500 give "500", and an end before the start gives "0". An unknown id returns null and is
     * skipped by every caller.
     */
    private synchronized GTLFTestResult getRegisteredResult(String testCase, long endtime) {
        TestResult res = (TestResult) tests.get(testCase);
        if (res == null) {    		
	    System.out.println("[Warning]" + testCase + 
		" is not registered, being ignored.");	    
            return null;
        }
	
	GTLFTestResult gr = createEmptyResult(res);
	long duration = endtime - res.startTime.getTime();
	if ( duration < 0 ) duration = 0;
	gr.setDuration(""+duration);
	gr.setExecTime((new java.sql.Timestamp(endtime)).toString());
	return gr;
    }
    
  
    /**
     * "suite" and "test1" give "suite.test1"; a null testName gives "test1".
     */
    protected synchronized String getLogicalName(String testName, String shortname, String fullName) {
        String logicalName = null;
        if( testName != null) {
            logicalName =  testName + "." ;
	    logicalName = logicalName + shortname;
	} else 
	    logicalName = shortname;
	return logicalName;
    }
    
    private synchronized GTLFTestResult createEmptyResult(TestResult res) {
	GTLFTestResult gr = new GTLFTestResult();
        
        // Names, path, type, type details and parameters are passed on as they are; the writers
        // escape what they write. Outcome is always "TRUE", whatever status is set later.
        gr.setTestUnitName(res.getTestUnit());
	gr.setTestCaseName(res.getTestCaseName());
        String testName = res.getTestName();
        
        String logicalName = null;
        
        logicalName = getLogicalName(testName, res.getShortName(), res.getTestID());
        
        gr.setLogicalName(logicalName);
        
        gr.setSourcePath(res.getLocation());
        gr.setOutcomeResult("TRUE"); 
	gr.setType(res.getType());
	gr.setTypeDetails(res.getTypeDetails());
	gr.setTestParameters(res.getTestParameters());
        return gr;
    }
    
    /**
     * Each parameter is validated before it is stored. A later parameter with the same name
     * replaces an earlier one. These must be added before transform() so that "outputtl" is seen.
     */
    public void addParams(Collection params) {
	Iterator it = params.iterator();
	while (it.hasNext() ) {
	    Parameter p = (Parameter) it.next();
            p.validate();
	    this.params.put(p.getName(), p);
	}    
    }
   
    /**
     * Pending state for one case, held from its start call until its result is built.
     */
    class TestResult {
	String testID;

	String testUnit;

	String testName;

	String location;
	
	String shortName;
	
	String type;
	
	String typeDetails;
	
	String testCaseName;
	
	Date startTime;
	
	Date endTime;
	
	Map testParameters;
	
	TestResult(String test) {
	    testID = test;
	}
	
	TestResult(String test, String shortname) {
	    this(test);
	    shortName = shortname;
	}
	
	public void setTestCaseName(String testCaseName) {
	    this.testCaseName = testCaseName;
	}
	
	public String getTestCaseName() {
	    return testCaseName;
	}
	
	public Map getTestParameters() {
	    return testParameters;
	}
	
	public void setTestParameters(Map params) {
	    this.testParameters = params;
	}

	public void setStartTime(Date date) {
	    this.startTime = date;
	}
	
	public Date getStartTime() {
	    return startTime;
	}
	
	public Date getEndTime() {
	    return endTime;
	}
	
	public void setEndTime(Date endTime) {
	    this.endTime = endTime;
	}

	 /**
         * @return Returns the testID.
         */
        public String getTestID() {
            return testID;
        }

        /**
         * @param testID
         *   The testID to set.
         */
        public void setTestID(String testID) {
            this.testID = testID;
        }

        /**
         * @return Returns the testUnit.
         */
        public String getTestUnit() {
            return testUnit;
        }

        /**
         * @param testUnit
         *   The testUnit to set.
         */
        public void setTestUnit(String testUnit) {
            this.testUnit = testUnit;
        }

        /**
         * @return Returns the testName.
         */
        public String getTestName() {
	    return testName;
        }

        /**
         * @param testName
         *   The testName to set.
         */
        public void setTestName(String testName) {
            this.testName = testName;
        }

        /**
         * @return Returns the location.
         */
        public String getLocation() {
            return location;
        }

        /**
         * @param location
         *   The location to set.
         */
        public void setLocation(String location) {
            this.location = location;
        }
	
	/**
	 * Without an explicit short name, the part after the last dot is used, e.g. "a.B.test1" gives
	 * "test1". An id with no dot is returned whole.
	 */
	public String getShortName() {
	    if ( shortName != null ) 
		return shortName;
	    int i = testID.lastIndexOf('.');
	    if ( i >= 0 ) {
		return testID.substring(i+1);
	    }
	    return testID;
	}

	/**
         * @return the type
         */
        public String getType() {
            return type;
        }

        /**
         * @param type the type to set
         */
        public void setType(String type) {
            this.type = type;
        }

        /**
         * @return the typeDetails
         */
        public String getTypeDetails() {
            return typeDetails;
        }

        /**
         * @param typeDetails the typeDetails to set
         */
        public void setTypeDetails(String typeDetails) {
            this.typeDetails = typeDetails;
        }
	
    }

 }
