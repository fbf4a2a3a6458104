/*
 * Writes a test log as XML text to a given file or stream, or to System.out when neither is
 * usable. Callers set a GTLFHeader, then call logHeader once, logResult per test, logFooter to
 * close the root element, and finally close. Each log method first calls init, which opens the
 * stream lazily, then builds its markup in a StringBuffer, prints it through the shared
 * PrintWriter and flushes. logResult passes messages and stack traces through logExecutionOutput
 * and logOutputDetails, which escape them, clip them to a character budget and drop framework
 * frames from traces.
 */
package org.cybetro.toolkit.gtlf;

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

import org.cybetro.toolkit.gtlf.util.xml.XMLUtil;

public class GTLFDocumentWriter implements GTLFConstants {
    
    /**
     * Shared by every log method; created by init on first use or supplied through setPrintWriter,
     * and once it is non-null init leaves it and the stream choice alone.
     */
    private PrintWriter pw = null;
    private GTLFHeader header = null;
    
    /**
     * When false, getFilteredTrace returns stack traces unchanged instead of dropping framework
     * frames.
     */
    private boolean filterEnable = true;

    public static final String COCONUT_PARAM_PREFIX = "coconut.";
	
    public static final String DEFAULT_DTD_REF = 
    	"<!DOCTYPE test-log PUBLIC \"-//BEA Systems, Inc.//DTD GTLF 1.0//EN\" " 
    	+ "\"http://gtlf-server.example/docs/downloads/gtlf-config-2-0.dtd\">";

    /**
     * Platform line separator, appended after every attribute and element so the output uses the
     * host's line endings.
     */
    protected static String sep = System.getProperty("line.separator");
    
    /**
     * Each constructor sets one of these two; init opens outputFile only when no stream was given.
     */
    protected File outputFile = null;
    protected OutputStream os = null; 
    
    private static final int MAXOUTPUT = 3900;
    /**
     * Character budget for one output-details block, shared by the output message and the stack
     * trace in logOutputDetails.
     */
    private int gtlf_output_limit = MAXOUTPUT;


	private static final String TRIM_WARNING = "...More\n" +
            " [Exceed limit, others are trimmed off.]";

    /**
     * The file is not opened here; init opens it on the first log call.
     */
    public GTLFDocumentWriter(File outputFile) {
        this.outputFile = outputFile;
    }
    
    /**
     * Output goes to the given stream; close will close it unless it is System.out or System.err.
     */
    public GTLFDocumentWriter(OutputStream in){
        this.os=in;
    }
    public void setFilterEnable(boolean in){
        this.filterEnable = in;
    }
    
    /**
     * Synchronized so concurrent first calls create only one writer. If the file cannot be opened,
     * output silently falls back to System.out. The PrintWriter does not flush on its own, which
     * is why each log method flushes after printing.
     */
    private synchronized void init(){
	if (pw!=null){
	    return;
	}
	if (os==null){
	    if (outputFile==null){
		os = System.out;
	    } else {
		try {
		    os = new FileOutputStream(outputFile);
		}catch(FileNotFoundException exec){
		    os = System.out;
		}
	    }
	}
	pw = new PrintWriter(os);
    }
    
    /**
     * Leaves the process's standard streams open; if init never ran, pw is null and nothing is
     * closed. Call it only after logFooter, since init does not replace a closed but non-null
     * writer.
     */
    public void close() {
	if (os != System.out && os != System.err){
	    if (pw!=null){
		pw.close();
	    }
	}
    }
    
    public void setHeader(GTLFHeader in_header){
        header = in_header;
    }
    
    /**
     * Replaces the shared writer; because init returns early once pw is set, later output bypasses
     * the file or stream given to the constructor.
     */
    public void setPrintWriter(PrintWriter in_pw){
        pw = in_pw;
    }

