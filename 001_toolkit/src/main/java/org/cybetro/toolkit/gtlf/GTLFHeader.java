/*
 * Mutable holder for the run-level values that GTLFDocumentWriter.logHeader writes: root element
 * attributes, header-info attributes and a map of global environment entries. Each field has a
 * plain getter and setter with no checks, and every field except testType starts null.
 */
package org.cybetro.toolkit.gtlf;

import java.util.Map;

public class GTLFHeader {

	/**
	 * Defaults to "AUTOMATED", so the testtype attribute has a value even if the setter is never
	 * called; setting null removes that default.
	 */
	private String testType = "AUTOMATED";
	/**
	 * These fields feed the header-info element; counts and dates are kept as strings, with no
	 * parsing or validation here.
	 */
	private String execAccount;
	private String execDate;
	private String checksum;
	private String resultCount;
	private String harnessType;
	private String importInfo;
	private String testRunType;
	private String referencedPrimaryRunId;

	/**
	 * These fields feed attributes on the root test-log element.
	 */
	private String release;
	private String load;
	private String branch;
	private String phase;
	private String changeNumber;
	private String analyzer;
	private String hostname;
	private String topTestFile;
	private String runModifier;
	private String runId;

	/**
	 * Raw map; logHeader casts each key and value to String and trims them, so entries must be
	 * non-null Strings.
	 */
	private Map globalEnvironment;

	public String getAnalyzer() {
		return analyzer;
	}

	public void setAnalyzer(String analyzer) {
		this.analyzer = analyzer;
	}

	public String getTestType() {
		return testType;
	}

	public void setTestType(String testType) {
		this.testType = testType;
	}

	public String getBranch() {
		return branch;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public String getChangeNumber() {
		return changeNumber;
	}

	public void setChangeNumber(String changeNumber) {
		this.changeNumber = changeNumber;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getExecAccount() {
		return execAccount;
	}

	public void setExecAccount(String execAccount) {
		this.execAccount = execAccount;
	}

	public String getExecDate() {
		return execDate;
	}

	public void setExecDate(String execDate) {
		this.execDate = execDate;
	}

	/**
	 * Returns the stored map itself, not a copy.
	 */
	public Map getGlobalEnvironment() {
		return globalEnvironment;
	}

	/**
	 * Stores the caller's map itself, so changes made to it before logHeader runs appear in the
	 * output.
	 */
	public void setGlobalEnvironment(Map globalEnvironment) {
		this.globalEnvironment = globalEnvironment;
	}

	public String getHarnessType() {
		return harnessType;
	}

	public void setHarnessType(String harnessType) {
		this.harnessType = harnessType;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getImportInfo() {
		return importInfo;
	}

	public void setImportInfo(String importInfo) {
		this.importInfo = importInfo;
	}

	public String getLoad() {
		return load;
	}

	public void setLoad(String load) {
		this.load = load;
	}

	public String getPhase() {
		return phase;
	}

	public void setPhase(String phase) {
		this.phase = phase;
	}
    
    public String getReferencedPrimaryRunId() {
		return referencedPrimaryRunId;
	}
    
	public void setReferencedPrimaryRunId(String referencedPrimaryRunId) {
		this.referencedPrimaryRunId = referencedPrimaryRunId;
	}

	public String getRelease() {
		return release;
	}

	public void setRelease(String release) {
		this.release = release;
	}

	public String getResultCount() {
		return resultCount;
	}

	public void setResultCount(String resultCount) {
		this.resultCount = resultCount;
	}

	public String getRunId() {
		return runId;
	}

	public void setRunId(String runId) {
		this.runId = runId;
	}

	public String getRunModifier() {
		return runModifier;
	}

	public void setRunModifier(String runModifier) {
		this.runModifier = runModifier;
	}

	public String getTestRunType() {
		return testRunType;
	}

	public void setTestRunType(String testRunType) {
		this.testRunType = testRunType;
	}

	public String getTopTestFile() {
		return topTestFile;
	}

	public void setTopTestFile(String topTestFile) {
		this.topTestFile = topTestFile;
	}
}
