/*
 * Turns plain test case files into GTLF test cases, one per file. startTransform first orders all
 * source files by end time into sortlist. transform then handles a single file: it sets the shared
 * file field, wraps the file in a LazyReadFileContent and reports a start, then a success, failure
 * or skip, with the file's trimmed content as output. Names, unit, result and times come from
 * Parameters resolved by getValue, which uses a fixed value, the file name, a regex over the
 * content, or the whole content. Start time, end time and duration are derived from one another,
 * cached per File in three maps, and fall back to the file's last modify time and to the previous
 * file in sort order.
 */
package org.cybetro.toolkit.gtlf.converters.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybetro.toolkit.gtlf.GTLFHeader;
import org.cybetro.toolkit.gtlf.converters.AbstractTransformer;
import org.cybetro.toolkit.gtlf.converters.Parameter;
import org.cybetro.toolkit.gtlf.util.io.FileScanner;

/**
 * Default presets:<br>
 * <ul>
 * <li>Test Unit=The base name of the file containing current test case</li>
 * <li>Test Result=SUCCESS if the file name ends with '.suc', otherwise FAILURE, unless a 'result' parameter is given</li>
 * </ul>
 *
 */
public class TestcaseFileTransformer extends AbstractTransformer {

	/**
	 * The file being transformed, set first in transform. getLocation, getLogicalName,
	 * getFileBaseName, getTestResult, getDuration and the file name tokens in getValue read this
	 * field rather than the content, so they all see the last file passed to transform.
	 */
	private File file=null;
    /**
     * Source files in ascending end time order, filled by startTransform; setExecDate takes its
     * head and getDuration looks up the previous file here.
     */
    LinkedList sortlist = new LinkedList();
    /**
     * Per-File caches of the parsed end time, start time and duration. A stored -1 means absent,
     * unparseable or (for duration) negative, so later lookups answer false without reading or
     * parsing again.
     */
    Map endTimeMap = new HashMap();
	Map startTimeMap = new HashMap();
	Map durationMap = new HashMap();
    
	/**
	 * Pattern for explicit start and end times: millisecond precision and a numeric zone offset.
	 */
	protected static final String GTLF_RESULT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";
	private static final String STARTTIME = "starttime";
	private static final String EXECTIME = "exectime";
	private static final String DURATION =  "duration";
	
	protected String getLocation(String testcase, Object metaData) {
		return file.getAbsolutePath();
	}

	/**
	 * Builds the logical name as relative directory plus base name, or plus the full file name
	 * when the testcasename parameter uses a file name token; e.g. source dir /data/in and file
	 * /data/in/sub/a.suc give sub/a.
	 */
	protected synchronized String getLogicalName(String testName, String shortname, String fullName) {
		String shortName = getFileBaseName();
		Parameter p = super.getParam("testcasename");
		if(p!=null){
			String token = p.getToken();
			if(token!=null && p.isFileNameToken()){
				shortName = file.getName();
			}
		}
		//Add relative path
		return getRelativePathName() + shortName;
	}

	public TestcaseFileTransformer(){
		super();
		init();
	}
	
	/**
	 * Init builtin parameters.
	 */
	private void init(){
		Set builtinParams = new HashSet();
		{
			Parameter exectime = new Parameter();
			exectime.setName(EXECTIME);
			// Matches endtime= or end.time= in the content; group 2 takes the rest of that line,
			// since . does not cross line ends. It is registered under the exectime name that
			// getEndTime looks up.
			exectime.setRegx("end(\\.)?time=(.*)");			//GTLF time format
			exectime.setToken("content");
			exectime.setGroup(2);
			exectime.validate();
			builtinParams.add(exectime);
		}
		
		{
			Parameter starttime = new Parameter();
			starttime.setName(STARTTIME);
			starttime.setRegx("start(\\.)?time=(.*)");		//GTLF time format
			starttime.setToken("content");
			starttime.setGroup(2);
			starttime.validate();
			builtinParams.add(starttime);
		}
		
		{
			Parameter duration = new Parameter();
			duration.setName(DURATION);
			// The rest of the line after duration= is later parsed with Long.parseLong, so any
			// trailing text on that line makes the duration invalid.
			duration.setRegx("duration=(.*)");				// Duration in ms
			duration.setToken("content");
			duration.setGroup(1);
			duration.validate();
			builtinParams.add(duration);
		}
		
		super.addParams(builtinParams);
	}
	