    /**
     * Requires setHeader first; a null header makes the getters throw NullPointerException. Header
     * values are XML-escaped, and an unset field appears as the text null.
     */
    public void logHeader() {

        init();
        StringBuffer buf = new StringBuffer();
        // When this system property is set, its value becomes the base of the DTD address;
        // otherwise the fixed DEFAULT_DTD_REF is used.
        String sapphire_server_url = System.getProperty("sapphire.server.URL");
        String dtd_ref;

        if (sapphire_server_url == null) {
            dtd_ref = DEFAULT_DTD_REF;
        } else {
            dtd_ref = "<!DOCTYPE test-log PUBLIC \"-//BEA Systems, Inc.//DTD GTLF 1.0//EN\" " +
                      "\"" + sapphire_server_url +
                      "/docs/downloads/gtlf-config-2-0.dtd\">";
        }

        // The root start tag is closed with > below, but the element stays open until logFooter,
        // so results logged in between become its children.
        buf.append("<?xml version=\"1.0\"?>")
                .append(sep)
                .append(dtd_ref)
                .append(sep)
                .append(sep)
                .append("<" + TEST_LOG_ELEMENT + " ").append(sep);

        buf.append("  ").append(PARAM_TESTTYPE).append("=\"").append(XMLUtil.escape(header.getTestType())).append("\"").append(sep);


        buf.append("  ").append(PARAM_RELEASE).append("=\"").append(XMLUtil.escape(header.getRelease())).append("\"").append(sep);
        buf.append("  ").append(PARAM_LOAD).append("=\"").append(XMLUtil.escape(header.getLoad())).append("\"").append(sep);
        buf.append("  ").append(PARAM_BRANCH).append("=\"").append(XMLUtil.escape(header.getBranch())).append("\"").append(sep);
        buf.append("  ").append(PARAM_PHASE).append("=\"").append(XMLUtil.escape(header.getPhase())).append("\"").append(sep);
        buf.append("  ").append(PARAM_CHANGE_NO).append("=\"").append(XMLUtil.escape(header.getChangeNumber())).append("\"").append(sep);
        buf.append("  ").append(PARAM_ANALYZER).append("=\"").append(XMLUtil.escape(header.getAnalyzer())).append("\"").append(sep);
        buf.append("  ").append(PARAM_HOSTNAME).append("=\"").append(XMLUtil.escape(header.getHostname())).append("\"").append(sep);
        buf.append("  ").append(PARAM_TOPTESTFILE).append("=\"").append(XMLUtil.escape(header.getTopTestFile())).append("\"").append(sep);
        buf.append("  ").append(PARAM_RUNMODIFIER).append("=\"").append(XMLUtil.escape(header.getRunModifier())).append("\"").append(sep);
        buf.append("  ").append(PARAM_RUNID).append("=\"").append(XMLUtil.escape(header.getRunId())).append("\"").append(sep);
        buf.append(">").append(sep).append(sep);

        // Entries follow the map's own iteration order. Keys are trimmed and lose
        // COCONUT_PARAM_PREFIX, so " coconut.os " becomes "os". Values are trimmed too, so a null
        // value throws NullPointerException, and a non-String key or value throws
        // ClassCastException.
        Map globalEnv = header.getGlobalEnvironment();
        if (globalEnv != null && globalEnv.isEmpty() == false)
        {
           buf.append("  <").append(ENVIRONMENT_ELEMENT).append(">").append(sep);
           Iterator i=globalEnv.keySet().iterator();
           while(i.hasNext()) {
               String key = (String)i.next();
               String trimkey = key.trim();
               if (trimkey.startsWith(COCONUT_PARAM_PREFIX)){
            	   trimkey=trimkey.substring(COCONUT_PARAM_PREFIX.length());
               }

               buf.append("    <").append(ENV_ATT_ELEMENT).append(" ")
                  .append(PARAM_NAME).append("=\"").append(XMLUtil.escape(trimkey)).append("\" ")
                  .append(PARAM_VALUE).append("=\"").append(XMLUtil.escape(((String)globalEnv.get(key)).trim())).append("\"/>")
                  .append(sep);
           }
           buf.append("  </").append(ENVIRONMENT_ELEMENT).append(">").append(sep).append(sep);
        }

        // header-info is self-closing, with every attribute written even when its value was never
        // set.
        buf.append("  <").append(HEADER_INFO_ELEMENT).append(" ").append(sep);
        buf.append("    ").append(PARAM_HEAD_EXECACCOUNT).append("=\"").append(XMLUtil.escape(header.getExecAccount())).append("\"").append(sep);
        buf.append("    ").append(PARAM_HEAD_EXECDATE).append("=\"").append(XMLUtil.escape(header.getExecDate())).append("\"").append(sep);
        buf.append("    ").append(PARAM_HEAD_CHKSUM).append("=\"").append(XMLUtil.escape(header.getChecksum())).append("\"").append(sep);
        buf.append("    ").append(PARAM_HEAD_RESULTCOUNT).append("=\"").append(XMLUtil.escape(header.getResultCount())).append("\"").append(sep);
        buf.append("    ").append(PARAM_HEAD_HARNESSTYPE).append("=\"").append(XMLUtil.escape(header.getHarnessType())).append("\"").append(sep);
        buf.append("    ").append(PARAM_HEAD_IMPORTINFO).append("=\"").append(XMLUtil.escape(header.getImportInfo())).append("\"").append(sep);
        buf.append("    ").append(PARAM_HEAD_TESTRUNTYPE).append("=\"").append(XMLUtil.escape(header.getTestRunType())).append("\"").append(sep);
        buf.append("    ").append(PARAM_HEAD_REFERENCEDPRIMARYRUNID).append("=\"").append(XMLUtil.escape(header.getReferencedPrimaryRunId())).append("\"").append(sep); 
        buf.append("  />").append(sep).append(sep);
        
        // println adds one more separator after the blank lines already in the buffer.
        pw.println(buf.toString());
        pw.flush();
    }
    
