/*
 * Turns JUnit test callbacks into a GTLF XML report. A subclass sets currSuite and calls
 * startTestSuite, which merges suite and JVM properties with EnvDetector headers and writes the
 * header through a GTLFDocumentWriter on the stream from setOutput. startTest, addFailure,
 * addError and endTest keep one JUnitTestResult per Test in the tests map, and endTest converts
 * each one to a GTLFTestResult, logs it and counts it. endTestSuite writes the footer, closes the
 * writer, then rewrites the saved report file so its header carries the final result count.
 * Subclasses only supply a test's class and method name.
 */
package org.cybetro.toolkit.gtlf.formatter;

import java.io.File;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import junit.framework.AssertionFailedError;
import junit.framework.Test;

import org.apache.tools.ant.BuildException;
import org.cybetro.toolkit.gtlf.GTLFConstants;
import org.cybetro.toolkit.gtlf.GTLFDocumentWriter;
import org.cybetro.toolkit.gtlf.GTLFHeader;
import org.cybetro.toolkit.gtlf.GTLFTestResult;
import org.cybetro.toolkit.gtlf.env.EnvDetector;
import org.cybetro.toolkit.gtlf.formatter.xml.XMLConstants;
import org.cybetro.toolkit.gtlf.util.DateUtils;
import org.cybetro.toolkit.gtlf.util.GTLFHelper;
import org.cybetro.toolkit.gtlf.util.xml.DomUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides the main logic for the GTLF report generation
 *
 */
public abstract class AbstractGtlfFormatter implements XMLConstants, GTLFConstants {

    /**
     * Value given to every result's outcome field in createGtlfResult.
     */
    private static final String TRUE = "TRUE";

    /**
     * Formatter settings, looked up through getValue so that a system property overrides an Ant
     * suite property, which in turn overrides the built-in default.
     */
    private static final String PROP_NS = "gtlf.formatter.";
    private static final String PROP_PREFIX_NAME = PROP_NS + "prefix";
    private static final String PROP_TEST_UNIT = PROP_NS + "testunit";
    private static final String PROP_EXTENSION = PROP_NS + "extension";
    private static final String DEFAULT_EXTENSION = ".gtlf.xml";

    /**
     * Results keyed by the JUnit Test instance. startTest creates an entry, and formatError and
     * endTest update it, so the equality of Test objects decides which result a callback updates.
     */
    private Map tests = new HashMap();
    private Hashtable failedTests = new Hashtable();
    private Hashtable skippedTests = new Hashtable();
    /**
     * Merged header values, filled by createHeaders and passed to GTLFHelper to populate the
     * GTLFHeader. Entries are only ever added, so a value from an earlier suite remains unless a
     * later suite supplies the same key.
     */
    private Map headers = new HashMap();
	private java.io.OutputStream out;

    private GTLFDocumentWriter writer = null;
    protected JUnitTestAdapter currSuite = null;
    /**
     * Number of results logged for the current suite, including the SCRATCH results built for a
     * null test; updateChecksumAndResultCount writes it into the header.
     */
    private int testCount = 0;
    private GTLFHelper helper = new GTLFHelper();

	/**
	 * Must be called before startTestSuite, which wraps this stream in a new writer.
	 */
	public void setOutput(java.io.OutputStream out) {
		this.out = out;
	}

    public void setSystemOutput(String out) {
        formatOutput("system-out", out);
    }

    public void setSystemError(String out) {
        formatOutput("system-err", out);
    }

    /**
     * Later putAll calls win on duplicate keys: a JVM system property replaces an Ant property of
     * the same name, and in headers an EnvDetector value replaces both. currSuite must be set
     * before this runs.
     */
    private synchronized void createHeaders() {

        // 1. All ant properties.
		// 2. All JVM properties.
		// 3. All GTLF headers as discovered by EnvDetector.
        Map map = new HashMap();

		// 1. All ant properties.
		map.putAll(currSuite.getProperties());

		// 2. All JVM properties.
		map.putAll(System.getProperties());

		// 3. All GTLF headers as discovered by EnvDetector.
        Properties envs = EnvDetector.getGTLFEnvs(true, map);

        headers.putAll(map);
        headers.putAll(envs);
    }