	/**
	 * Get the file location's path relative to the source directory containing it.
	 */
	private String getRelativePathName(){
		String fullFilePath = file.getAbsolutePath();
		String dirFullPath = null;
		String relativePath = null;

		// The first source directory whose absolute path prefixes the file path wins. The result
		// runs from after that directory's separator up to the file name, keeping the trailing
		// separator: dir /data/in with /data/in/sub/a.suc gives sub/, a file directly in the dir
		// gives an empty string, and no matching dir leaves null.
		for(int i=0; i<srcDir.length; i++){
			String dirPath = srcDir[i].getAbsolutePath();
			if(fullFilePath.startsWith(dirPath)){
				dirFullPath =dirPath; 				
				break;
			}
		}			
		
		if(dirFullPath!=null){
			relativePath = fullFilePath.substring(dirFullPath.length()+1, fullFilePath.length()-file.getName().length());
		}

		return relativePath;
	}
	
	
	protected String getTestName(String testcase, Object metaData) {
		// The cast requires metaData to be the LazyReadFileContent that transform passes on. The
		// name comes only from a testname parameter and is null without one.
		String testName=getValue((LazyReadFileContent)metaData,"testname");
		return testName;
	}

	protected String getTestUnit(String testcase, Object metaData) {
		String testUnit = getValue((LazyReadFileContent)metaData,"testunit");
		if(testUnit==null){
			// e.g. run1 for run1.suc.
			testUnit = getFileBaseName();
		}
		return testUnit;
	}

	protected String getType(String testcase, Object metaData) {
		return null;
	}

	protected String getTypeDetails(String testcase, Object metaData) {
		return "sucdif";
	}
	/**
	 * Sort all files based on end time (last modify time as fallback).
	 */
	@Override
	protected void startTransform() {
		//Sort files based on end time
		sortFilesBasedOnLastModifyTime();
		// sortlist is filled here, and both setExecDate and getDuration read it.
		super.startTransform();
	}

    /**
     * The execution date is the end time of the head of sortlist, which is the earliest, capped at
     * the current time. If reading that file fails, its last modify time is used instead. sortlist
     * must be non-empty, or getFirst throws NoSuchElementException.
     */
    protected void setExecDate(GTLFHeader header){
        long last_modify_time = System.currentTimeMillis();
        File f = (File) sortlist.getFirst();
        long execDate = 0;
        try{

            execDate = getEndTime(new LazyReadFileContent(f));
            if(execDate<last_modify_time){
                last_modify_time = execDate;
            }
        }catch(Exception e){
            if(f.lastModified()<last_modify_time){
                last_modify_time = f.lastModified();
            }
        }
       // Formatted without milliseconds or zone, unlike GTLF_RESULT_TIME_FORMAT.
       DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
       header.setExecDate(dateFormatter.format(new Date(last_modify_time)));
    }	

	/**
	 * Sort all files based on end time (last modify time as fallback).
	 */
	private void sortFilesBasedOnLastModifyTime(){

		for(int i=0; i<source.length; i++){
			sortlist.add(source[i]);
		}
		
		// Keys come from getEndTime, which also fills the per-File caches; if building the content
		// fails, the key stays the last modify time. Explicit comparisons avoid overflow from
		// subtracting longs, and non-File elements compare as equal.
		Comparator cmp = new Comparator(){
			public int compare(Object o1, Object o2) {
				if(o1 instanceof File && o2 instanceof File){
					File f1 = (File) o1;
					long key1 = f1.lastModified();
					try{
					    key1 = getEndTime(new LazyReadFileContent(f1));
					}catch(Exception e){
					    	//do nothing
					}
					File f2 = (File) o2;
					long key2 = f2.lastModified();
					try{
                        key2 = getEndTime(new LazyReadFileContent(f2));
                    }catch(Exception e){
                            //do nothing
                    }				
					if(key1>key2){
						return 1;
					}else if(key1==key2){
						return 0;
					}else{
						return -1;
					}
				}
				return 0;
			}		
		};
		
		// Collections.sort is stable, so files with equal keys keep their order in source.
		Collections.sort(sortlist,cmp);
	}
	
