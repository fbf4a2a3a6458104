package org.cybetro.toolkit.tl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.cybetro.toolkit.gtlf.GTLFTestResult;
import org.cybetro.toolkit.gtlf.util.xml.XMLUtil;

/**
 * This class encapsulates the detail of writing a gtlf log file.
 */
public class TLDocumentWriter implements TLConstants {
    /**
     * Created lazily by init() or supplied through setPrintWriter. Expected call order is
     * logHeader, logResult for each result, logFooter, then close.
     */
    private PrintWriter pw = null;
    protected File outputFile = null;
    private TLHeader header = null;
    /**
     * Stack traces are filtered unless setFilterEnable(false) is called.
     */
    private boolean filterEnable = true;
        
    /**
     * Platform specific line separator
     * It is used to generate platform specific resources.
     */
    protected static String sep = System.getProperty("line.separator");

    /**
     *  Maximum length of the logged output.
     */
    private static final int MAXOUTPUT = 3900;
    
    /**
     * Caps the short-path length, and halved to 1950, each of the head and tail kept from longer
     * text.
     */
    private int gtlf_output_limit = MAXOUTPUT;
    
    /**
     * Prefix stripped from environment property names.
     */
    public static final String COCONUT_PARAM_PREFIX = "coconut.";
    
    /**
     * Sentence to be added to to denote trimming.
     */
    private static final String TRIM_WARNING = "...More\n [Exceed limit, others are trimmed off.]";
    
    /**
     * The file is not opened here; init() opens it on the first log call.
     */
    public TLDocumentWriter(File outputFile) {
        this.outputFile = outputFile;
    }
    
    /**
     * Enable filtering of stack trace
     * @param in flag value
     */
     public void setFilterEnable(boolean in){
        filterEnable = in;
    }
    
    public void close(){
        // A writer that was never created or supplied is left alone; nothing is opened just to be
        // closed.
        if(pw != null)
            pw.close();
    }
    
    /**
     * Set the GTLFHeader object
     *
     * @param in {@link TLHeader} object
     */
    public void setHeader(TLHeader in){
        this.header = in;
    }
    
    /**
     * Set the PrintWriter object
     * @param in {@link PrintWriter} object
     */
    public void setPrintWriter(PrintWriter in){
        // A writer set before the first log call replaces the file entirely, because init() keeps
        // any existing writer.
        pw = in;
    }
    
    /**
     * Log only the header info of this document
     */
    public void logHeader() {
        // Header values are XML-escaped; an unset one is written as the text null.
        init();
        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version=\"1.0\"?>").append(sep).append(sep);
        buf.append("<").append("test-log").append(" ").append(sep);
        buf.append("  ").append("testtype").append("=")
        .append("\"").append(XMLUtil.escape(header.getTestType())).append("\"").append(sep);
        buf.append("  ").append("release").append("=")
        .append("\"").append(XMLUtil.escape(header.getRelease())).append("\"").append(sep);
        buf.append("  ").append("load").append("=")
        .append("\"").append(XMLUtil.escape(header.getLoad())).append("\"").append(sep);
        buf.append("  ").append("branch").append("=")
        .append("\"").append(XMLUtil.escape(header.getBranch())).append("\"").append(sep);
        // TLHeader reads the same key back into setPhase.
        buf.append("  ").append("phase").append("=")
        .append("\"").append(XMLUtil.escape(header.getPhase())).append("\"").append(sep);
        buf.append("  ").append("changenumber").append("=")
        .append("\"").append(XMLUtil.escape(header.getChangeNumber())).append("\"").append(sep);
        buf.append("  ").append("analyzer").append("=")
        .append("\"").append(XMLUtil.escape(header.getAnalyzer())).append("\"").append(sep);
        buf.append("  ").append("hostname").append("=")
        .append("\"").append(XMLUtil.escape(header.getHostname())).append("\"").append(sep);
        buf.append("  ").append("toptestfile").append("=")
        .append("\"").append(XMLUtil.escape(header.getTopTestFile())).append("\"").append(sep);
        buf.append("  ").append("runmodifier").append("=")
        .append("\"").append(XMLUtil.escape(header.getRunModifier())).append("\"").append(sep);
        buf.append("  ").append("runid").append("=")
        .append("\"").append(XMLUtil.escape(header.getRunId())).append("\"").append(sep);
        buf.append(">").append(sep);
        buf.append(sep);
        