    /**
     * Starts a new report for a suite with a fresh writer over the current output stream, the
     * merged headers and harness type JUnit. The header element is written immediately so that
     * results can follow it.
     */
    protected void startTestSuite() {
        writer = new GTLFDocumentWriter(out);
        // Each suite's report counts only its own results.
        testCount = 0;

        createHeaders();

        GTLFHeader header = new GTLFHeader();
        helper.setGTLFheader(header, headers);
		header.setHarnessType("JUnit");
        writer.setHeader(header);
        writer.logHeader();
    }

    private void close() {
        if (writer != null) writer.close();
    }

    /**
     * Order matters here. The footer must be written and the writer closed so the file on disk is
     * complete before it is reparsed, and currSuite is cleared only afterwards because
     * getOutputFilename still reads it.
     */
    protected void endTestSuite() throws BuildException {
        writer.logFooter();
        writer.close();

        updateChecksumAndResultCount();
        currSuite = null;
    }

    /**
     * Records the start time; the status stays null until a failure, an error or endTest sets it.
     */
    public void startTest(Test t) {
        JUnitTestResult result = new JUnitTestResult(t);
        result.setStartTime(System.currentTimeMillis());
        result.setStarted(true);
        tests.put(t, result);
    }

    /**
     * Runs after any addFailure or addError for the test, so a status set there is kept and only a
     * test with no status becomes SUCCESS.
     */
    public void endTest(Test test) {
        boolean skipped = false;

        // Sometimes, we might miss a startTest call from JUnit.
        // check for this here.
        if (!tests.containsKey(test)) {
            // A test that ends without having started is registered now, so its duration is near
            // zero, and it is forced to SKIP below.
            startTest(test);

            // mark this as a skipped test.
            skippedTests.put(test, new Long(System.currentTimeMillis()));
            skipped = true;
        }

        JUnitTestResult junitResult = (JUnitTestResult) tests.get(test);
        junitResult.setEnded(true);
        junitResult.setEndTime(System.currentTimeMillis());

        if ((junitResult.getResult() == null) || (junitResult.getResult().length() == 0)) {
            junitResult.setResult("SUCCESS");
        }

        if (skipped) junitResult.setResult("SKIP");

        GTLFTestResult gtlfResult = createGtlfResult(junitResult);
        // Each result is written as soon as its test ends, and testCount counts it for the header
        // update at suite end.
        writer.logResult(gtlfResult);

        testCount++;
    }