	/**
	 * Transform one test case file. Built-in params read from the content:
	 * <ul>
	 * <li>start.time={time string} OR starttime={time string} (eg. 2011-03-24 13:15:22.049 +0800)</li>
	 * <li>end.time={time string} OR endtime={time string}</li>
	 * <li>duration={milliseconds}</li>
	 * </ul>
     *
	 * Time format is GTLF defined: yyyy-MM-dd HH:mm:ss.SSS Z. Missing values are derived
	 * from the others; the end time falls back to the file's last modify time.
	 */
	protected void transform(File source) throws Exception {
		// Must be set first, because the name, result and duration helpers read the field rather
		// than content.
		file = source;
		LazyReadFileContent content = new LazyReadFileContent(source);
		//Transform contents of files.
		String testcaseName = getTestCaseName(content);
		// getStartTime without an explicit start derives from getEndTime minus getDuration; both
		// calls fill the caches for this file.
		long endTime = getEndTime(content);
		long startTime = getStartTime(content);
		super.gtlfStartTestCase(testcaseName, content,startTime);
		String result = getTestResult(content);
        // Only SUCCESS and FAILURE, ignoring case, become a pass or a fail. Any other result
        // string, such as SKIP or an unknown mapping target, records a skip.
        if(result.equalsIgnoreCase("SUCCESS")){
        		gtlfEndTestCase(testcaseName,content.getTrimmedContent(),endTime);
        }else if(result.equalsIgnoreCase("FAILURE")){
            	super.gtlfAddFailure(testcaseName,
            			testcaseName + " failed.", 
            			content.getTrimmedContent(),
            			endTime);
        }else{
        	    super.gtlfAddSkip(testcaseName, 
        	    		testcaseName + " was not completed.", 
        	    		content.getTrimmedContent(),
        	    		endTime);
        }
	}	
	
	protected String getTestResult(LazyReadFileContent content){
		Parameter p = super.getParam("result");
		if(p==null){
	       // Without a result parameter, the outcome rests only on the .suc suffix.
	       String fileName = file.getName();
	       if(fileName.endsWith(".suc"))
	           return "SUCCESS";
	       else
	           return "FAILURE";
		}else{
			String value = getValue(content,"result");
			if(value==null) return "SKIP";
			// The mapping is keyword:RESULT pairs separated by /, split at the last colon so
			// keywords may contain colons. The first pair whose keyword occurs in the value wins;
			// e.g. passed:SUCCESS/failed:FAILURE with value '3 tests passed' gives SUCCESS.
			// equalsIgnoreCase covers case-only differences that indexOf misses. No value or no
			// match gives SKIP.
			String [] resultsMapping = p.getMapping().split("/");
			String matched = null;
			for(int i=0; i<resultsMapping.length; i++){
				int colon = resultsMapping[i].lastIndexOf(':');
				String keyWord = resultsMapping[i].substring(0,colon);
				String result = resultsMapping[i].substring(colon+1);
				if(value.indexOf(keyWord)>=0 || value.equalsIgnoreCase(keyWord)){
					//If one found value matched to one possible result, just return.
					return result;
				}
			}
		}
		return "SKIP";
	}
	
/**
 * Get the duration of each file. An explicit duration wins, then the difference of explicit
 * exectime and starttime. Otherwise the duration is the difference between current file's
 * endtime and previous file's endtime - 1ms; the first file gets 10s.
 */
	private long getDuration(LazyReadFileContent content) {
		long duration = 0;
		
		//Detects explicit duration setting
		try {
			// An explicit duration, including 0, is returned as is. An unparseable one warns only
			// on the first call, since the cache then holds -1.
			if (isDurationSetExplicitly(content)) {
				duration = (Long) durationMap.get(content.getFile());
				return duration;
			}
		} catch (NumberFormatException e) {
			System.out.println("[WARNING] Invalid duration format: "
					+ content.getFile().getAbsolutePath() + ". Ignoring '" + DURATION + "'.");
		}

		boolean isStarttimeSetExplicitly = false;
		try {
			isStarttimeSetExplicitly = isStartTimeSetExplicitly(content);
		} catch (ParseException e) {
			isStarttimeSetExplicitly = false;
		}
		if (isStarttimeSetExplicitly) {
			boolean isExectimeSetExplicitly = false;
			try {
				isExectimeSetExplicitly =isEndTimeSetExplicitly(content);
			} catch (ParseException e) {
				isExectimeSetExplicitly = false;
			}
			// With both start and end explicit the duration is their difference; a non-positive
			// difference drops to the fallback below.
			if(isExectimeSetExplicitly){
		        duration = getEndTime(content) - getStartTime(content);
			}
		}

		if (duration <= 0) {
			// if no duration found
			// Let's use the previous file's endtime

			int index = sortlist.indexOf(file);
			// Index 0 is the earliest file and -1 a file not in sortlist; both get 10000 ms.
			if (index <= 0) {
				return 10000;
			}
			File lastFile = (File) sortlist.get(index - 1);

			try {
				duration = getEndTime(content)
						- getEndTime(new LazyReadFileContent(lastFile)) - 1;
			} catch (Exception e) {
				//do nothing
			}
			if (duration < 0) {
				duration = 0;
			}

		}
		return duration;
	}

