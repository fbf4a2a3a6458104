/*
 * Plain string constants that name the elements and attributes of the test-log XML, plus a few key
 * prefixes and status words. GTLFDocumentWriter implements this interface so it can use the names
 * unqualified while it builds markup. Some constants are built from others when the interface is
 * initialized, so changing a prefix changes each name derived from it.
 */
package org.cybetro.toolkit.gtlf;

public interface GTLFConstants {

	
	/**
	 * Attribute names used on each env-attribute element, one name/value pair per environment
	 * entry.
	 */
	public static final String PARAM_NAME = "name";
	public static final String PARAM_PREFIX = "testlogic.";
	
	/**
	 * Concatenated at initialization, so this is "testlogic.runid"; changing PARAM_PREFIX changes
	 * it too.
	 */
	public static final String UNIQUE_RUN_ID = PARAM_PREFIX + "runid";	
	public static final String PARAM_VALUE = "value";
	/**
	 * Root element name. logHeader opens it through this constant, but logFooter writes the
	 * closing tag as a literal, so renaming this alone would leave the two tags unmatched.
	 */
	public static final String TEST_LOG_ELEMENT = "test-log";

	public static final String HEADER_INFO_ELEMENT = "header-info";
	/**
	 * From PARAM_RUNID through PARAM_RUNMODIFIER, these name attributes that logHeader writes on
	 * the root element, each filled from the matching GTLFHeader getter.
	 */
	public static final String PARAM_RUNID = "runid";
	public static final String PARAM_TESTTYPE = "testtype";
	public static final String PARAM_CHANGE_NO = "changenumber";
	public static final String PARAM_RELEASE = "release";
	public static final String PARAM_LOAD = "load";
	public static final String PARAM_BRANCH = "branch";
	public static final String PARAM_PHASE = "phase";
	public static final String PARAM_ANALYZER = "analyzer";
	public static final String PARAM_HOSTNAME = "hostname";
	public static final String PARAM_TOPTESTFILE = "toptestfile";
	public static final String PARAM_RUNMODIFIER = "runmodifier";
	/**
	 * PARAM_HEAD_ names, with PARAM_HEAD_REFERENCEDPRIMARYRUNID below, label attributes of the
	 * header-info element, which logHeader writes after the global environment block.
	 */
	public static final String PARAM_HEAD_CHKSUM = "checksum";
	public static final String PARAM_HEAD_RESULTCOUNT = "resultcount";
	public static final String PARAM_HEAD_EXECACCOUNT = "execaccount";
	public static final String PARAM_HEAD_EXECDATE = "execdate";
	public static final String PARAM_HEAD_IMPORTERNAME = "importername";
	public static final String PARAM_HEAD_HARNESSTYPE = "harnesstype";
	public static final String PARAM_HEAD_IMPORTINFO = "importinfo";
	public static final String PARAM_HEAD_TESTRUNTYPE = "testruntype";
    public static final String ENV_TIMEZONE = "TimeZone";
    public static final String PARAM_HEAD_REFERENCEDPRIMARYRUNID = "referencedPrimaryRunId"; 

	/**
	 * Element names inside each test-result; test-replication holds an optional info element and a
	 * command-line element with unix and win children.
	 */
	public static final String TEST_RESULT_ELEMENT = "test-result";
	public static final String TEST_REPLICATION_ELEMENT = "test-replication";
	public static final String INFO_ELEMENT = "info";
	public static final String COMMAND_LINE_ELEMENT = "command-line";
	public static final String WIN_ELEMENT = "win";
	public static final String UNIX_ELEMENT = "unix";
	/**
	 * Attributes on the test-result start tag; resultinfo, logicalname, duration, reviewstate and
	 * crlist are written only when their value is present.
	 */
	public static final String PARAM_RESULT_EXECTIME = "exectime";
	public static final String PARAM_RESULT_RESULT = "result";
	public static final String PARAM_RESULT_RESULTINFO = "resultinfo";
	public static final String PARAM_RESULT_ISDONE = "isdone";
	public static final String PARAM_RESULT_LOGICAL_NAME = "logicalname";
	public static final String PARAM_RESULT_DURATION = "duration";
	public static final String PARAM_RESULT_REVIEWSTATE = "reviewstate";
	public static final String PARAM_RESULT_CRLIST = "crlist";
	/**
	 * The test-case child carries the three attributes below: case name, unit and source path.
	 */
	public static final String TEST_CASE_ELEMENT = "test-case";
	public static final String PARAM_TEST_CASE_NAME = "testcasename";
	public static final String PARAM_TEST_UNIT = "testunit";
	public static final String PARAM_TEST_PATH = "testpath";
	/**
	 * environment wraps env-attribute entries, both at run level after the root start tag and
	 * inside each test-result.
	 */
	public static final String ENVIRONMENT_ELEMENT = "environment";
	public static final String ENV_ATT_ELEMENT = "env-attribute";
	public static final String TEST_PARAMETERS_ELEMENT = "test-parameters";
	public static final String EXECUTION_OUTPUT_ELEMENT = "execution-output";
	/**
	 * Attribute on execution-output; when the result has no error name, the writer uses the class
	 * name of its throwable instead.
	 */
	public static final String PARAM_OUTPUT_ERRORNAME = "errorname";
	public static final String OUTPUT_DETAILS_ELEMENT = "output-details";
	public static final String OUTPUT_FILES_ELEMENT = "output-files";
	public static final String PARAM_OUTPUT_FILETYPE = "filetype";
	public static final String PARAM_OUTPUT_URL = "url";
	public static final String REVIEWER_COMMENTS_ELEMENT = "reviewer-comments";
	/**
	 * GTLF_ENV_PREFIX is built on the older prefix, giving "log.gtlf.env.".
	 */
	public static final String OLD_GTLF_ENV_PREFIX = "env.";
	public static final String GTLF_ENV_PREFIX = "log.gtlf." + OLD_GTLF_ENV_PREFIX;

    public static final String FAILURE_VALUE = "FAILURE";
    public static final String SUCCESS_VALUE = "SUCCESS";
    public static final String SKIP_VALUE  = "SKIP";

	public static final String SCRATCH_VALUE = "SCRATCH";
	public static final String TEST_NOT_FOUND_VALUE = "TEST_NOT_FOUND";
	public static final String TIMEOUT_VALUE = "TIMEOUT";
	public static final String ABORT_VALUE = "ABORT";
	public static final int LIMIT_OUTPUT_DETAILS = 3800;
	
	/**
	 * GTLFDocumentWriter strips a prefix with this value from environment keys before writing
	 * them, so "coconut.os" is written as "os".
	 */
	public static final String COCONUT_PARAM_PREFIX = "coconut.";
	
	public static final String TRIM_WARNING = "...More\n [Exceed limit, others are trimmed off.]";
}
