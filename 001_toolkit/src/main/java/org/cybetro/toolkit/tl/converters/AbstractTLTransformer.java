package org.cybetro.toolkit.tl.converters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.CRC32;

import org.cybetro.toolkit.gtlf.GTLFDocument;
import org.cybetro.toolkit.gtlf.GTLFDocumentWriter;
import org.cybetro.toolkit.gtlf.GTLFHeader;
import org.cybetro.toolkit.gtlf.GTLFTestResult;
import org.cybetro.toolkit.gtlf.converters.Parameter;
import org.cybetro.toolkit.gtlf.util.GTLFHelper;
import org.cybetro.toolkit.gtlf.util.xml.DomUtils;
import org.cybetro.toolkit.tl.ExtractedResult;
import org.cybetro.toolkit.tl.TLConstants;
import org.cybetro.toolkit.tl.TLDocument;
import org.cybetro.toolkit.tl.TLDocumentWriter;
import org.cybetro.toolkit.tl.TLHeader;
import org.cybetro.toolkit.tl.TLTestResult;
import org.cybetro.toolkit.tl.util.DateUtils;
import org.cybetro.toolkit.tl.util.LibUtils;
import org.cybetro.toolkit.tl.util.TLHelper;
import org.cybetro.toolkit.tl.util.TLResultCollection;
import org.cybetro.toolkit.tl.util.TLUtils;
import org.cybetro.toolkit.tl.util.xml.TLDomUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Template base class: subclasses supply the per-file parsing, the naming hooks (getTestUnit,
 * getTestName, getLocation, getType) and the duplicate policy, while this class owns the output
 * files, the logging and the header.
 */