	private long getStartTime(LazyReadFileContent content) {
		//Detects explicit starttime setting.
		boolean isDurationSetExplicitly=false;
		boolean isExectimeSetExplicitly=false;
		try{
			isDurationSetExplicitly=isDurationSetExplicitly(content);
		}catch(NumberFormatException e){
			//Ignore
			isDurationSetExplicitly=false;
		}
		
		// The exec time matters only alongside an explicit duration, because only that pair can
		// override an explicit start.
		if (isDurationSetExplicitly) {
			try{
				isExectimeSetExplicitly=isEndTimeSetExplicitly(content);
			}catch(ParseException e){
				isExectimeSetExplicitly=false;
			}	
		}
		
		try {
			//If duration and exectime are set too, the starttime derived from them wins.
			if (isStartTimeSetExplicitly(content)) {
				long startTimeSet = (Long) startTimeMap.get(content.getFile());

				// With start, end and duration all set, end minus duration wins: end 13:15:30.000
				// and duration 5000 give 13:15:25.000, and an explicit start of 13:15:22.049 is
				// warned about and ignored.
				if(isDurationSetExplicitly && isExectimeSetExplicitly) {
					long startTime = getEndTime(content) - getDuration(content);
					if (startTime != startTimeSet) {
						System.out
								.println("[WARNING] transforming File: "
										+ content.getFile().getAbsolutePath()
										+ " nested param values conflict. Ignoring '"
										+ STARTTIME + "'.");
					}
					return startTime;
				}
				
				return startTimeSet;
			}
		} catch (ParseException e) {
			System.out.println("[WARNING] Invalid starttime format: "
					+ content.getFile().getAbsolutePath() + ". Ignoring '"
					+ STARTTIME + "'.");
		}
		
		// With no usable start, the end may come from the last modify time and the duration from
		// the previous-file fallback.
		return getEndTime(content) - getDuration(content);
	}

	private long getEndTime(LazyReadFileContent content) {
		long time=-1;
		try{
			//Detects explicit exectime setting.
			if(isEndTimeSetExplicitly(content)){
				time = (Long) endTimeMap.get(content.getFile());
				return time;
			}
		}catch(ParseException e){
			System.out.println("[WARNING] Invalid exectime format: "
					+ content.getFile().getAbsolutePath() + ". Ignoring '"
					+ EXECTIME + "'.");
		}
		
		//Detects explicit time and duration setting
		boolean isStarttimeSetExplicitly=false;
		try{
			isStarttimeSetExplicitly=isStartTimeSetExplicitly(content);
		}catch(ParseException e){
			isStarttimeSetExplicitly=false;
		}
		
		// Start plus duration gives the end when no end time is set; e.g. start 13:15:22.049 and
		// duration 1500 give 13:15:23.549. getStartTime does not call back here, because it finds
		// no explicit end time.
		if(isStarttimeSetExplicitly){
			boolean isDurationSetExplicitly=false;
			try{
				isDurationSetExplicitly=isDurationSetExplicitly(content);
			}catch(NumberFormatException e){
				isDurationSetExplicitly=false;
			}
			if(isDurationSetExplicitly){
				time = getStartTime(content)+getDuration(content);
			}
		}
		// -1 marks that nothing explicit applied, so the file's last modify time is used.
		if (time <0 ){
			return content.getFile().lastModified();
		}else{
			return time;
		}
	}

