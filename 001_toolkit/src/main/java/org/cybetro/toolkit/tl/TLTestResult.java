/*
 * Extends the generic test result with an execution time kept both as normalized text and as
 * milliseconds, plus a map of result properties. Both constructors install the TL date format
 * first, because setExecTime and getTime parse with getTimeFormat(). The copy constructor takes
 * every field from a GTLFTestResult and converts its time from the source's format into this one.
 * The two-argument setters store a message or stack trace and, when a pattern is given, merge
 * properties that TLUtils extracts from that text into resultProperties.
 */
package org.cybetro.toolkit.tl;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.cybetro.toolkit.gtlf.GTLFTestResult;
import org.cybetro.toolkit.tl.util.DateUtils;
import org.cybetro.toolkit.tl.util.TLUtils;

public class TLTestResult extends GTLFTestResult {

    /**
     * The execution time as a string in the time format; its parsed value
     * in milliseconds is kept in execTimeMs.
     */
    private String execTime;
    
    /**
     * 0 for an empty time, -1 when the time text does not parse, otherwise epoch milliseconds; it
     * changes only through setExecTime.
     */
    private long execTimeMs;

    /**
     * Null until set or until a pattern-based setter finds properties; setResultProperties stores
     * the given map itself.
     */
    private Map resultProperties;
    
    
   
    public TLTestResult() {
        setTimeFormat(DateUtils.getTlDateFormat());
    }

    public TLTestResult(GTLFTestResult result) {
        setTimeFormat(DateUtils.getTlDateFormat());
        setBugId( result.getBugId() );
        setCmdLine( result.getCmdLine() );
        setComments( result.getComments() );
        setDetails( result.getDetails() );
        setDuration( result.getDuration() );
        setErrorName( result.getErrorName() );
        setHeaderInfoAttributes( result.getHeaderInfoAttributes() );
        setLogicalName( result.getLogicalName() );
        setOutcomeResult( result.getOutcomeResult() );
        setOutputMessage( result.getOutputMessage() );
        setReplicationInfo( result.getReplicationInfo() );
        setResultInfo( result.getResultInfo() );
        setReviewState( result.getReviewState() );
        setSourcePath( result.getSourcePath() );
        setStackTrace( result.getStackTrace() );
        setStatus( result.getStatus() );
        setTestCaseName( result.getTestCaseName() );
        setTestEnvironment( result.getTestEnvironment() );
        setTestParameters( result.getTestParameters() );
        setTestUnitName( result.getTestUnitName() );
        setThrowable( result.getThrowable() );
        setType( result.getType() );
        setTypeDetails( result.getTypeDetails() );
        setWinCmdLine( result.getWinCmdLine() );
        // Set last and through translateTime, since the source's time text is in the source's own
        // format and must be reparsed.
        setExecTime( translateTime(result) );
    }
    
    private void setExecTimeMs(long time) {
        execTimeMs = time;
    }
    
    public long getExecTimeMs() {
        return execTimeMs;
    }
    
    /**
     * The empty string returns 0 before the format is consulted.
     */
    private long getTime(String time) {
        if ( time.equals("") )
            return 0;
        try {
            return getTimeFormat().parse(time).getTime();
        }
        catch (ParseException e) {
            return -1;
        }
    }
    
    /**
     * On a parse failure the trace is printed and "" is returned, which setExecTime then stores
     * with 0 ms.
     */
    private  String translateTime(GTLFTestResult result) {
        String ret = "";
        String inTimeStr = result.getExecTime();
        DateFormat inFormat = result.getTimeFormat();
        Date date;
        try {
            date = inFormat.parse( inTimeStr );
        } catch (ParseException e) {
            e.printStackTrace();
            return ret;
        }
        ret = getTimeFormat().format(date);
        return ret;
        
    }
    
    public void setExecTime(String execTime) {
        if ("".equals(execTime) ) {
            this.execTime = execTime;
            //Set the value execTimeMs
            setExecTimeMs(getTime(execTime));
            return;
        }
        String timePt = execTime;
        String timezonePt = null;
        // checks for timezone - timezone is after space
        if ( execTime.substring( execTime.lastIndexOf(" ")+1 ).matches("[+-]\\d{4}") ) {
            timePt = execTime.substring(0, execTime.lastIndexOf(" ") );
            timezonePt = execTime.substring( execTime.lastIndexOf(" ")+1 );
        }
        // pads the fractional seconds to three digits
        for (; timePt.substring(timePt.lastIndexOf(".")+1).length() < 3; timePt += "0");
        this.execTime = timePt;
        if ( timezonePt != null ) {
            this.execTime = timePt + " " + timezonePt;
        }
        //Set the value execTimeMs
        setExecTimeMs( getTime(this.execTime) );
    }

    public String getExecTime() {
        return execTime;
    }

    public Map getResultProperties() {
        return resultProperties;
    }

    public void setResultProperties(Map props) {
        this.resultProperties = props;
    }

    /**
     * A null result from TLUtils leaves the properties unchanged; otherwise extracted keys
     * overwrite existing ones of the same name.
     */
    public void setOutputMessage(String outputMessage, Pattern pattern) {
        setOutputMessage(outputMessage);
        if (pattern != null) {
            Map props = TLUtils.extractResultProperties(outputMessage, pattern);
            if (props == null) return;

            if (resultProperties == null) {
                resultProperties = new HashMap();
            }
            resultProperties.putAll(props);
        }

    }

    /**
     * Same merging as setOutputMessage, applied to the stack trace text.
     */
    public void setStackTrace(String stackTrace, Pattern pattern) {
        setStackTrace(stackTrace);
        if (pattern != null) {
            Map props = TLUtils.extractResultProperties(stackTrace, pattern);
            if (props == null) return;

            if (resultProperties == null) {
                resultProperties = new HashMap();
            }
            resultProperties.putAll(props);
        }
    }
}