        Map globalEnv =  header.getGlobalEnvironment();
        // A missing or empty global environment produces no environment element at all.
        if( (globalEnv!= null) && (!globalEnv.isEmpty()) ){
            buf.append("  <").append("environment").append(" ")
                .append("primary").append("=\"TRUE\"").append(">").append(sep);
            for (Iterator i = globalEnv.keySet().iterator(); i.hasNext();) {
                String key = (String) i.next();
                String trimkey = key.trim();
                // Keys are trimmed before the prefix is removed, so " coconut.os " is written as
                // "os". Keys without the prefix keep their trimmed name.
                if(trimkey.startsWith(COCONUT_PARAM_PREFIX)){
                    trimkey = trimkey.substring(COCONUT_PARAM_PREFIX.length());
                }
                // Each value must be a non-null String, since it is cast and trimmed. Elements
                // follow the map's own iteration order, not a sorted one.
                buf.append("    <").append("env-attribute").append(" ")
                    .append("name").append("=\"").append(XMLUtil.escape(trimkey)).append("\" ")
                    .append("value").append("=\"")
                    .append(XMLUtil.escape(((String)globalEnv.get(key)).trim())).append("\"/>").append(sep);
            }

            buf.append("  </").append("environment").append(">").append(sep).append(sep);
        }
                