	private long parseTime(String s) throws ParseException {
		// A new formatter per call, so no formatter instance is shared. parse throws
		// ParseException when the start of the string does not fit the pattern.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
				GTLF_RESULT_TIME_FORMAT);
		Date date = dateFormatter.parse(s);
		return date.getTime();
	}
	
	/**
	 * Parses once per File and caches the result. A parse failure stores -1 and rethrows, so only
	 * the first call for a file sees the ParseException and later calls return false.
	 */
	private boolean isStartTimeSetExplicitly(LazyReadFileContent content) throws ParseException{
		if(startTimeMap.containsKey(content.getFile())){
			if(((Long) startTimeMap.get(content.getFile())).longValue()!=-1L){
				return true;
			}else{
				return false;
			}
		}else{
			String value=getValue(content,STARTTIME);
			if(value!=null){
				try{
					Long parsed=parseTime(value);
					startTimeMap.put(content.getFile(), parsed);
					return true;
				}catch(ParseException e){
					startTimeMap.put(content.getFile(), (long)-1);
					throw e;
				}
			}else{
				startTimeMap.put(content.getFile(), (long)-1);
				return false;
			}
		}
	}
	
	/**
	 * Same caching and rethrow rule as isStartTimeSetExplicitly, for the exectime parameter.
	 */
	private boolean isEndTimeSetExplicitly(LazyReadFileContent content )throws ParseException {
		if(endTimeMap.containsKey(content.getFile())){
			if(((Long) endTimeMap.get(content.getFile())).longValue()!=-1L){
				return true;
			}else{
				return false;
			}
		}else{
			String value =getValue(content,EXECTIME);
			if(value !=null){
				try{
					Long parsedlong =parseTime(value);
					endTimeMap.put(content.getFile(), parsedlong);
					return true;
				}catch(ParseException e){
					endTimeMap.put(content.getFile(), (long)-1);
					throw e;
				}
			}else{
				endTimeMap.put(content.getFile(), (long)-1);
				return false;
			}
		}
	}
	
	/**
	 * Like the time checks, but a negative number is stored as -1 and reported as not set without
	 * an exception; 0 counts as set.
	 */
	private boolean isDurationSetExplicitly(LazyReadFileContent content) throws NumberFormatException{
		if(durationMap.containsKey(content.getFile())){
			if(((Long) durationMap.get(content.getFile())).longValue()!=-1L){
				return true;
			}else{
				return false;
			}
		}else{
			String value = getValue(content,DURATION);
			if(value!=null){
				try{
					long parsedlong = Long.parseLong(value);
					if(parsedlong <0 ){
						durationMap.put(content.getFile(),(long)-1);
						return false;
					}else{
						durationMap.put(content.getFile(), parsedlong);
						return true;
					}
				}catch(NumberFormatException e){
					durationMap.put(content.getFile(), (long)-1);
					throw e;
				}
			}else{
				durationMap.put(content.getFile(),(long)-1);
				return false;
			}
		}
	}
	
	private String getTestCaseName(LazyReadFileContent content){
		String value=getValue(content,"testcasename");
		if(value!=null){
			// user has set it explicitly, just return.
			return value;
		}else{
			return getFileBaseName();
		}
	}
	
	/**
	 * Strips the last extension, so a.b.suc gives a.b. A name whose only dot is its first
	 * character, such as .suc, is returned whole, because the index must be above 0.
	 */
	private String getFileBaseName(){
		String filename= file.getName();
		int lastindex = filename.lastIndexOf('.');
		if(lastindex>0){
			return filename.substring(0,lastindex);
		}
		return filename;
	}
	
	/**
	 * Precedence is a fixed parameter value, then a file name or base name token, then the regex
	 * over the content, then the whole trimmed content. An unknown key gives null, and a read
	 * failure is printed to stderr and also gives null.
	 */
	private String getValue(LazyReadFileContent fileContent,String key) {
		Parameter p = super.getParam(key);
		if (p == null) return null;
		if (p.getValue() != null) {
			// User has already set the value explicitly, just return.
			return p.getValue();
		}

		String token = p.getToken();
		if (token != null) {
			// The built-in parameters use the token content, which is neither file token, so they
			// fall through to their regex.
			if (p.isFileNameToken()) {
				return file.getName();
			} else if (p.isFileBaseNameToken()) {
				return getFileBaseName();
			}
		}

		String regx = p.getRegx();
		if (regx != null) {
			return getValueFromRegx(fileContent,p);
		}
		String content = null;
		try{
			//Default token value, always the whole file content.
			content = fileContent.getTrimmedContent();
		}catch(Exception e){
			System.err.println("Getting value failed from: "
					+ fileContent.getFile().getAbsolutePath()
					+ ": "
					+ e.getClass()
					+ ", " + e.getMessage());
		}
		return content;
	}
	
	private String getValueFromRegx(LazyReadFileContent fileContent,Parameter p){
		try {
				String regx = p.getRegx();
                Pattern pattern = null;
				// MULTILINE lets ^ and $ match at each line start and end, which matters when the
				// whole content is matched at once.
				if (p.isMultiLine()) {
					pattern = Pattern.compile(regx, Pattern.MULTILINE);
				} else {
					pattern = Pattern.compile(regx);
				}
                // Bad patterns or group numbers throw into the catch below and yield null.
                return fileContent.getMatchedValue(pattern,p.getGroup());
            } catch (Exception e) {
                    System.err.println("Invalid Regx, " + e.getClass() + ", " + e.getMessage());
            }
        return null;		
	}

	
	/**
	 * Holds a file's text in memory when it is at most THRESHOLD bytes (1 MiB). Larger files stay
	 * on disk, are matched by streaming through FileScanner, and are shown only as a trimmed head.
	 */
	static class LazyReadFileContent{
		public static final int THRESHOLD = 1024*1024;		
		public static final int LINE_LIMIT =500;
		
		private File file;
		private String content;
		private String trimedContent;
		
		LazyReadFileContent(File f) throws Exception{
			file = f;
			// An empty file reads as an empty string, so it still counts as held in memory.
			if(f.length()<=THRESHOLD){
				content = readFile(f);
			}
		}
        /**
         * Get the group value of the first match, from memory if the content was read,
         * otherwise by scanning the file.
         */
        String getMatchedValue(Pattern pattern, int group) throws Exception{
        	Matcher m = null;
        	FileScanner scanner = null;
        	try{
        		// Only the first match is used; no match returns null.
        		if(content!=null){
        			m = pattern.matcher(content);
        			if (m.find()) {
        				return m.group(group);
        		    }
        			return null;
        		}else{
        			// The scanner is closed in finally whether find returns or throws. Only
        			// IOException is printed here; other errors reach the caller.
        			scanner = new FileScanner(file);
        			return scanner.find(pattern, group);
        		}
            } catch(IOException ie){
                System.err.println("Invalid file, " + ie.getClass() + ", " + ie.getMessage());
            }finally{
            	if(scanner!=null){
            		scanner.close();
            	}
            }
        	return null;
        }
		
        boolean readInMem(){
        	return content!=null;
        }
        
        File getFile(){
        	return file;
        }
        
        /**
         * The whole content if it is held in memory, otherwise about the first
         * {@code LazyReadFileContent#LINE_LIMIT} lines of the inner file.
         */
        String getTrimmedContent() throws Exception {
        	// The trimmed head is read once and cached for later calls.
        	if(trimedContent!=null){
        		return trimedContent;
        	}
        	if(content ==null){
        		//File is larger than THRESHOLD, only its first lines are read.
        		trimedContent =readAndTrimFile(file);
        		return trimedContent;
        	}
        	return content;
        }
        
        
		/**
		 * readLine drops line terminators and each line gets a single \n, so CRLF files come back
		 * with LF endings and a trailing newline. FileReader decodes with the platform default
		 * charset.
		 */
		private static  String readFile(File file) throws Exception{
			BufferedReader in = null;
			try{
				in = new BufferedReader(new FileReader(file));
				String content = null;
				StringBuffer buf = new StringBuffer();
				while((content=in.readLine())!=null){
					buf.append(content).append('\n');
				}
				return buf.toString();
			}finally{
				if(in!=null){
					in.close();
				}
			}
		}
		
		private static String readAndTrimFile(File file)throws Exception{
			BufferedReader in = null;
			try{
				in = new BufferedReader(new FileReader(file));
				String content = null;
				StringBuffer buf = new StringBuffer();
				int line =0;
				while((content=in.readLine())!=null){
					buf.append(content).append('\n');
					// The post-increment makes the check trip on the 502nd line, so 502 lines are
					// kept before the marker is appended.
					if(line++>LINE_LIMIT){
						buf.append("...[Trim off the end.]");
						break;
					}
				}
				return buf.toString();
			}finally{
				if(in!=null){
					in.close();
				}
			}
		}
	}
}