    /**
     * Escapes characters from offset onward until the escaped length would pass limit, so the
     * result is never longer than limit. With limit 1950, a string whose escapes expand stops
     * before reaching its end.
     */
    private String reduceEscapedChars(char chars[], int offset, int limit){
        StringBuffer sb = new StringBuffer(limit);
        int total_length = 0;
        // Escaped lengths are summed before appending: if 1948 characters are already kept and the
        // next escape is 5 long, the total 1953 passes 1950, so that character and everything
        // after it are dropped. An offset at or past the end gives an empty string.
        for (int i = offset; i<chars.length; i++){
            String escaped =  XMLUtil.escape(chars[i]);
            total_length+=escaped.length();
            if (total_length>limit){
                break;
            } else {
                sb.append(escaped);
            }
        }
        return sb.toString();
    }
    
    // Escapes the text; text at or over the output limit keeps only its head and tail
    private String reduceEscapedStringIfNeeded(String S, int limit){
        char chars[] = S.toCharArray();
        // This marker between head and tail is not counted against limit, so a long input yields
        // at most limit plus the marker's length.
        String message = " ..." + sep + sep + "**** output too long (" +" keeping only head and tail )" +"****" +sep+sep+"... ";
        StringBuffer sb = new StringBuffer(limit + message.length());
        int total_length = 0;
        // Input with fewer characters than limit is escaped whole unless the escaped total reaches
        // limit, in which case the trim marker replaces the rest; unlike reduceEscapedChars,
        // reaching limit exactly already stops. Example: with limit 3900 and 3000 characters that
        // each escape to 2, the total hits 3900 at the 1950th, so 1949 are kept (3898 characters)
        // and the marker follows.
        if (chars.length<limit){
            for (int i = 0; i<chars.length; i++){
                String escaped =  XMLUtil.escape(chars[i]);
                total_length+=escaped.length();
                if (total_length>=limit){
                    sb.append("...[Trim off the end.]");
                    break;
                } else {
                    sb.append(escaped);
                }
            }
            return sb.toString();
        }
        
        // Long input keeps both ends. For 10000 characters, the head is read from index 0 and the
        // tail from index 8050, each escaped to at most 1950 characters.
        sb.append(reduceEscapedChars(chars, 0, limit/2));
        sb.append(message);
        // Integer division splits the budget, so with limit 899 each end gets 449. The tail starts
        // limit/2 raw characters before the end, so expanding escapes can cut it off before the
        // input's last character.
        sb.append(reduceEscapedChars(chars, chars.length - limit/2, limit/2));
        return sb.toString();
    }