        buf.append("  <").append("header-info").append(" ").append(sep);
        buf.append("    ").append("execaccount").append("=")
        .append("\"").append(XMLUtil.escape(header.getExecAccount())).append("\"").append(sep);
        buf.append("    ").append("execdate").append("=")
        .append("\"").append(XMLUtil.escape(header.getExecDate())).append("\"").append(sep);
        buf.append("    ").append("checksum").append("=")
        .append("\"").append(XMLUtil.escape(header.getChecksum())).append("\"").append(sep);
        buf.append("    ").append("resultcount").append("=")
        .append("\"").append(XMLUtil.escape(header.getResultCount())).append("\"").append(sep);
        buf.append("    ").append("harnesstype").append("=")
        .append("\"").append(XMLUtil.escape(header.getHarnessType())).append("\"").append(sep);
        buf.append("    ").append("importinfo").append("=")
        .append("\"").append(XMLUtil.escape(header.getImportInfo())).append("\"").append(sep);
        buf.append("    ").append("testruntype").append("=")
        .append("\"").append(XMLUtil.escape(header.getTestRunType())).append("\"").append(sep);
        buf.append("    ").append("referencedPrimaryRunId").append("=")
        .append("\"").append(XMLUtil.escape(header.getReferencedPrimaryRunId())).append("\"").append(sep);
        buf.append("  />").append(sep);
        buf.append(sep);
        // Flushed at once so the header reaches the output before any result.
        pw.println(buf.toString());
        pw.flush();
        
    }
    
    /**
     * Initialize the contents of this class
     */
    private synchronized void init() {
        // Returns early once a writer exists, whether it was created here or supplied through
        // setPrintWriter, so the file is opened at most once.
        if(pw != null){
            return;
        }
        
        OutputStream out;
        try {
            out = new FileOutputStream(outputFile);
        } catch (FileNotFoundException e) {
            // When the file cannot be opened, the document goes to standard output and the caller
            // sees no error.
            out = System.out;
        }
        pw = new PrintWriter(out);
    }
    
    /**
     * Log the TLTestResult object. (TLTestResult is a sub class of GTLFTestResult)
     *
     * @param result {@link TLTestResult} object
     */
    public void logResult(TLTestResult result) {
        init();
        StringBuffer buf = new StringBuffer();
        buf.append("  <")
        .append("test-result").append(sep)
        .append("    ").append("exectime").append("=")
        .append("\"").append(result.getExecTime()).append("\"").append(sep)
        .append("    ").append("result").append("=")
        .append("\"").append(result.getStatus()).append("\"").append(sep);
        String resultinfo = result.getResultInfo();
        if( resultinfo != null){
            buf.append("    ").append("resultinfo").append("=")
            .append("\"").append(XMLUtil.escape(resultinfo)).append("\"").append(sep);
        }
        
        String isdone = result.getOutcomeResult();
        // A missing or blank outcome is written as "TRUE".
        if(isdone == null || isdone.trim().length() == 0){      
            isdone = "TRUE";
        }
        
        buf.append("    ").append("isdone").append("=")
        .append("\"").append(isdone).append("\"").append(sep);
        
        String logicalname = result.getLogicalName();
        if(logicalname != null ){
            buf.append("    ").append("logicalname").append("=")
            .append("\"").append(XMLUtil.escape(logicalname)).append("\"").append(sep);
        }
        
        String duration = result.getDuration();
        if(duration != null){
            buf.append("    ").append("duration").append("=")
            .append("\"").append(duration).append("\"").append(sep);
        }
        
        String reviewstate = result.getReviewState();
        // A missing or blank review state becomes "EXECUTED", so the reviewstate attribute is
        // always written.
        if(reviewstate == null || reviewstate.trim().length() == 0){        
            reviewstate = "EXECUTED";      
        }
        if(reviewstate != null && reviewstate.length()>0){      
            buf.append("    ").append("reviewstate").append("=")
            .append("\"").append(reviewstate).append("\"").append(sep);
        }
        
        String bugId = result.getBugId();
        // The bug id is written under the attribute name crlist, and only when non-empty.
        if(bugId != null && bugId.length()>0){
            buf.append("    ").append("crlist").append("=")
            .append("\"").append(bugId).append("\"").append(sep);
        }
        buf.append("  ").append(">").append(sep);
        buf.append("    ").append("<").append("test-case").append(sep);
        String testCaseName = result.getTestCaseName();
        String type = result.getType();
        
        // A missing or blank type is written as "TEST".
        if(type == null || type.trim().length() == 0){
            type = "TEST";
        }
        
        buf.append("      ").append("testcasename").append("=")
        .append("\"").append(XMLUtil.escape(testCaseName)).append("\"").append(sep)
        .append("      ").append("testunit").append("=")
        .append("\"").append(XMLUtil.escape(result.getTestUnitName())).append("\"").append(sep)
        .append("      ").append("testpath").append("=")
        .append("\"").append(XMLUtil.escape(result.getSourcePath())).append("\"").append(sep)
        .append("      ").append("type").append("=")
        .append("\"").append(XMLUtil.escape(type)).append("\"").append(sep);
        
        String typeDetails = result.getTypeDetails();
        if(typeDetails != null && typeDetails.trim().length() > 0){ 
            buf.append("      ").append("type-details").append("=")
            .append("\"").append(XMLUtil.escape(typeDetails)).append("\"").append(sep);
        }
        buf.append("    ").append("/>").append(sep);
        
        Map props = result.getResultProperties();
        if(props!= null && (!props.isEmpty()) ){
            buf.append("    ").append("<").append("properties").append(">").append(sep);
            // Sorting by key keeps property order stable across runs. TreeMap needs the keys to be
            // non-null and mutually comparable.
            TreeMap sortedProps = new TreeMap(props);
            for(Iterator it = sortedProps.keySet().iterator(); it.hasNext(); ){
                Object key = it.next();
                Object value = sortedProps.get(key);
                if(value == null){
                    continue;
                }
                // comma separated values become separate value elements
                String[] values = value.toString().split(",");
                buf.append("      ").append("<").append("property")
                .append(" ").append("name").append("=")
                .append("\"").append(XMLUtil.escape(key.toString().trim())).append("\">").append(sep);
                
                for(int i=0; i <values.length; i++){
                    buf.append("        ").append("<").append("value").append(">");
                    buf.append(XMLUtil.escape(values[i].trim()));
                    buf.append("</").append("value").append(">").append(sep);
                }
                buf.append("      </").append("property").append(">").append(sep);
            }
            buf.append("    </").append("properties").append(">").append(sep).append(sep);
        }
        
        Map testEnv = result.getTestEnvironment();
        if( testEnv!= null && (!testEnv.isEmpty()) ){
            buf.append("    ").append("<").append("environment").append(">").append(sep);
            
            // Same prefix stripping and escaping as the global environment, also in the map's own
            // order.
            for (Iterator i = testEnv.keySet().iterator(); i.hasNext();) {
                String key = (String) i.next();
                String trimkey = key.trim();
                if(trimkey.startsWith(COCONUT_PARAM_PREFIX)){
                    trimkey = trimkey.substring(COCONUT_PARAM_PREFIX.length());
                }
                
                buf.append("      ").append("<").append("env-attribute").append(" ")
                .append("name").append("=\"").append(XMLUtil.escape(trimkey)).append("\" ")
                .append("value").append("=\"")
                .append(XMLUtil.escape(((String)testEnv.get(key)).trim())).append("\"/>").append(sep);
            }
            
            buf.append("    ").append("</").append("environment").append(">").append(sep).append(sep);
        }
        
        Map params = result.getTestParameters();
        if(params!= null && params.size()> 0){
            TreeMap sortedParams = new TreeMap(params);
            StringBuffer buf2 = new StringBuffer();
            for(Iterator itr = sortedParams.keySet().iterator(); itr.hasNext(); ){
                Object key = itr.next();
                Object value = sortedParams.get(key);
                if(value == null){
                    continue;
                }
                // Parameters are written one key=value per line in key order, and the joined block
                // is escaped once. If every value is null, an empty test-parameters element is
                // still written.
                buf2.append(key.toString()).append("=").append(value.toString()).append(sep);
            }
            buf.append("    ").append("<").append("test-parameters").append(">").append(sep);
            buf.append(XMLUtil.escape(buf2.toString()));
            buf.append("    ").append("</").append("test-parameters").append(">").append(sep);
        }
        
        logExecutionOutput(buf, result);
        
        //reviewer-comments
        String comments = result.getComments();
        if( comments != null && comments.length()>0 ){
            buf.append("    ").append("<").append("reviewer-comments").append(">").append(sep)
            .append(XMLUtil.escape(comments))
            .append("</").append("reviewer-comments").append(">").append(sep);
        }
        
        String replicationInfo = result.getReplicationInfo();
        String cmdline = result.getCmdLine();
        String winCmdline = result.getWinCmdLine();
        // The replication block depends on the Unix command line alone; replication info and the
        // Windows line are written only inside it.
        if(cmdline != null){
            buf.append("    ").append("<").append("test-replication").append(">").append(sep);
            if(replicationInfo != null){
                buf.append("      ").append("<").append("info").append(">")
                .append(XMLUtil.escape(replicationInfo))
                .append("</").append("info").append(">").append(sep);
            }
            buf.append("      ").append("<").append("command-line").append(">").append(sep)
            .append("        ").append("<").append("unix").append(">")
            .append(XMLUtil.escape(cmdline))
            .append("</").append("unix").append(">").append(sep);
            if(winCmdline != null){
                buf.append("        ").append("<").append("win").append(">")
                .append(XMLUtil.escape(winCmdline))
                .append("</").append("win").append(">").append(sep);
            }
            
            buf.append("      ").append("</").append("command-line").append(">").append(sep);
            buf.append("    ").append("</").append("test-replication").append(">").append(sep);
        }
        
        buf.append("  ").append("</").append("test-result").append(">").append(sep);
        // Each result is flushed as soon as it is built, so results already logged stay in the
        // output if a later step fails.
        pw.println(buf);
        pw.flush();
    }
    
    /**
     * Write the GTLF footer to close the GTLF file
     */
    public void logFooter() {
        init();
        // Closes the test-log element opened by logHeader; call it only after the last result.
        pw.println("</" + "test-log" + ">");
        pw.flush();
    }
    
    /**
     * Log execution details such as error, trace and output
     *
     * @param buf A {@link StringBuffer} object to log the details
     * @param result {@link GTLFTestResult} object
     */
    private void logExecutionOutput(StringBuffer buf, GTLFTestResult result) {
        String errorName = result.getErrorName();
        Throwable thr = result.getThrowable();
        
        String outputMessage = result.getOutputMessage();
        String stackTrace = result.getStackTrace();
        
        // if everything is null, do not print the element
        if( (errorName == null) & (thr == null) & (outputMessage==null) & (stackTrace == null) ){
            return;
        }
        
        buf.append("    ").append("<").append("execution-output");
         
        // prefer to write out the explicit error name provided,
        // otherwise fall back to the throwable's class name
        if(errorName == null ){
            // Without an explicit error name, the throwable's fully qualified class name is used,
            // e.g. "java.lang.IllegalStateException".
            if(thr != null ){
                errorName = thr.getClass().getName();
            }
        }
        if(errorName != null){
            buf.append(" ").append("errorname").append("=")
                .append("\"").append(XMLUtil.escape(errorName)).append("\"");
        }
        buf.append(">").append(sep);
        
        logOutputDetails(buf, result);
        
        buf.append("    ").append("</").append("execution-output").append(">").append(sep);
        
    }
    
    /**
     * Write output details to the buffer
     * if throwable is passed, it will be logged (the stack trace)
     * 
     * <ol>
     * <li>The output message is written first, if provided.
     * <li>An explicit stack trace is preferred over the throwable's printStackTrace().
     * <li>The remaining output limit applies to the trace.
     * </ol>
     * 
     * @param buf Buffer to which details will be logged
     * @param result {@link GTLFTestResult} object
     */
    private void logOutputDetails(StringBuffer buf, GTLFTestResult result) {
        String outputMessage = result.getOutputMessage();
        String stackTrace = result.getStackTrace();
        Throwable thr = result.getThrowable();
        int limit = gtlf_output_limit;
        
        // The error name is not checked here, so a result with only an error name gets an
        // execution-output element with no output-details inside.
        if( (outputMessage==null) & (stackTrace==null) & (thr == null)){
            return;
        }
        
        buf.append("      ").append("<").append("output-details").append(">").append(sep);
        buf.append("        ").append("<![CDATA[").append(sep);
        // Nothing inside the CDATA section is XML-escaped, so each character is copied as one
        // character and the length counts stay exact.
        final boolean DEFAULT_ESCAPE = false;
        
        if(outputMessage != null){
            String msg = XMLUtil.escapeCDATATag(reduceStringIfNeeded(outputMessage, limit, DEFAULT_ESCAPE));
            // What the message leaves is the trace's budget. A 100-char message leaves 3800 for the
            // trace. A 4000-char message comes back as head, marker and tail, over 3900 chars with
            // a one-char separator, so no trace is written.
            limit -= msg.length();
            buf.append(msg).append(sep);
        } 
        
        // An explicit stack trace wins; the throwable is printed only when no trace string was
        // given.
        if(stackTrace != null && limit >0 ){
            // filter the stack
            buf.append(XMLUtil.escapeCDATATag(reduceStringIfNeeded(getFilteredTrace(stackTrace), limit, DEFAULT_ESCAPE)));
        } else if (thr != null && limit >0 ){
            // filter the stack
            buf.append(XMLUtil.escapeCDATATag(reduceStringIfNeeded(getFilteredTrace(thr), limit, DEFAULT_ESCAPE)));
        }
        
        buf.append("        ").append("]]>").append(sep);
        buf.append("      ").append("</").append("output-details").append(">").append(sep);
    }
    
    /**
     * Return filtered stack trace
     * @param t Throwable
     * @return filtered stack trace
     */
    public String getFilteredTrace(Throwable t) {
        StringWriter stringWriter= new StringWriter();
        PrintWriter writer= new PrintWriter(stringWriter);
        // The throwable is printed into a string first, so the same line filter applies to it as
        // to a supplied trace.
        t.printStackTrace(writer);
        StringBuffer buffer= stringWriter.getBuffer();
        String trace= buffer.toString();
        return getFilteredTrace(trace);
    }
    
    /**
     * Filter the string from Excluded Framework List
     *
     * @param stack String to be filtered
     * @return Filtered Stack Trace
     * @see #filterLine
     */
    public String getFilteredTrace(String stack) {
        // With filtering disabled, the trace is returned untouched and untrimmed.
        if (showStackRaw())
            return stack;
        
        StringWriter sw = new StringWriter();
        // This local writer shadows the pw field, so filtered lines go into the string buffer and
        // never into the log document.
        PrintWriter pw = new PrintWriter(sw);

        StringReader sr = new StringReader(stack);
        BufferedReader br = new BufferedReader(sr);

        String line;
        try {
            while ((line = br.readLine()) != null) {
                if (!filterLine(line))
                    pw.println(line);
            }
        } catch(Exception e) {
            // If reading fails, the unfiltered input is returned rather than a partial result.
            return stack;
        }
        // Only this filtered path trims leading and trailing whitespace.
        return sw.toString().trim();
    }
    
    /**
     * Get the flag to check whether stack has to be shown Raw
     *
     * @return true if filter is disabled
     */
    private boolean showStackRaw() {
        return (!filterEnable);
    }
    
    /**
     * Check for exclusion of the line from filtered line
     *
     * @param line Line to be checked
     * @return true if Exclusion Framewrok found
     */
    static boolean filterLine(String line) {
        // Patterns are plain substrings, not regular expressions, so the dots match literally.
        String patterns[]= {
            "org.cybetro",
            "junit.extension.CompositeTestResult",
            "junit.extension.FilterTestResult",
            "junit.framework.TestCase",
            "junit.framework.TestResult",
            "junit.framework.TestSuite",
            "junit.framework.Assert.",      // catches junit.framework.Assert and junit.framework.AssertionFailedError
            "junit.swingui.TestRunner",
            "junit.awtui.TestRunner",
            "junit.textui.TestRunner",
            "java.lang.reflect.Method.invoke(",
            "sun.reflect.NativeMethodAccessorImpl.invoke",
            "sun.reflect.DelegatingMethodAccessorImpl.invoke",
            "org.apache.tools.ant",
            "java.lang.Thread",
            "java.net",
            "sun.net",
            "org.junit.",
            "junit.framework.JUnit4TestAdapter",
            "sun.reflect",
            "org.apache.cactus",
            "java.lang.AssertionError",
        };
        for (int i= 0; i < patterns.length; i++) {
            // A match counts only past the first character, so frames such as "\tat
            // junit.framework.TestCase.runTest(...)" are dropped, while a first line that begins
            // with a pattern, such as "java.lang.AssertionError: msg", is kept.
            if (line.indexOf(patterns[i]) > 0)
                return true;
        }
        return false;
    }
    
    /**
     * Reduce the string to the limited size if it exceeds the limit
     *
     * @param str String for which the limit will be checked
     * @param limit limit of the string
     * @param escape boolean to specify whether to escape the string
     * @return String factored to the limit
     */
    private String reduceStringIfNeeded(String str, int limit, boolean escape ) {
        char[] chars = str.toCharArray();
        String static_128k_msg =   " ..." + sep 
                                + sep
                                + "**** output too long (" 
                                +  " keeping only head and tail )"
                                +  "****" + sep + sep
                                +  "... ";
        
        // Capacity covers a full head and tail plus the marker, so the buffer does not need to
        // grow for the usual case.
        StringBuffer sb = new StringBuffer(limit + static_128k_msg.length());
        
        int total_length = 0;
        // Without escaping each character adds 1, so input under limit chars is returned whole. The
        // trim marker appears only when escaping lengthens characters enough to reach the limit.
        if (chars.length < limit) {
            for (int i = 0; i < chars.length; i++) {
                String escaped = escape? XMLUtil.escape(chars[i]): Character.toString(chars[i]);
                total_length += escaped.length();
                if (total_length >= limit) {
                    sb.append("...[Trim off the end.]");
                    break;
                }
                sb.append(escaped); 
            }
            return sb.toString();
        }
        
        // keep only head and tail of the output
        sb.append(reduceEscapedChars(chars, 0, limit / 2, escape));
        sb.append(static_128k_msg);
        sb.append(reduceEscapedChars(chars, chars.length - limit / 2, limit / 2, escape));
        return sb.toString();
    }
    
    /**
     * Evaluate the string for Characters above limit to be escaped
     *
     * @param chars array of characters
     * @param offset offset of the string
     * @param limit limit of the string
     * @param escape boolean to specify whether to escape the string
     * @return escaped String
     */
    private String reduceEscapedChars(char[] chars, int offset, int limit, boolean escape ) {
        StringBuffer sb = new StringBuffer(limit);
        
        int total_length = 0;
        // Copies from offset until the running escaped length would pass limit, so at most limit
        // characters are kept. A shorter remainder is copied to the end of the array.
        for (int i = offset; i < chars.length; i++) {
            String escaped = escape ? XMLUtil.escape(chars[i]): Character.toString(chars[i]);
            total_length += escaped.length();
            if (total_length > limit) 
                break;
            sb.append(escaped); 
        }
        
        return sb.toString();
    }

}