public abstract class AbstractTLTransformer implements TLTransformer,
		TLConstants {

    /**
     * Status strings set by tlEndTestCase, tlAddFailure and tlAddSkip respectively.
     */
    protected static final String SUC_RESULT = "SUCCESS";

    protected static final String FAIL_RESULT = "FAILURE";

    protected static final String SKIP_RESULT = "SKIP";

    /**
     * Values the getType hook documents as its possible results.
     */
    protected static final String CONTAINER_TYPE = "CONTAINER";

    protected static final String EVENT_TYPE = "EVENT";

    protected static final String TEST_TYPE = "TEST";

    /**
     * Pattern for each result's exec time: date, time with milliseconds and a numeric zone offset
     * such as +0100; used by getRegisteredTLResult.
     */
    protected static final String TL_RESULT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";

    /**
     * Opened by init(); falls back to System.out when the log file cannot be created, and
     * transform() closes it at the end only when it is not System.out.
     */
    protected OutputStream loggerStream = null;

    /**
     * Zone for header dates and for reading exclude and GTLF documents; transform() fills it with
     * the JVM default if it is still null.
     */
    protected TimeZone defaultTimezone;

    /**
     * Input files; preProcess replaces the array with its duplicate-free copy, and setExecDate
     * reads their modification times.
     */
    protected File[] source;

    protected File destDir;

    /**
     * Output file name inside destDir; it must contain "tl.xml", because the log and GTLF names
     * are derived by cutting it at the last occurrence of that text.
     */
    protected String fileName;// tl file name

    /**
     * Pending tests keyed by test id: filled by tlStartTestCase, looked up by the add and end
     * callbacks, cleared by endTransform; an entry is not removed when its test ends.
     */
    private Hashtable tests = new Hashtable();

    /**
     * Parameter objects in insertion order, each validated when added; getParam returns the first
     * name match.
     */
    private Collection params = new Vector();

    protected File[] srcDir;

    /**
     * When true, a bad regex or a failing source aborts the run instead of only being logged.
     */
    protected boolean failOnError = false;

    /**
     * Counts results actually added by addTlResult; the header counts written to the file are
     * taken from tlResults.size() instead.
     */
    protected int total_testcase = 0;

    private TLDocumentWriter tlWriter = null;

    /**
     * Attribute map passed to the header helpers; setTLHeaders and setGTLFHeaders both store into
     * it.
     */
    protected Map tlHeaders = null;

    /**
     * When set, createTLHeader returns this object unchanged, bypassing the helper and the
     * defaults.
     */
    protected TLHeader baseFileHeader = null;

    TLHelper tlHelper = new TLHelper();

    /**
     * All accepted results, held in memory until logResults writes them after every source has
     * been processed.
     */
    private TLResultCollection tlResults = new TLResultCollection();

    /**
     * When true, transform() writes a GTLF copy once the TL file has been written without error.
     */
    protected boolean outputGtlf = false;

    private String gtlfFileName;

    private GTLFDocumentWriter gtlfWriter = null;

    GTLFHelper gtlfhelper = new GTLFHelper();

    /**
     * Together with isJUnit, false here blanks the exec time on every result built by the
     * callbacks.
     */
    protected boolean calcJUnitTime = true;

    protected boolean isJUnit = false;

    protected boolean isTestNG = false;

    /**
     * Folder scanned for tl/gtlf files whose results must not be emitted again; null turns
     * exclusion off.
     */
    private File excludesDir = null;

    /**
     * ExtractedResult entries loaded from the excludes dir; configureExcludes always replaces it
     * with a fresh list, so once a transform starts it is at worst empty, never null.
     */
    protected List resultsToExclude = null;

    protected String resultPropertiesRegex = null;

    /**
     * Default true compiles the properties regex with MULTILINE, so ^ and $ match at every line of
     * a stack trace or output message.
     */
    private boolean multiline = true;

    /**
     * Compiled result-properties regex, or null when none was given or it failed to compile;
     * handed to setStackTrace and setOutputMessage.
     */
    private Pattern propsPattern = null;

    /**
     * getter for the results
     * 
     * @return results
     */
    protected final TLResultCollection getTlResults() {
        return tlResults;
    }

    /**
     * adds a result to collected transformed results unless it is excluded.
     * increases the total result count if the result was distinct and has
     * been added
     * 
     * @param result
     *            added result object
     */
    protected final void addTlResult(TLTestResult result) {
        // Exclusion is checked first, so an excluded result is neither stored nor counted.
        if (shouldBeExcluded(result)) {
            return;
        }

        // Only a result the subclass accepts as new raises total_testcase; a rejected duplicate
        // leaves the count unchanged.
        if (addDistinctResult(result)) {
            total_testcase++;
        }

    }

    /**
     * only adds the result if it does not exist in the collection of
     * transformed results
     * 
     * @param result
     *            result to be checked
     * @return true if result has been added to collection false otherwise
     */
    protected abstract boolean addDistinctResult(TLTestResult result);

    public void setResultPropertiesRegex(String resultPropertiesRegex) {
        this.resultPropertiesRegex = resultPropertiesRegex;
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    public void setExcludesDir(File excludesDir) {
        this.excludesDir = excludesDir;
    }

    public void setDefaultTimezone(TimeZone tz) {
        // A null argument selects the JVM default zone through Calendar instead of leaving the
        // field unset.
        if (tz == null) {
            defaultTimezone = Calendar.getInstance().getTimeZone();
        } else {
            defaultTimezone = tz;
        }
    }

    /**
     * whether the transformation should fail upon the occurrence of an error
     * 
     * @param failonError
     *            true if the transformation should abort on error, false
     *            otherwise
     */
    public void setAbortOnnError(boolean failonError) {
        this.failOnError = failonError;
    }

    /**
     * whether the transformation should output GTLF file
     * 
     * @param outputGtlf
     */
    public void setOutputGtlf(boolean outputGtlf) {
        this.outputGtlf = outputGtlf;
    }

    /**
     * gets TL parameter value for key
     * 
     * @param key
     *            name of parameter
     * @return value of parameter
     */
    protected Parameter getParam(String key) {
        // Linear scan ignoring case; of two parameters whose names differ only in case, the one
        // added first wins, and no match gives null.
        Iterator it = params.iterator();
        while (it.hasNext()) {
            Parameter p = (Parameter) it.next();
            if (p.getName().equalsIgnoreCase(key)) {
                return p;
            }
        }

        return null;
    }

    protected static boolean isGTLFReport(File source) {
        // Decided by name only; files ending in .tl.xml count as GTLF reports as well.
        return source.getName().endsWith(".gtlf.xml")
                || source.getName().endsWith(".tl.xml");
    }

    protected static boolean isJUnitReport(File source) {
        // Follows the JUnit XML naming, e.g. TEST-pkg.FooTest.xml; both the TEST- prefix and the
        // .xml suffix are required.
        return source.getName().endsWith(".xml")
                && source.getName().startsWith("TEST-");
    }

    protected static boolean isSucDifFile(File source) {
        return source.getName().endsWith(".suc")
                || source.getName().endsWith(".dif");
    }

    protected static boolean isTestNGReport(File source) {
        // Exact file name, compared ignoring case.
        return source.getName().equalsIgnoreCase("testng-results.xml");
    }

    public void transform() throws Exception {
        // setDest must have been called before this, because init() derives the log path from
        // fileName; init runs before configure since configure logs warnings to loggerStream.
        this.init();
        configure();

        if (defaultTimezone == null) {
            defaultTimezone = Calendar.getInstance().getTimeZone();
        }

        try {
            LibUtils.log("processing input files...", loggerStream, true);
            // Duplicates are removed before the header is written, so setExecDate in
            // populateHeader sees only the sources that are kept.
            preProcess();
            LibUtils.log("start transforming...", loggerStream, true);
            startTransform();
            transformOnEachSource();
            transformGtlf();

        } catch (Exception e) {
            LibUtils.log(e, loggerStream);
            // Any failure is logged and rethrown wrapped with its message; the finally block runs
            // before it leaves the method.
            throw new Exception("Error in tranformation. " + e.getMessage(), e);
        } finally {
            // Runs on success and on failure alike, so results collected before an error still
            // reach the file together with the footer and the count patch.
            logResults();
            endTransform();
        }

        // Reached only when the transform did not throw, because generateGtlf reads the finished
        // TL file from disk.
        if (outputGtlf) {
            generateGtlf();
        }

        LibUtils.log("transforming ended", loggerStream, true);
        // Standard output, the fallback when no log file could be made, stays open.
        if (this.loggerStream != System.out)
            this.loggerStream.close();
    }

    /**
     * does nothing, override this to implement functions
     */
    protected void transformGtlf() {
        return;
    }

    private void configure() {
        // The regex is configured before the excludes; both read only values set through the
        // setters.
        configureResultPropertiesRegex();
        configureExcludes();
    }

    private void configureResultPropertiesRegex() {
        // A null or blank regex leaves propsPattern null, and null is then what the result setters
        // receive.
        if (resultPropertiesRegex == null
                || resultPropertiesRegex.trim().length() == 0) {
            return;
        }

        try {
            if (multiline) {
                propsPattern = Pattern.compile(resultPropertiesRegex,
                        Pattern.MULTILINE);
            } else {
                propsPattern = Pattern.compile(resultPropertiesRegex);
            }
        } catch (PatternSyntaxException ex) {
            // With failOnError the syntax error propagates out of transform() before the TL writer
            // is opened; otherwise propsPattern stays null and the run goes on.
            if (failOnError) {
                throw ex;
            } else {
                LibUtils.log("[WARNING] Result properties regex: "
                        + resultPropertiesRegex + " failed, reason: "
                        + ex.getClass().getName() + ex.getMessage(),
                        loggerStream, true);
                LibUtils.log(ex, loggerStream);
            }
        }
    }

    protected void generateGtlf() {
        try {
            // Cuts fileName at its last "tl.xml" and appends "gtlf.xml", so run1.tl.xml gives
            // run1.gtlf.xml; a name without "tl.xml" makes substring throw, and the catch below
            // logs it.
            gtlfFileName = fileName.substring(0, fileName.lastIndexOf("tl.xml"))
                    + "gtlf.xml";
            this.gtlfWriter = new GTLFDocumentWriter(new File(destDir,
                    gtlfFileName));
            File output = new File(destDir, gtlfFileName);
            LibUtils.log("generating gtlf... " + output.getAbsolutePath()
                    + "...", loggerStream, true);
            File outputTl = new File(destDir, fileName);
            // Reads the TL file written by this run, so this method must be called only after
            // endTransform has closed it.
            GTLFDocument gtlf = new GTLFDocument(outputTl, false);
            gtlf.setName(output.getAbsolutePath());
            gtlf.setTimezone(defaultTimezone);
            Map headers = new HashMap();

            // Test-log attributes are added second, so on a shared key they override the
            // header-info value.
            headers.putAll(gtlf.getHeaderInfoAttributes());
            headers.putAll(gtlf.getTestLogAttributes());
            TLHeader gtlfHeader = new TLHeader();
            TLHelper.setAttributes(gtlfHeader, headers, gtlf.getEnvironment());
            // take execdate from the tl header attributes
            String execDate = (String) headers.get("execdate");
            // The TL exec date carries a zone offset; trimTz rewrites it without one in
            // defaultTimezone and keeps the text unchanged if it cannot be parsed.
            if (execDate != null) {
                gtlfHeader.setExecDate(trimTz(execDate));
            }
            this.gtlfWriter.setHeader(gtlfHeader);
            this.gtlfWriter.logHeader();
            List results = gtlf.getGTLFResultObjects();
            Iterator i = results.iterator();

            while (i.hasNext()) {
                GTLFTestResult result = (GTLFTestResult) i.next();
                String exectime = result.getExecTime();
                // Each exec time is re-encoded from the TL pattern into the document's GTLF
                // format; an empty or unparseable time becomes an empty string.
                result.setExecTime(translateTime(exectime,
                        gtlf.getGtlfTimeFormat()));

                this.gtlfWriter.logResult(result);
            }

            this.gtlfWriter.logFooter();
            this.gtlfWriter.close();
            // Runs after close so the DOM pass reads the complete file.
            updateGTLFChecksumAndResultCount(gtlfFileName);
        } catch (Throwable e) {
            // Any Throwable is logged and swallowed, so a GTLF failure never fails transform();
            // the writer is closed if it had been created.
            LibUtils.log("[Error] generating gtlf failed, reason: "
                    + e.getClass().getName() + ", " + e.getMessage(),
                    loggerStream, true);
            LibUtils.log(e, loggerStream);
            if (this.gtlfWriter != null)
                this.gtlfWriter.close();
        }
    }

    // translate time in tl time to gtlf time
    private String translateTime(String exectime, DateFormat toFormat) {
        // Null or empty input returns "" without touching either format.
        if (exectime == null || exectime.length() == 0) {
            return ("");
        }

        String ret = "";
        try {
            // A parse failure is logged and yields "" rather than the original text.
            DateFormat fromFormat = DateUtils.getTlDateFormat();
            Date date = fromFormat.parse(exectime);
            ret = toFormat.format(date);
        } catch (Exception e) {
            LibUtils.log("[Error] parsing exectime failed, reason: "
                    + e.getClass().getName() + ", " + e.getMessage(),
                    loggerStream);
            LibUtils.log(e, loggerStream);
        }

        return ret;

    }

    private void configureExcludes() {
        // The list is created before any early return, so shouldBeExcluded always gets a list,
        // left empty when the dir is unset, missing, not a directory or holds no tl/gtlf files.
        resultsToExclude = new ArrayList();
        if (excludesDir == null) {
            return;
        }

        if (!excludesDir.isDirectory()) {
            LibUtils.log("[WARNING] Excludes dir "
                    + excludesDir.getAbsolutePath()
                    + " does not exist or is not a directory. ", loggerStream,
                    true);
            return;
        }

        List allFiles = TLUtils.getSourceFiles(excludesDir,
                ".*\\.tl\\.xml/.*\\.gtlf\\.xml");

        if (allFiles.isEmpty()) {
            LibUtils.log("No tl/gtlf file found under excludes dir.",
                    loggerStream);
            return;
        }

        extractResultsFromGTLF(allFiles);
    }

    /**
     * Loads every result of each file into resultsToExclude, tagged with its source file; other
     * suffixes are skipped, and a file that fails to parse is logged and skipped whatever
     * failOnError says.
     */
    protected void extractResultsFromGTLF(List files) {
        if (files.isEmpty()) {
            return;
        }

        LibUtils.log("reading excludes...", loggerStream);

        for (int i = 0; i < files.size(); i++) {
            File f = (File) files.get(i);
            try {
                if (f.getName().endsWith(".gtlf.xml")) {
                    // GTLF files use the one-argument constructor and TL files the two-argument
                    // one with false; both get their absolute path as name and the default zone.
                    GTLFDocument gtlf = new GTLFDocument(f);
                    gtlf.setName(f.getAbsolutePath());
                    gtlf.setTimezone(defaultTimezone);
                    resultsToExclude.addAll(makeExtractedResultObjects(
                            gtlf.getGTLFResultObjects(), f));
                } else if (f.getName().endsWith(".tl.xml")) {
                    TLDocument tl = new TLDocument(f, false);
                    tl.setName(f.getAbsolutePath());
                    tl.setTimezone(defaultTimezone);
                    resultsToExclude.addAll(makeExtractedResultObjects(
                            tl.getTLResultObjects(), f));
                }
            } catch (Exception e) {
                LibUtils.log("[WARNING] parsing file: " + f.getAbsolutePath()
                        + " failed, reason: " + e.getClass() + ", "
                        + e.getMessage(), loggerStream, true);
            }
        }

    }

    private List makeExtractedResultObjects(List gtlfResultObjects, File f) {
        // Wraps each result with the file's absolute path and a type of "gtlf" or "tl" taken from
        // the suffix, null for any other name; every element is cast to GTLFTestResult, so TL
        // result objects must be of that type too.
        List extractedResults = new ArrayList();
        String type = null;
        if (f.getName().endsWith(".gtlf.xml")) {
            type = "gtlf";
        } else if (f.getName().endsWith(".tl.xml")) {
            type = "tl";
        }
        String filePath = f.getAbsolutePath();
        Iterator it = gtlfResultObjects.iterator();
        while (it.hasNext()) {
            GTLFTestResult result = (GTLFTestResult) it.next();
            ExtractedResult er = new ExtractedResult(result, filePath);
            er.setType(type);
            extractedResults.add(er);
        }
        return extractedResults;
    }

    private void init() {
        // The path is computed outside the try, so a fileName without "tl.xml" throws from here;
        // only a failure to open the stream falls back to System.out, and an existing log is
        // overwritten.
        File logFile = getLogFile();
        try {
            loggerStream = new FileOutputStream(logFile);
        } catch (Exception e) {
            System.out.println("[WARNING] Failed to create log file: "
                    + logFile.getAbsolutePath() + "; exception: " + e);
            loggerStream = System.out;
        }
    }

    public File getLogFile() {
        // Same cut as the GTLF name: run1.tl.xml gives run1.tl.log in destDir, so fileName must be
        // set and contain "tl.xml".
        String logFileName = fileName.substring(0, fileName.lastIndexOf("tl.xml"))
                + "tl.log";
        return new File(destDir, logFileName);
    }

    /**
     * log the results of transformation to tl
     * 
     * @throws Exception
     */
    protected final void logResults() throws Exception {
        // Writes every collected result through the writer created in startTransform, after all
        // sources have been processed.
        LibUtils.log("about to log all the results...", loggerStream, true);
        Collection c = tlResults.getAllResults();
        Iterator it = c.iterator();
        while (it.hasNext()) {
            TLTestResult result = (TLTestResult) it.next();
            this.tlWriter.logResult(result);
        }
    }

    /**
     * call transformation operation on each file
     * 
     * @throws Exception
     */
    protected final void transformOnEachSource() throws Exception {
        // With failOnError the first failing source stops the loop and its error propagates;
        // otherwise each failure is logged and the next source is still processed.
        for (int i = 0; i < this.source.length; i++) {
            File sourceFile = source[i];

            try {
                transform(sourceFile);
            } catch (Exception e) {
                if (failOnError) {
                    throw e;
                }
                LibUtils.log("[WARNING] transforming File: "
                        + sourceFile.getAbsolutePath() + " failed, reason: "
                        + e.getClass().getName() + e.getMessage(), loggerStream, true);
                LibUtils.log(e, loggerStream);
            }
        }
    }

    /**
     * eliminate duplicate files if checkFilename is true, does not eliminate
     * files if they have the same content but different names if checkFilename
     * is false, does not care about filename
     * 
     * @param source
     *            the list of source files
     * @param checkFilename
     *            see above
     * @return the list of files that do not exist in source more than once
     */
    protected File[] eliminateDuplicateFiles(List source, boolean checkFilename) {
        // Keeps the first file of each content group in list order: a.xml and b.xml holding the
        // same bytes lose b.xml when checkFilename is false but both stay when it is true, while
        // dir1/TEST-x.xml and dir2/TEST-x.xml with equal content lose the second either way.
        LibUtils.log("eliminating dupilicate files...", loggerStream);

        List distinctFiles = new ArrayList();

        // <String, Long>
        Map checksumMap = new HashMap();

        // Elements that are not File objects are dropped silently, and a file whose checksum
        // cannot be read is logged and dropped as well.
        for (int i = 0; i < source.size(); i++) {
            try {
                Object o = source.get(i);

                if (o instanceof File) {
                    File sourceFile = (File) o;
                    // don't filter zero length .suc and .dif files
                    if (sourceFile.length() > 0
                            || (!sourceFile.getAbsolutePath().endsWith(".suc") && !sourceFile.getAbsolutePath().endsWith(".dif"))) {

                        // Only kept files enter checksumMap, keyed by absolute path, and every new
                        // file is compared against all of them, so the work grows with the square
                        // of the file count.
                        long checksum = TLHelper.getChecksumValue(new CRC32(),
                                sourceFile.getAbsolutePath());

                        boolean duplicateFound = false;
                        Iterator it = checksumMap.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry entry = (Map.Entry) it.next();
                            long currChecksum = ((Long) entry.getValue()).longValue();
                            File currFile = new File((String) entry.getKey());

                            // Both checksum and length must match for two files to count as the
                            // same content.
                            if (currChecksum == checksum
                                    && currFile.length() == sourceFile.length()) {
                                // With checkFilename, matching content under another simple name
                                // is kept; without it, the name is ignored.
                                if (checkFilename
                                        && currFile.getName().equals(
                                        sourceFile.getName())) {
                                    duplicateFound = true;
                                } else if (!checkFilename) {
                                    duplicateFound = true;
                                }

                                if (duplicateFound) {
                                    LibUtils.log("[WARNING] Found files with same content:\n"
                                            + sourceFile.getAbsolutePath()
                                            + "\n"
                                            + currFile.getAbsolutePath(),
                                            loggerStream);
                                    LibUtils.log("[WARNING] Duplicate file was discarded:\n"
                                            + sourceFile.getAbsolutePath(),
                                            loggerStream, true);
                                    duplicateFound = true;
                                    break;
                                }
                            }
                        }

                        if (!duplicateFound) {
                            checksumMap.put(sourceFile.getAbsolutePath(),
                                    new Long(checksum));
                            distinctFiles.add(sourceFile);
                        }
                    } else {
                        // Empty .suc and .dif files skip the checksum and are always kept, however
                        // many there are.
                        distinctFiles.add(sourceFile);
                    }
                }
            } catch (Exception e) {
                LibUtils.log(e, loggerStream);
            }
        }

        // Copied into an array because source and transformOnEachSource work on File[].
        File[] distinctFilesArray = new File[distinctFiles.size()];
        for (int i = 0; i < distinctFiles.size(); i++) {
            distinctFilesArray[i] = (File) distinctFiles.get(i);
        }
        return distinctFilesArray;
    }

    /**
     * eliminate duplicates.
     */
    protected void preProcess() {
        // Names are ignored here, so identical content under different names or folders is kept
        // once, the first in source order.
        this.source = eliminateDuplicateFiles(Arrays.asList(this.source), false);
    }

    /**
     * start transformation
     */
    protected void startTransform() {
        // Creates the output writer and writes the header before any source is read; logResults
        // and endTransform depend on this writer.
        this.tlWriter = new TLDocumentWriter(new File(destDir, fileName));
        populateHeader();
    }

    /**
     * end transformation
     */
    protected void endTransform() {
        // The footer, close and count patch are skipped when startTransform never created the
        // writer.
        if (this.tlWriter != null) {
            this.tlWriter.logFooter();
            this.tlWriter.close();
            updateTLChecksumAndResultCount(fileName);
        }

        // Pending test starts do not carry over into a later run.
        this.tests.clear();
    }

    protected void updateTLChecksumAndResultCount(String fileName) {
        try {
            // Re-reads the just-closed TL file into a DOM, patches the header counts and
            // overwrites the same file; any failure is rethrown unchecked.
            Document root = TLDomUtils.instantiateDom(new File(destDir,
                    fileName), false, false);
            updateChecksumAndResultCount(root);
            PrintWriter pw = new PrintWriter(new FileOutputStream(new File(
                    destDir, fileName)));
            LibUtils.log("writing TL file...", loggerStream, true);
            TLDomUtils.writeDom(root, pw);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected void updateGTLFChecksumAndResultCount(String fileName) {
        try {
            // Same round trip as the TL variant, through the GTLF DOM utilities.
            Document root = DomUtils.instantiateDom(new File(destDir, fileName), false);
            updateChecksumAndResultCount(root);
            PrintWriter pw = new PrintWriter(new FileOutputStream(new File(
                    destDir, fileName)));
            DomUtils.writeDom(root, pw);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void updateChecksumAndResultCount(Document root) {
        // Only the first header-info element is touched, and only attributes already present are
        // changed; missing ones are not created.
        NodeList l = root.getElementsByTagName("header-info");

        // This local count shadows the total_testcase field: 12 stored results set both checksum
        // and resultcount to "12".
        int total_testcase = tlResults.size();
        if (l != null && l.getLength() > 0) {
            Node n = l.item(0);

            NamedNodeMap map = n.getAttributes();
            if (map.getNamedItem("checksum") != null) {
                map
                        .getNamedItem("checksum")
                        .setNodeValue(String.valueOf(total_testcase));
            }
            if (map.getNamedItem("resultcount") != null) {
                map
                        .getNamedItem("resultcount")
                        .setNodeValue(String.valueOf(total_testcase));
            }
        }
    }

    public synchronized void tlStartTestCase(String testcase, Object metaData,
            long starttime) {
        // Registers a pending test under its id, each naming hook getting the same id and
        // metaData; starting the same id again replaces the earlier entry and its start time.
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

    public synchronized void tlStartTestCase(String fullClassName,
            String testcaseName, Object metaData, long starttime) {
        // The key is the class name, a dot and the test name, e.g. pkg.FooTest and testA give
        // pkg.FooTest.testA; later add and end calls must pass this full string.
        String fullName = fullClassName + "." + testcaseName;
        // the short name (testcaseName parameter) is already determined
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

    public synchronized void tlAddFailure(String testCase, String msg,
            String stackTrace, long endtime) {
        // Yields null and logs a warning when the test was never started, so an unknown id adds
        // nothing.
        TLTestResult tr = setErrorTLResult(testCase, msg, stackTrace, endtime);

        if (tr != null) {
            tr.setStatus(FAIL_RESULT);
            // JUnit runs with calcJUnitTime off keep the duration but blank the exec time.
            if (isJUnit && !calcJUnitTime) {
                tr.setExecTime("");
            }
            addTlResult(tr);
        }
    }

    /**
     * this method generates a new TLTestResult instance from test id, error
     * message and end time, it also sets the stack trace of tl result
     * 
     * @param testCase
     *            test id
     * @param msg
     *            error message
     * @param stackTrace
     *            stack trace
     * @param endtime
     *            end time of result
     * @return new TLTestResult
     */
    private TLTestResult setErrorTLResult(String testCase, String msg,
            String stackTrace, long endtime) {
        // The message becomes the error name, and the stack trace is stored together with
        // propsPattern, which may be null.
        TLTestResult tr = getRegisteredTLResult(testCase, endtime);

        if (tr != null) {
            tr.setErrorName(msg);
            tr.setStackTrace(stackTrace, propsPattern);
        }

        return tr;
    }

    public synchronized void tlAddSkip(String testCase, String msg,
            String stackTrace, long endtime) {
        // Same path as a failure, differing only in the SKIP status.
        TLTestResult tr = setErrorTLResult(testCase, msg, stackTrace, endtime);

        if (tr != null) {
            tr.setStatus(SKIP_RESULT);
            if (isJUnit && !calcJUnitTime) {
                tr.setExecTime("");
            }
            addTlResult(tr);
        }
    }

    public synchronized void tlEndTestCase(String test, String outputMsg,
            long endtime) {
        // Because the pending entry is kept, an end after a failure for the same id builds a
        // second result, and addDistinctResult decides whether both stay.
        TLTestResult tr = getRegisteredTLResult(test, endtime);

        if (tr != null) {
            // A null output message leaves the output unset instead of reaching the setter.
            if (outputMsg != null) {
                tr.setOutputMessage(outputMsg, propsPattern);
            }

            tr.setStatus(SUC_RESULT);
            if (isJUnit && !calcJUnitTime) {
                tr.setExecTime("");
            }
            addTlResult(tr);
        }
    }

    /**
     * Naming hooks called once per tlStartTestCase with the test id and the caller's metaData,
     * which may be null.
     */
    protected abstract String getTestUnit(String testcase, Object metaData);

    protected abstract String getTestName(String testcase, Object metaData);

    protected abstract String getLocation(String testcase, Object metaData);

    /**
     * gets test type
     * 
     * @param testcase
     *            test id
     * @param metaData
     *            additional data, may be null
     * @return one of CONTAINER|EVENT|TEST
     */
    protected abstract String getType(String testcase, Object metaData);

    /**
     * gets test typeDetail
     * 
     * @param testcase
     *            test id
     * @param metaData
     *            additional data, may be null
     * @return type details, null by default
     */
    protected String getTypeDetails(String testcase, Object metaData) {
        // Default hook; when it returns null, createEmptyTLResult leaves the result's type details
        // unset.
        return null;
    }

    protected Map getTestParams(String testcase, Object metaData) {
        // Default hook; the returned map is set on the result as it is, null included.
        return null;
    }

    public void setSourceFiles(File[] source) {
        // Null becomes an empty array, so preProcess and the loops over source still work.
        if (source == null) {
            this.source = new File[0];
        } else {
            this.source = source;
        }
    }

    public void setSourceDirs(File[] srcDir) {
        this.srcDir = srcDir;
    }

    public void setDest(File dir, String name) {
        // Both arguments are required; the name must also contain "tl.xml" for the log and GTLF
        // names to be derived.
        if (dir == null) {
            throw new IllegalArgumentException("dir cannot be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }

        destDir = dir;
        fileName = name;
    }

    public void setBaseFile(File baseFile) {

    }

    public void setBaseFilename(String baseFilename) {

    }

    public void setTLHeaders(Map headers) {
        tlHeaders = headers;
    }

    public void setGTLFHeaders(Map headers) {
        // Stores into the same field as setTLHeaders, so whichever is called last wins.
        tlHeaders = headers;
    }

    protected final void populateHeader() {
        TLHeader tlHeader = createTLHeader();

        // The exec date is always recomputed from the sources, overwriting whatever the header
        // held, a base header included.
        setExecDate(tlHeader);
        this.tlWriter.setHeader(tlHeader);
        this.tlWriter.logHeader();
    }

    private String trimTz(String execDate) {
        // Parses with a zone offset and reformats without one in defaultTimezone; on failure the
        // stack trace goes to standard error and the input is returned unchanged.
        String ret = execDate;

        try {
            DateFormat f1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            f1.setTimeZone(defaultTimezone);

            Date date = f1.parse(execDate);
            DateFormat f2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            f2.setTimeZone(defaultTimezone);
            ret = f2.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    protected void setExecDate(GTLFHeader header) {
        // Picks the oldest modification time among the kept sources, capped at the current time,
        // so with no sources the date is now; a missing file reports 0 from lastModified and pulls
        // the date back to the epoch.
        long last_modify_time = System.currentTimeMillis();
        for (int i = 0; i < source.length; i++) {
            if (source[i].lastModified() < last_modify_time) {
                last_modify_time = source[i].lastModified();
            }
        }
        // Unlike exec times, the header date has no milliseconds and is written in
        // defaultTimezone.
        DateFormat dateFormatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss Z");
        dateFormatter.setTimeZone(defaultTimezone);
        header.setExecDate(dateFormatter.format(new Date(last_modify_time)));
    }

    private final GTLFHeader createGTLFHeader() {
        // Same defaults as createTLHeader, but filled by gtlfhelper and without the base header
        // shortcut; the object built is a TLHeader too.
        GTLFHeader header = new TLHeader();

        gtlfhelper.setGTLFheader(header, tlHeaders);

        if ("".equals(header.getTestType())) {
            header.setTestType("AUTOMATED");
        }

        if ("".equals(header.getHarnessType())) {
            header.setHarnessType("TestLogic");
        }

        return header;
    }

    private final TLHeader createTLHeader() {
        // The base header is returned as the same object, so populateHeader writes its exec date
        // into it.
        if (baseFileHeader != null) {
            return baseFileHeader;
        }
        TLHeader header = new TLHeader();

        tlHelper.setTLheader(header, tlHeaders);

        // Only an empty string is replaced by the default; a null test or harness type is left as
        // it is.
        if ("".equals(header.getTestType())) {
            header.setTestType("AUTOMATED");
        }

        if ("".equals(header.getHarnessType())) {
            header.setHarnessType("TestLogic");
        }

        return header;
    }

    /**
     * transform sourcefile to tl
     * 
     * @param sourceFile
     *            input file
     * @throws Exception
     */
    protected abstract void transform(File sourceFile) throws Exception;

    /**
     * returns tl result generated from the test id
     * 
     * @param testCase
     *            test id
     * @param endtime
     *            end time of result
     * @return result
     */
    private synchronized TLTestResult getRegisteredTLResult(String testCase,
            long endtime) {
        // The pending entry stays in tests, so each later call for the same id builds a fresh
        // result from the same start time.
        TestResult res = (TestResult) tests.get(testCase);

        if (res == null) {
            LibUtils.log("[Warning]" + testCase
                    + " is not registered, being ignored.", loggerStream, true);
            return null;
        }

        TLTestResult tr = createEmptyTLResult(res);
        // Milliseconds from start to end, clamped at zero: a start of 1000 and an end of 1750 give
        // "750", an end of 900 gives "0".
        long duration = endtime - res.startTime.getTime();
        if (duration < 0) {
            duration = 0;
        }
        tr.setDuration("" + duration);
        // A new SimpleDateFormat is built on each call and formats in the JVM default zone, not in
        // defaultTimezone.
        tr.setExecTime((new SimpleDateFormat(TL_RESULT_TIME_FORMAT)).format(new Date(endtime)));

        return tr;
    }

    private boolean shouldBeExcluded(GTLFTestResult gtlfResult) {
        // Returns true at the first ExtractedResult that TLUtils.areDuplicates reports as
        // matching; entries of any other type are skipped.
        if (resultsToExclude == null || resultsToExclude.size() == 0) {
            return false;
        }

        if (resultsToExclude != null) {
            Iterator i = resultsToExclude.iterator();
            while (i.hasNext()) {
                Object o = i.next();
                if(o instanceof ExtractedResult) {
                    ExtractedResult extractedResult = (ExtractedResult) o;
                    GTLFTestResult exclude = extractedResult.getResult();
                    if (TLUtils.areDuplicates(gtlfResult, exclude, true)) {
                        LibUtils.log("Excluding result: " + extractedResult.getName());
                        LibUtils.log("Reason: exists in excludes file " + extractedResult.getSource());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected synchronized String getLogicalName(String testName,
            String shortname, String fullName) {
        // if testName is not null, here is the rule
        // testName.shortName
        // if testName is null, here is the rule
        // shortName
        String logicalName = null;
        // Suite and testFoo give Suite.testFoo; a null testName gives testFoo alone.
        if (testName != null) {
            logicalName = testName + ".";
            logicalName += shortname;
        } else {
            logicalName = shortname;
        }
        return logicalName;
    }

    protected synchronized String getTestCaseName(String testcase,
            Object metaData) {
        // Default uses the test id itself as the test case name.
        return testcase;
    }

    private synchronized TLTestResult createEmptyTLResult(TestResult res) {
        // Outcome is always "TRUE" here whatever the later status; the caller adds status,
        // duration and exec time.
        TLTestResult tr = new TLTestResult();

        tr.setTestUnitName(res.getTestUnit());
        tr.setTestCaseName(res.getTestCaseName());

        String logicalName = null;
        String testName = res.getTestName();

        logicalName = getLogicalName(testName, res.getShortName(),
                res.getTestID());

        tr.setLogicalName(logicalName);
        tr.setSourcePath(res.getLocation());
        tr.setOutcomeResult("TRUE");
        tr.setType(res.getType());
        if (res.getTypeDetails() != null) {
            tr.setTypeDetails(res.getTypeDetails());
        }

        tr.setTestParameters(res.getTestParameters());

        return tr;
    }

    /**
     * Adds Params to the list
     * 
     * @param params
     */
    public void addParams(Collection params) {
        // Each parameter is validated before being added, so if one fails, those before it stay in
        // the list and it and the rest do not.
        Iterator it = params.iterator();
        while (it.hasNext()) {
            Parameter p = (Parameter) it.next();
            p.validate();
            this.params.add(p);
        }
    }

    /**
     * Adds a Param to the list
     * 
     * @param param
     */
    public void addParam(Parameter param) {
        // Validation comes first, so a parameter that fails it is never stored.
        param.validate();
        params.add(param);
    }

    /**
     * Per-test data captured at start and read back when the test ends; startTime must be set,
     * since getRegisteredTLResult reads it to compute the duration.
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
        Map resultProperties;
        Map testParameters;

        TestResult(String test) {
            testID = test;
        }

        public void setTestCaseName(String testCaseName) {
            this.testCaseName = testCaseName;
        }

        public String getTestCaseName() {
            return this.testCaseName;
        }

        public Map getTestParameters() {
            return testParameters;
        }

        public void setTestParameters(Map params) {
            testParameters = params;
        }

        public void setResultProperties(Map props) {
            this.resultProperties = props;
        }

        public Map getResultProperties() {
            return this.resultProperties;
        }

        TestResult(String test, String shortname) {
            this(test);
            shortName = shortname;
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

        public void setEndTime(Date date) {
            this.endTime = date;
        }

        public String getTestID() {
            return testID;
        }

        public void setTestID(String testID) {
            this.testID = testID;
        }

        public String getTestUnit() {
            return testUnit;
        }

        public void setTestUnit(String testUnit) {
            this.testUnit = testUnit;
        }

        public String getTestName() {
            return testName;
        }

        public void setTestName(String testName) {
            this.testName = testName;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        // the given short name, otherwise the part of the test id after the last dot
        public String getShortName() {
            if (shortName != null) {
                return shortName;
            }

            // For pkg.FooTest.testBar this yields testBar; an id with no dot is returned whole.
            int i = testID.lastIndexOf('.');

            if (i >= 0) {
                return testID.substring(i + 1);
            }
            return testID;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTypeDetails() {
            return this.typeDetails;
        }

        public void setTypeDetails(String typeDetails) {
            this.typeDetails = typeDetails;
        }
    }
}