    /**
     * Needs a non-null result and appends one test-result element inside the open root. Children
     * come in this order: test-case, environment, test-parameters, execution-output,
     * reviewer-comments, test-replication; all but test-case appear only when their data is
     * present.
     */
    public void logResult(GTLFTestResult result) {
        
        init();
        StringBuffer buf = new StringBuffer();
        
        
        buf.append("  <")
                .append(TEST_RESULT_ELEMENT).append(sep)
                .append("    ").append(PARAM_RESULT_EXECTIME).append("=\"").append(result.getExecTime()).append("\"").append(sep)
                .append("    ").append(PARAM_RESULT_RESULT).append("=\"").append(result.getStatus()).append("\"").append(sep);

        String resultinfo = result.getResultInfo();
        if (resultinfo!=null){
        	buf.append("    ").append(PARAM_RESULT_RESULTINFO).append("=\"").append(XMLUtil.escape(resultinfo)).append("\"").append(sep);
        }
        buf.append("    ").append(PARAM_RESULT_ISDONE).append("=\"").append(result.getOutcomeResult()).append("\"").append(sep);	    
        String logicalname = result.getLogicalName();
        if (logicalname!=null){
        	buf.append("    ").append(PARAM_RESULT_LOGICAL_NAME).append("=\"").append(XMLUtil.escape(logicalname)).append("\"").append(sep);
        }

        String duration = result.getDuration();
        if (duration!=null){
        	buf.append("    ").append(PARAM_RESULT_DURATION).append("=\"").append(duration).append("\"").append(sep);
        }
        String reviewstate = result.getReviewState();
		// An empty review state or bug id is treated like null and omits its attribute; the bug id
		// fills the crlist attribute.
		if(reviewstate!=null && reviewstate.length()>0) {
			buf.append("    ").append(PARAM_RESULT_REVIEWSTATE).append("=\"").append(reviewstate).append("\"").append(sep);
		}
		String bugId = result.getBugId();
		if(bugId!=null && bugId.length()>0) {
			buf.append("    ").append(PARAM_RESULT_CRLIST).append("=\"").append(bugId).append("\"").append(sep);
		}
        buf.append("  >").append(sep);
        buf.append("    <").append(TEST_CASE_ELEMENT).append(sep);
        String testCaseName = result.getTestCaseName();
        buf.append("      ").append(PARAM_TEST_CASE_NAME).append("=\"").append(XMLUtil.escape(testCaseName)).append("\"").append(sep)
        .append("      ").append(PARAM_TEST_UNIT).append("=\"").append(XMLUtil.escape(result.getTestUnitName())).append("\"").append(sep)
        .append("      ").append(PARAM_TEST_PATH).append("=\"").append(XMLUtil.escape(result.getSourcePath())).append("\"").append(sep)
        .append("    />").append(sep);
        
        // Same key trimming and prefix stripping as the global environment in logHeader, with the
        // same exceptions on null or non-String entries.
        Map testEnv = result.getTestEnvironment();
        if (testEnv != null && testEnv.isEmpty() == false){
            buf.append("    <").append(ENVIRONMENT_ELEMENT).append(">").append(sep);
            Iterator i=testEnv.keySet().iterator();
            while(i.hasNext()) {
                String key = (String)i.next();
                String trimkey = key.trim();
                if (trimkey.startsWith(COCONUT_PARAM_PREFIX)){
                	trimkey=trimkey.substring(COCONUT_PARAM_PREFIX.length());
                }
                buf.append("      <").append(ENV_ATT_ELEMENT).append(" ")
                .append(PARAM_NAME).append("=\"").append(XMLUtil.escape(trimkey)).append("\" ")
                .append(PARAM_VALUE).append("=\"").append(XMLUtil.escape(((String)testEnv.get(key)).trim())).append("\"/>")
                .append(sep);
            }
            buf.append("    </").append(ENVIRONMENT_ELEMENT).append(">").append(sep).append(sep);
        }
        Map params = result.getTestParameters();
        // Parameters are copied into a TreeMap so they come out sorted by key, which needs
        // mutually comparable, non-null keys. Entries with null values are skipped, and the whole
        // key=value block is escaped once: {b=2, a=1, c=null} becomes the lines a=1 and b=2.
        if (params != null && params.size()>0) {
        	TreeMap sortedParams = new TreeMap(params);
        	StringBuffer buf2 = new StringBuffer();
        	Iterator itr = sortedParams.keySet().iterator();
        	while (itr.hasNext()) {
        		Object key = itr.next();
        		Object value = sortedParams.get(key);
        		if (value == null) continue;
        		buf2.append(key.toString())
        		.append("=")
        		.append(value.toString())
        		.append(sep);
        	}
        	buf.append("    <").append(TEST_PARAMETERS_ELEMENT).append(">").append(sep);
        	buf.append(XMLUtil.escape(buf2.toString()));
        	buf.append("    </").append(TEST_PARAMETERS_ELEMENT).append(">").append(sep);
        }
        
        // Appends execution-output only when the result carries an error name, throwable, message
        // or stack trace.
        this.logExecutionOutput(buf, result);

		String comments = result.getComments();
		if(comments!=null && comments.length()>0) {
			buf.append("    <").append(REVIEWER_COMMENTS_ELEMENT).append(">").append(sep)
			.append(XMLUtil.escape(comments))
			.append("</").append(REVIEWER_COMMENTS_ELEMENT).append(">").append(sep);
		}
        String replicationInfo = result.getReplicationInfo();
        String cmdline = result.getCmdLine();
        String winCmdline = result.getWinCmdLine();
        // Replication info and the Windows command line are written only inside test-replication,
        // so both are dropped when the Unix command line is null.
        if (cmdline != null)
        {
            buf.append("    <").append(TEST_REPLICATION_ELEMENT).append(">").append(sep);
            if (replicationInfo != null){
                buf.append("      <").append(INFO_ELEMENT).append(">").append( XMLUtil.escape(replicationInfo)).append("</").append(INFO_ELEMENT).append(">").append(sep);
            }
            buf.append("      <").append(COMMAND_LINE_ELEMENT).append(">").append(sep);
            buf.append("        <").append(UNIX_ELEMENT).append(">").append( XMLUtil.escape(cmdline)).append("</").append(UNIX_ELEMENT).append(">").append(sep);
            if (winCmdline != null) {
                buf.append("        <").append(WIN_ELEMENT).append(">").append(XMLUtil.escape(winCmdline)).append("</").append(WIN_ELEMENT).append(">").append(sep);
            }
            buf.append("      </").append(COMMAND_LINE_ELEMENT).append(">").append(sep);
            buf.append("    </").append(TEST_REPLICATION_ELEMENT).append(">").append(sep);
        }
        buf.append("  </").append(TEST_RESULT_ELEMENT).append(">").append(sep);
        pw.println(buf);
        pw.flush();
    }
    /**
     * The element is omitted when all four sources are null. With only an error name, it is
     * written with no output-details, because logOutputDetails does not look at the error name.
     */
    private void logExecutionOutput(StringBuffer buf, GTLFTestResult result){
        String errorName = result.getErrorName();
        Throwable thr = result.getThrowable();
        String outputMessage = result.getOutputMessage();
        String stackTrace = result.getStackTrace();
        
        if ( errorName == null & thr == null &
             outputMessage == null & stackTrace == null){
            return;
        }
        buf.append("    <").append(EXECUTION_OUTPUT_ELEMENT);
        
        // A throwable without an explicit error name labels the element with its fully qualified
        // class name, such as java.lang.IllegalStateException.
        if (errorName==null && thr!=null){
        	errorName = thr.getClass().getName();
        }
        
        if (errorName!=null){
            buf.append(" ").append(PARAM_OUTPUT_ERRORNAME).append("=\"").append(XMLUtil.escape(errorName)).append("\"");
        }
        buf.append(">").append(sep);
        
        logOutputDetails(buf, result);
        buf.append("    </").append(EXECUTION_OUTPUT_ELEMENT).append(">").append(sep);
    }

