package org.cybetro.toolkit.gtlf;

import java.text.DateFormat;
import java.util.Map;

import org.cybetro.toolkit.gtlf.util.DateUtils;

/**
 * This class encapsulates a resultinfo section inside an in-line GTLF document.
 *
 */
public class GTLFTestResult {
	
	/** output message */
	private String outputMessage;

	/** details */
	private String details;

	/** status of the log * */
	private String status;

	/** duration */
	private String duration;
	
	/** review state */
	private String reviewState;
	
	/** comments */
	private String comments;

	/** bug id */
	private String bugId;

	
	/** "oucome result" status of the log file   * */
	private String outcomeResult;
		
	/** the logical name */
	private String logicalName;
	
	/** the execution time */
	private String execTime;
	
	/** the result info */
	private String resultInfo;
	
	/** the name of the test case*/
	private String testCaseName;
	
	/** the unit name that contains the test*/
	private String testUnitName;
	
	/** the gtlfsource path  */
	private String sourcePath;
	
	/** the name of the error */
	private String errorName;
	
    /** throwable associated to logged exception */
    private Throwable throwable;
    
    /** stackTrace associated to logged exception */
    private String stackTrace;
	
	/** the info about what was replicated */
	private String replicationInfo;
	
	/** the command line */
	private String cmdLine;

	/** the Windows command line */
	private String winCmdLine;
	
	/** the type of the result */
	private String type;
	
	/** details about the type */
	private String typeDetails;
	
	/** defines the time format for execution time */
	private DateFormat timeFormat = (DateFormat) DateUtils.getGtlfDateFormat().clone();
	
	/** contains the test environment parameters */
	private Map testEnvironment;
    
    /** contains the test parameters */
    private Map testParameters;
    
    /** contains the additional header info attributes */
    private Map headerInfoAttributes;
    
    /**
     * gets the time format
     * 
     * @return the time format info of the test result
     */
    public DateFormat getTimeFormat(){
        // Each instance holds its own clone of the shared GTLF format, so parsing through it never
        // touches the shared one; DateFormat keeps parse state and is not safe to share between
        // threads. Changes to the returned object affect only this result.
        return timeFormat;
    }
    
    /**
     * sets the time format to be used
     * 
     * @param timeFormat format to be used for time
     */
    public void setTimeFormat(DateFormat timeFormat){
        // When this is null, init skips the exec time and keeps the previous value.
        this.timeFormat = timeFormat;
    }

	/**
	 * gets the bugId
	 * 
	 * @return the bugId of the test result
	 */
	public String getBugId() {
		// Filled by init from "#crlist" and exposed as "crlist" in toMap.
		return bugId;
	}
	
	/**
	 * sets the bugId
	 * 
	 * @param bugId the bugId info
	 */
	public void setBugId(String bugId) {
		this.bugId = bugId;
	}
	
	/**
	 * gets the cmdLine
	 * 
	 * @return the cmdLine info of the test result
	 */
	public String getCmdLine() {
		return cmdLine;
	}
	
	/**
	 * sets the cmdLine
	 * 
	 * @param cmdLine the cmdLine info
	 */
	public void setCmdLine(String cmdLine) {
		this.cmdLine = cmdLine;
	}

	/**
	 * gets the comments
	 * 
	 * @return the comments info of the test result
	 */
	public String getComments() {
		return comments;
	}

	/**
	 * sets the comments
	 * 
	 * @param comments the comments info
	 */
	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * gets the details
	 * 
	 * @return the details info of the test result
	 */
	public String getDetails() {
		return details;
	}

	/**
	 * sets the details
	 * 
	 * @param details the details info
	 */
	public void setDetails(String details) {
		this.details = details;
	}

	/**
	 * gets the duration
	 * 
	 * @return the duration info of the test result
	 */
	public String getDuration() {
		// Kept as text. init stores either a value that parses as a long or "-1".
		return duration;
	}

	/**
	 * sets the duration
	 * 
	 * @param duration the duration info
	 */
	public void setDuration(String duration) {
		this.duration = duration;
	}
	