        //
        // Update checksum and result count.
        //
    private void updateChecksumAndResultCount() {

        // This pass is best-effort. A missing file name, a missing file or an unparsable file
        // prints a warning and leaves the report as written, while a failure during editing or
        // saving is rethrown as a RuntimeException.
        Document root = null;
        File outputFile = null;
        String filename = getOutputFilename();

            //
            // Get output file.
            //
        if (filename == null) {
            System.out.println("[GtlfFormatter]" + "[WARNING] " + "Failed to get output file, will not update GTLF result count.");
            return;
        }
        outputFile = new File(filename);
        if (!outputFile.isFile()) {
            System.out.println("[GtlfFormatter]" + "[WARNING] " + "File " + outputFile + " doesn't exist or is not a file, will not update GTLF result count.");
            return;
        }

            //
            // Get DOM.
            //
        try {
            root = DomUtils.instantiateDom(outputFile);
        } catch (Exception e) {
            System.err.println("[GtlfFormatter]" + "[WARNING] " + "Updating gtlf result count failed: " + e.getClass() + ": " + e.getMessage());
            return;
        }

            //
            // Update header-info/@checksum, @resultcount and @harnesstype.
            //
        try {
            NodeList l;
            Node n;
            // Only the first header-info element is changed, and only the attributes it already
            // has. checksum and resultcount both receive testCount, so 12 logged results set both
            // to "12".
            l = root.getElementsByTagName("header-info");
            if (l != null && l.getLength() > 0) {
                n = l.item(0);
                NamedNodeMap map = n.getAttributes();
                if (map.getNamedItem("checksum") != null) {
                    map.getNamedItem("checksum").setNodeValue(String.valueOf(testCount));
                }
                if (map.getNamedItem("resultcount") != null) {
                    map.getNamedItem("resultcount").setNodeValue(String.valueOf(testCount));
                }
                if (map.getNamedItem("harnesstype") != null) {
                    map.getNamedItem("harnesstype").setNodeValue(String.valueOf("JUnit"));
                }
            }
            // The whole document is written back over the same file.
            DomUtils.writeDom(root, outputFile);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

        //
        // Get output filename.
        //
    private String getOutputFilename() {
        // In the normal case, todir "reports", outfile "TEST-com.foo.BarTest" and the default
        // extension give reports/TEST-com.foo.BarTest.gtlf.xml as an absolute path.
        String base = currSuite.getOutfile();
        String ext = getValue(PROP_EXTENSION, DEFAULT_EXTENSION);

        // Without an outfile, the name is guessed as TEST- plus the suite name plus the extension,
        // resolved against the working directory, and returned only if that file already exists.
        if (base == null) {     // It is a forked test, cannot get the xml file. Try to get it manually.
            String className = currSuite.getName();
            if (className == null) return null;

            System.out.println("[GtlfFormatter]" + "[WARNING] " + "Cannot get output file name, since test " + className + " is likely a forked test.");
            base = "TEST-" + className;
            System.out.println("[GtlfFormatter]" + " " + "Trying " + base + ext);

            File f = new File(base + ext);
            if (f.exists() && f.isFile()) {
                System.out.println("[GtlfFormatter]" + " " + "Found " + f);
                return f.getAbsolutePath();
            } else {
                return null;
            }
        } else {        // The normal case.
            return new File(currSuite.getTodir(), base + ext).getAbsolutePath();
        }
    }

    private GTLFTestResult createGtlfResult(JUnitTestResult junitResult) {
        GTLFTestResult result = new GTLFTestResult();

            //
            // Gather all the required info.
            //
        Test test = junitResult.getTest();
        // A null test with a throwable is the SCRATCH record that formatError creates for a
        // failure raised before any test started.
        Throwable th = junitResult.getThrowable();
        String testUnit = "";
        String logicalName = "";
        String testCaseName = "";
        String testPath = "";
        String buildFile = "";

        if (currSuite != null) {
            // The Ant build file path from the suite properties becomes the source path, with a
            // file:/ prefix.
            String path = currSuite.getProperties().getProperty("ant.file");
            if (path != null) {
                testPath += "file:/" + path;
                buildFile = path;
            }
        }
        buildFile = stripFilename(buildFile);

        if (test != null) {
                // not an error
            String fullClassName = getFullClassName(test);
            String methodName = getMethodName(test);
            String packageName = "";
            String shortClassName = "";

                // split into package and short class name
            if ((fullClassName != null)
                    && (fullClassName.lastIndexOf('.') > 0)
                    && (fullClassName.lastIndexOf('.') < fullClassName.length()-1)) {
                packageName = fullClassName.substring(0, fullClassName.lastIndexOf('.'));
                shortClassName = fullClassName.substring(fullClassName.lastIndexOf('.')+1);
            }

                // compute <test_prefix>
            String prefix = getValue(PROP_PREFIX_NAME, packageName);

                // extract <testunit_name>
            testUnit = packageName;
                // Override by gtlf.formatter.testunit if possible
            testUnit = getValue(PROP_TEST_UNIT, testUnit);

                // extract <test>
            testCaseName = fullClassName
                + '.' + methodName;

            logicalName = prefix + '.' + shortClassName + '.' + methodName;

        } else if (th != null) {
                // Runner, tests are not instantiated.
            testCaseName = th.getClass().getName();
                // compute <logicalname>
            logicalName = testCaseName;
            // Here the prefix defaults to empty and is prepended with a dot only when set, so
            // prefix "suite" and java.lang.NullPointerException give
            // suite.java.lang.NullPointerException.
            String prefix = getValue(PROP_PREFIX_NAME, "");
            if (!"".equals(prefix)) {
                logicalName = prefix + '.' + logicalName;
            }
        }

        result.setTestCaseName(testCaseName);
        result.setLogicalName(logicalName);

        result.setTestUnitName(testUnit);

        result.setSourcePath(testPath);
        result.setStatus(junitResult.getResult());

        if (th != null) result.setThrowable(th);

        long startTime = junitResult.getStartTime();
        long endTime = junitResult.getEndTime();
        // Duration is end minus start in milliseconds, as text; the execution time is the end time
        // formatted by DateUtils.
        result.setDuration("" + (endTime - startTime));
        result.setExecTime(
            DateUtils.formatGtlfTime(new Date(endTime))
        );
        result.setOutcomeResult(TRUE);

        return result;
    }

    /**
     * Sub-class should return fully-qualified class name.
     */
    protected abstract String getFullClassName(Test test);

    /**
     * Sub-class should return method name.
     */
    protected abstract String getMethodName(Test test);

    /**
     * Precedence runs from the default, to a suite property, to a JVM system property. With suite
     * property gtlf.formatter.prefix=a and -Dgtlf.formatter.prefix=b the result is b. Without a
     * current suite only the system property is checked.
     */
    private String getValue(String name, String defaultValue) {
        String ret = defaultValue;

        if (currSuite != null) {
            String value = currSuite.getProperties().getProperty(name);
            if (value != null) {
                ret = value;
            }
        }

        String value = System.getProperty(name);
        if (value != null) {
            ret = value;
        }

        return ret;
    }

    /**
     * Reduces a path to its file name when the file exists, then keeps the text from the last
     * ".test.xml", or failing that the last ".xml", to the end. So build.test.xml becomes
     * .test.xml, and an empty path comes back empty.
     */
    private static String stripFilename(String buildFile) {
        String ret = buildFile;

        File file = new File(buildFile);
        if (file.exists()) {
            ret = file.getName();
        }

        int index = ret.lastIndexOf(".test.xml");
        if (index > -1) {
            ret = ret.substring(index);
        } else {
            int i = ret.lastIndexOf(".xml");
            if (i > -1) {
                ret = ret.substring(i);
            }
        }

        return ret;
    }

    protected void addFailure(Test test, Throwable t) {
        formatError("failure", test, t);
    }

    protected void addFailure(Test test, AssertionFailedError t) {
        addFailure(test, (Throwable) t);
    }

    protected void addError(Test test, Throwable t) {
        formatError("error", test, t);
    }

    /**
     * Maps the callback type to a status: failure becomes FAILURE, error becomes SKIP, and
     * anything else becomes SCRATCH. A test that startTest never registered is ignored here, and
     * endTest later reports it as SKIP.
     */
    private void formatError(String type, Test test, Throwable t) {
        if (test != null) {
            JUnitTestResult result = (JUnitTestResult) tests.get(test);
            if (result != null) {
                if ("failure".equalsIgnoreCase(type)) {
                    result.setResult("FAILURE");
                    failedTests.put(test, test);
                } else if ("error".equalsIgnoreCase(type)) {
                    result.setResult("SKIP");
                    skippedTests.put(test, test);
                } else {
                    result.setResult("SCRATCH");
                }
                result.setThrowable(t);

            }
        } else {        // A fatal error occurred before the test case started running (test==null).
            // With no test there will be no endTest call, so a result is built and logged at once,
            // with start and end taken together, and counted in testCount.
            JUnitTestResult result = new JUnitTestResult(null);
            result.setStartTime(System.currentTimeMillis());
            result.setEndTime(System.currentTimeMillis());
            result.setResult("SCRATCH");
            result.setThrowable(t);
            GTLFTestResult gtlfResult = createGtlfResult(result);
            writer.logResult(gtlfResult);

            testCount = testCount + 1;
        }
    }

    // Output is currently discarded.
    private void formatOutput(String type, String output) {
    }

    /**
     * Mutable record for one test; its start and end times are -1 until set.
     */
    static class JUnitTestResult {

        private Test test = null;
        private String result = null;
        private long startTime = -1;
        private long endTime = -1;
        private Throwable throwable = null;
        private boolean started = false;
        private boolean ended = false;

        JUnitTestResult(Test test) {
            this.test = test;
        }

        Test getTest() {
            return test;
        }
        void setTest(Test test) {
            this.test = test;
        }

        String getResult() {
            return result;
        }
        void setResult(String result) {
            this.result = result;
        }

        long getStartTime() {
            return startTime;
        }

        void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        long getEndTime() {
            return endTime;
        }

        void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        Throwable getThrowable() {
            return throwable;
        }

        void setThrowable(Throwable throwable) {
            this.throwable = throwable;
        }

        boolean isStarted() {
            return started;
        }

        void setStarted(boolean started) {
            this.started = started;
        }

        boolean isEnded() {
            return ended;
        }

        void setEnded(boolean ended) {
            this.ended = ended;
        }

    }


}