    /**
     * The output message is clipped first and its escaped length is taken from the budget; the
     * trace gets what is left. Example: a 500-character message with nothing to escape leaves 3400
     * for the trace. When the message comes back longer than the budget, as the head-and-tail form
     * can, limit goes negative and no trace is written.
     */
    private void logOutputDetails(StringBuffer buf, GTLFTestResult result){
        String outputMessage = result.getOutputMessage();
        String stackTrace = result.getStackTrace();
        Throwable thr = result.getThrowable();
        int limit = gtlf_output_limit;
        
        if (outputMessage == null & stackTrace==null & thr ==null){
            return;
        }
        buf.append("      <").append(OUTPUT_DETAILS_ELEMENT).append(">").append(sep);
        if (outputMessage!=null){
            String msg = reduceEscapedStringIfNeeded(outputMessage, limit);
            limit -= msg.length();
            buf.append(msg).append(sep);
        } 
        // A stack trace string takes precedence; the throwable is rendered only when no string
        // trace is present.
        if (stackTrace!=null && limit>0){
            buf.append(reduceEscapedStringIfNeeded(getFilteredTrace(stackTrace), limit));
        } else if (thr != null && limit>0){
            buf.append(reduceEscapedStringIfNeeded(getFilteredTrace(thr), limit));
        }
        buf.append(sep).append("      </").append(OUTPUT_DETAILS_ELEMENT).append(">").append(sep);
    }