	/**
	 * gets the error name
	 * 
	 * @return the error name info of the test result
	 */
	public String getErrorName() {
		return errorName;
	}
	
	/**
	 * sets the error name
	 * 
	 * @param errorName the error name info
	 */
	public void setErrorName(String errorName) {
		this.errorName = errorName;
	}
	
	/**
	 * gets the  execution time
	 * 
	 * @return the execution time info of the test result
	 */
	public String getExecTime() {
		// Holds "" when init could not parse the document value with the time format.
		return execTime;
	}
	
	/**
	 * sets the execution time
	 * 
	 * @param execTime the execution time info
	 */
	public void setExecTime(String execTime) {
	    // The empty string is stored unpadded, since it is the marker init uses for an unparseable
	    // time. A null argument is not caught here and throws NullPointerException at the padding
	    // loop.
	    if ("".equals(execTime)){
	        this.execTime= execTime;
	        return;
	    }
	    
	    // pad with zeros until the part after the last '.' has at least three characters
	    while (execTime.substring(execTime.lastIndexOf(".")+ 1).length()< 3)
            execTime= execTime+ "0";
	    // Padding examples: "10:02:03.5" becomes "10:02:03.500" and "10:02:03.1234" is unchanged.
	    // A trailing dot gives "10." to "10.000". With no '.' the whole string counts, so "7"
	    // becomes "700".
	    this.execTime = execTime;
	}
	
	/**
	 * gets the logical name
	 * 
	 * @return the logical name info of the test result
	 */
	public String getLogicalName() {
		return logicalName;
	}
	
	/**
	 * sets the logical name
	 * 
	 * @param logicalName the logical name info
	 */
	public void setLogicalName(String logicalName) {
		this.logicalName = logicalName;
	}
	
	/**
	 * gets the outcome result
	 * 
	 * @return the outcome result info of the test result
	 */
	public String getOutcomeResult() {
		// Filled by init from "#isdone" and exposed as "isdone".
		return outcomeResult;
	}

	/**
	 * sets the outcome result
	 * 
	 * @param outcomeResult the outcome result info
	 */
	public void setOutcomeResult(String outcomeResult) {
		this.outcomeResult = outcomeResult;
	}
	
	/**
	 * gets the outputMessage
	 * 
	 * @return the outputMessage info of the test result
	 */
	public String getOutputMessage() {
		return outputMessage;
	}
		
	/**
	 * sets the outputMessage
	 * 
	 * @param outputMessage the outputMessage info
	 */
	public void setOutputMessage(String outputMessage) {
		this.outputMessage = outputMessage;
	}
	
	/**
	 * gets the replication info
	 * 
	 * @return the replication info of the test result
	 */
	public String getReplicationInfo() {
		return replicationInfo;
	}
	
	/**
	 * sets the replication info
	 * 
	 * @param replicationInfo the replication info
	 */
	public void setReplicationInfo(String replicationInfo) {
		this.replicationInfo = replicationInfo;
	}
	
	/**
	 * gets the resultInfo
	 * 
	 * @return the resultInfo info of the test result
	 */
	public String getResultInfo() {
		return resultInfo;
	}
	/**
	 * sets the resultInfo
	 * 
	 * @param resultInfo the resultInfo info
	 */
	public void setResultInfo(String resultInfo) {
		this.resultInfo = resultInfo;
	}
	
	/**
	 * gets the review state
	 * 
	 * @return the review state info of the test result
	 */
	public String getReviewState() {
		return reviewState;
	}
	
	/**
	 * sets the review state
	 * 
	 * @param reviewState the review state info
	 */
	public void setReviewState(String reviewState) {
		this.reviewState = reviewState;
	}

	/**
	 * gets the sourcePath
	 * 
	 * @return the sourcePath info of the test result
	 */
	public String getSourcePath() {
		// Filled by init from "test-case!1#testpath" and exposed as "testpath".
		return sourcePath;
	}
	