    /**
     * Writes the root closing tag as a literal; it does not close the stream, so call close
     * afterwards when writing to a file.
     */
    public void logFooter() {

        init();
        pw.println("</test-log>");
        pw.flush();

    }

    /**
     * Static helper: null gives an empty string, anything else is trimmed.
     */
    public static String StringOrNullToEmptyString(String in) {
        if (in == null) {
            return "";
        } else {
            return in.trim();
        }
    }
    
    /**
     * Renders the full printStackTrace output, including any cause sections, then applies the same
     * line filter as the String overload.
     */
    public String getFilteredTrace(Throwable t){
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        t.printStackTrace(writer);
        StringBuffer buffer = stringWriter.getBuffer();
           String trace = buffer.toString();
           return getFilteredTrace(trace);
    }
    
    public String getFilteredTrace(String stack) {
        if (showStackRaw()) {
    	return stack;
        }
        // This local pw shadows the field, so filtered lines go into the StringWriter, not into
        // the log.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        StringReader sr = new StringReader(stack);
        BufferedReader br = new BufferedReader(sr);
        String line;
        try {
            while ((line = br.readLine()) != null) {
                 if (!GTLFDocumentWriter.filterLine(line)) {
                     pw.println(line);
                 }
            }
        } catch (Exception e) {
            // If reading fails, the unfiltered trace is returned rather than a partial one.
            return stack;
        }
        // Trimming removes the trailing separator added by the last println.
        return sw.toString().trim();
    }
    
    private boolean showStackRaw() {
        return !filterEnable;
    }
    /**
     * Returns true to drop a line when any pattern occurs after its first character; a match at
     * index 0 does not count. A frame line made of a tab and "at
     * junit.framework.TestCase.runTest(...)" is dropped, while a header line that begins with
     * "java.lang.AssertionError" is kept.
     */
    static boolean filterLine(String line) {
        
        String[] patterns = {"org.cybetro",
                             "junit.extension.CompositeTestResult",
                             "junit.extension.FilterTestResult",
                             "junit.framework.TestCase",
                             "junit.framework.TestResult",
                             "junit.framework.TestSuite",
                             "junit.framework.Assert.",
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
                             "java.lang.AssertionError" };
        for (int i = 0; i < patterns.length; i++) {
           if (line.indexOf(patterns[i]) > 0) {
               return true;        
           } 
        }
        return false;       
    }
}