	/**
	 * sets the sourcePath
	 * 
	 * @param sourcePath the sourcePath info
	 */
	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}
	
	/**
	 * gets the status
	 * 
	 * @return the status info of the test result
	 */
	public String getStatus() {
		// Filled by init from "#result" and exposed as "result".
		return status;
	}
	
	/**
	 * sets the status
	 * 
	 * @param status the status info
	 */
	public void setStatus(String status) {
		this.status = status;
	}
	
	/**
	 * gets the testCaseName
	 * 
	 * @return the testCaseName info of the test result
	 */
	public String getTestCaseName() {
		return testCaseName;
	}
	
	/**
	 * sets the testCaseName
	 * 
	 * @param testCaseName the testCaseName info
	 */
	public void setTestCaseName(String testCaseName) {
		this.testCaseName = testCaseName;
	}
	
	/**
	 * gets the environment
	 * 
	 * @return the environment info of the test result
	 */
	public Map getTestEnvironment() {
		// Returns the stored map itself, not a copy, so changes made through it show up in toMap
		// and in both identifiers.
		return testEnvironment;
	}

	/**
	 * sets the test environment
	 * 
	 * @param testEnvironment the testEnvironment info
	 */
	public void setTestEnvironment(Map testEnvironment) {
		// Stores the reference as given, so later changes by the caller show up here. init always
		// passes a fresh HashMap.
		this.testEnvironment = testEnvironment;
	}
	
	/**
	 * gets the test parameters
	 * 
	 * @return the test parameters info of the test result
	 */
    public Map getTestParameters() {
        // Returns the stored map itself. When set by init it is sorted by parameter name.
        return testParameters;
    }
    
    /**
     * sets the test parameters
     * 
     * @param testParameters the testParameters info
     */
    public void setTestParameters(Map testParameters) {
        // Stores the reference as given, with no copy and no sorting; name order holds only for
        // maps that are already sorted.
        this.testParameters = testParameters;
    }
	
	/**
	 * gets the testUnitName
	 * 
	 * @return the testUnitName info of the test result
	 */
	public String getTestUnitName() {
		return testUnitName;
	}

	/**
	 * sets the testUnitName
	 * 
	 * @param testUnitName the testUnitName info
	 */
	public void setTestUnitName(String testUnitName) {
		this.testUnitName = testUnitName;
	}
	
	/**
	 * gets the throwable
	 * 
	 * @return the throwable info of the test result
	 */
    public Throwable getThrowable() {
        return throwable;
    }    
    
    /**
     * sets the throwable
     * 
     * @param throwable the throwable info
     */
    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    /**
     * gets the stackTrace
     * 
     * @return the stackTrace info of the test result
     */
    public String getStackTrace() {
        return stackTrace;
    }
            
    /**
     * sets the stackTrace
     * 
     * @param stackTrace the stackTrace info
     */
    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
    
	/**
	 * gets the Windows command line
	 * 
	 * @return the Windows command line
	 */
    public String getWinCmdLine() {
        return winCmdLine;
    }
    
	/**
	 * sets the Windows command line
	 * 
	 * @param winCmdLine
	 *            the Windows command line
	 */
    public void setWinCmdLine(String winCmdLine) {
        this.winCmdLine = winCmdLine;
    }
    
    /**
     * gets the type
     * 
     * @return the test result type
     */
    public String getType(){
        return type;
    }
    
    /**
     * sets the type
     * 
     * @param type the test result type
     */
    public void setType(String type){
        this.type = type;
    }
    
    /**
     * gets the extra details about the type
     * 
     * @return the type details
     */
    public String getTypeDetails(){
        return typeDetails;
    }
    
    /**
     * sets typedetails extra info
     * 
     * @param typeDetails the type details
     */
    public void setTypeDetails(String typeDetails){
        this.typeDetails = typeDetails;
    }
    
    /**
     * sets the header info attributes
     * 
     * @param headerInfoAttributes the header info attributes (Map)
     */
    public void setHeaderInfoAttributes(Map headerInfoAttributes){
        // Stores the reference as given, with no copy.
        this.headerInfoAttributes= headerInfoAttributes;
    }
    
    /**
     * gets the header info attributes
     * 
     * @return the header info attributes (Map)
     */
    public Map getHeaderInfoAttributes(){
        return headerInfoAttributes;
    }
}
