/*
 * Parses JUnit XML report files into a DOM and reports each testcase to the GTLF base class as a
 * start, then an end, failure or skip record. transform walks every testsuite element, and
 * handleTestSuite stores that suite's name and package in fields. handleTestCase, getTestName and
 * getTestUnit read those fields later, so they always describe the suite being walked at that
 * moment. Timestamps are worked backwards from the report file's last-modified time by subtracting
 * the recorded durations of everything that follows a testcase. error and skipped elements placed
 * directly under a suite are reported as skipped tests of their own.
 */
package org.cybetro.toolkit.gtlf.converters.junit;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.cybetro.toolkit.gtlf.converters.AbstractTransformer;
import org.cybetro.toolkit.gtlf.converters.Parameter;
import org.cybetro.toolkit.gtlf.util.GTLFError;
import org.cybetro.toolkit.gtlf.util.xml.DomUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  the junit xml Transformer
 */
public class JUnitTransformer extends AbstractTransformer {

	/**
	 * Joins an error's message and its stack trace in getWrappedError.
	 */
	private static final String NEWLINE = System.getProperty("line.separator");

	//if the value of testunit parameter equals this value, the testunit name is generated via package name. 
	private static final String DYNAMIC_TESTUNIT_OPT = "DYNAMIC_TESTUNIT_RULE_USE_PACKAGE_NAME";

	static final String JUNIT_TESTCASE = "testcase";
	static final String JUNIT_TESTSUITE = "testsuite";
	static final String JUNIT_TESTERROR = "error";
	static final String JUNIT_SKIPPED = "skipped";

	/**
	 * These four fields are set by transform and handleTestSuite and are overwritten for each file
	 * and suite, so the base-class callbacks must run while the matching suite is current.
	 */
	private String testSuite = null;
	private String packageName = null;
	private String junitFileName = null;
	private File sourceFile = null;

	protected void transform(File source) throws Exception {
		this.sourceFile = source;
		this.junitFileName = source.getName();

		// Step 1: get a DocumentBuilderFactory and keep it from resolving
		// external entities and DTDs
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		docBuilderFactory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		// Step 2: get a DocumentBuilder from the factory
		DocumentBuilder docBuilder = null;
		docBuilder = docBuilderFactory.newDocumentBuilder();

		// Step 3: parse the input file and create the in-memory DOM
		Document doc = null;

		doc = docBuilder.parse(source);

		// getElementsByTagName returns matching descendants at any depth in document order, so
		// nested testsuite elements are handled as well.
		NodeList testSuiteNodes = doc.getElementsByTagName(JUNIT_TESTSUITE);
		int length = testSuiteNodes.getLength();
		for (int i = 0; i < length; i++) {
			handleTestSuite(testSuiteNodes.item(i));
		}
	}

	private void handleTestSuite(Node testSuiteNode) {
		NamedNodeMap suiteAttrs = testSuiteNode.getAttributes();
		Node name = suiteAttrs.getNamedItem("name");
		// The suite must carry a name attribute, because getNamedItem returns null when it is
		// absent and getNodeValue is then called on it.
		testSuite = name.getNodeValue();

		Node packagename = suiteAttrs.getNamedItem("package");
		// A suite without a package attribute has no package, whatever the suite before it had.
		packageName = packagename != null ? packagename.getNodeValue() : null;

		NodeList children = testSuiteNode.getChildNodes();
		int size = children.getLength();
		for (int i = 0; i < size; i++) {
			// Only direct children of the suite are examined, and element names are matched
			// case-insensitively.
			if (children.item(i).getNodeName().equalsIgnoreCase(JUNIT_TESTCASE)) {
				Node testcaseNode = children.item(i);
				handleTestCase(testcaseNode);
			}
			String nodeName = children.item(i).getNodeName();
			if (JUNIT_TESTERROR.equalsIgnoreCase(nodeName)
					|| JUNIT_SKIPPED.equalsIgnoreCase(nodeName)) {
				handleNotRunErrorNodeName(children.item(i));
			}
		}
	}

	private void handleNotRunErrorNodeName(Node errorNode) {
		NamedNodeMap attrnutes = errorNode.getAttributes();
		String test = null;
		String message = null;
		String type = null;

		for (int j = 0; j < attrnutes.getLength(); j++) {
			Node attr = attrnutes.item(j);

			if (attr.getNodeName().equals("message")) {
				message = attr.getNodeValue();
			}
			if (attr.getNodeName().equals("type")) {
				type = attr.getNodeValue();
			}
		}

		// Picks the reported test name from the message, then the type, then the literal "Error",
		// so an element with only type="Timeout" is reported as "Timeout".
		test = message == null ? type : message;
		if (test == null) {
			test = "Error";
		}
		GTLFError error = getWrappedError(errorNode);
		// Suite-level entries have no duration, so the file's last-modified time serves as both
		// their start and their end.
		super.gtlfStartTestCase(test, this, sourceFile.lastModified());
		super.gtlfAddSkip(test, error.getMessage(), error.getSTrace(),
				sourceFile.lastModified());
	}

	/**
	 * parse TestCase information in the <testcase> node. Called from
	 * <code>handleTestSuite</code>.
	 * 
	 * @param testcaseNode
	 *            The <code>Node</code> which represents a TestCase
	 */
	private void handleTestCase(Node testcaseNode) {

		String testcaseName = null;
		String className = null;
		long duration = 0;

		NamedNodeMap attrnutes = testcaseNode.getAttributes();
		for (int j = 0; j < attrnutes.getLength(); j++) {
			Node attr = attrnutes.item(j);

			if (attr.getNodeName().equals("name")) {
				testcaseName = attr.getNodeValue();
			}
			if (attr.getNodeName().equals("classname")) {
				className = attr.getNodeValue();
			}
			if (attr.getNodeName().equals("time")) {
				// Converts seconds to milliseconds and truncates, so time="1.2345" gives 1234; a
				// non-numeric value throws NumberFormatException.
				duration = (long) (1000 * Double.parseDouble(attr.getNodeValue()));
			}
		}
		// Falls back to package plus suite name: package "org.a" with suite "FooTest" gives
		// "org.a.FooTest", and with no package just "FooTest".
		if (className == null || className.trim().length() == 0) {
			className = packageName != null ? packageName + "." + testSuite
					: testSuite;
		}
		String fullName = className + "." + testcaseName;

		super.gtlfStartTestCase(className, testcaseName, this,
				getTestCaseStartTime(testcaseNode));

		// The first failure, error or skipped child decides the result, whether or not the report
		// is indented. A testcase without one ends without a result.
		Node errorNode = DomUtils.getFirstChild(testcaseNode, "failure", "error", "skipped");

		if (errorNode == null) {
			// A testcase with no failure, error or skipped child is ended with a null error.
			super.gtlfEndTestCase(fullName, null, getTestCaseEndTime(testcaseNode));
		} else {
			handleErrorNode(errorNode, fullName, duration);
		}
	}

	private GTLFError getWrappedError(Node errorNode) {
		NamedNodeMap attrnutes = errorNode.getAttributes();
		String errorType = "";
		String message = "";
		String stackTrace = "Unknown source";

		for (int j = 0; j < attrnutes.getLength(); j++) {
			Node attr = attrnutes.item(j);

			if (attr.getNodeName().equals("message")) {
				message = attr.getNodeValue();
			}
			if (attr.getNodeName().equals("type")) {
				errorType = attr.getNodeValue();
			}
		}

		if (errorNode.hasChildNodes()) {
			// Only the first child's text is used as the trace, which for element content such as
			// failure text is the text node itself.
			Node stackNode = errorNode.getChildNodes().item(0);
			stackTrace = stackNode.getTextContent();
		}

		GTLFError wrappedError = new GTLFError(errorType,
				message + NEWLINE + stackTrace);
		return wrappedError;
	}

	private void handleErrorNode(Node errorNode, String fullName, long duration) {
		GTLFError wrappedError = getWrappedError(errorNode);

		// failure maps to a GTLF failure, while error and skipped both map to a skip, timed at the
		// end of the owning testcase.
		if (errorNode.getNodeName().equals("failure")) {
			super.gtlfAddFailure(fullName, wrappedError.getMessage(),
					wrappedError.getSTrace(), getTestCaseEndTime(errorNode
							.getParentNode()));
		} else if (errorNode.getNodeName().equals("error")
				|| errorNode.getNodeName().equals("skipped")) {
			super.gtlfAddSkip(fullName, wrappedError.getMessage(), wrappedError
					.getSTrace(), getTestCaseEndTime(errorNode.getParentNode()));
		}
	}

	/**
	 * Walks backwards from the file's modification time. With mtime 100000 ms and suite testcases
	 * A (1.0 s), B (2.5 s) and C (0.5 s), the end time of A is 100000 - 500 - 2500 = 97000, before
	 * any later suites are subtracted.
	 */
	private long getTestCaseEndTime(Node testCaseNode) {
		long endTime = sourceFile.lastModified();
		// 1. consider the testcases before current testcase in current testsuite.
		Node currentSuiteNode = testCaseNode.getParentNode();
		NodeList children = currentSuiteNode.getChildNodes();
		for (int i = children.getLength() - 1; i >= 0; i--) {
			if (children.item(i).getNodeName().equalsIgnoreCase(JUNIT_TESTCASE)) {
				Node curr = children.item(i);
				long currDur = 0;
				// The loop scans from the last child and stops here, so only testcases after the
				// current one are subtracted.
				if (curr.equals(testCaseNode)) {
					break;
				}
				String time = this.getAttrValue("time", curr);
				if (time != null) {
					currDur = (long) (1000 * Double.parseDouble(time));
				}
				endTime = endTime - currDur;
			}
		}
		//2. consider the testsuites after current testsuite
		Node suite = currentSuiteNode.getNextSibling();
		// Every testsuite sibling after the current suite is subtracted too; whitespace text
		// siblings fail the name check and are skipped.
		while (suite != null) {
			if (suite.getNodeName().equalsIgnoreCase(JUNIT_TESTSUITE)) {
				String time = this.getAttrValue("time", suite);
				if (time != null) {
					long suiteDur = (long) (1000 * Double.parseDouble(time));
					endTime = endTime - suiteDur;
				}
			}
			suite = suite.getNextSibling();
		}

		return endTime;
	}

	private long getTestCaseStartTime(Node testCaseNode) {
		String time = this.getAttrValue("time", testCaseNode);
		long duration = 0;
		if (time != null) {
			duration = (long) (1000 * Double.parseDouble(time));
		}
		// Start time is end time minus the testcase's own duration, so A in the example starts at
		// 97000 - 1000 = 96000.
		return getTestCaseEndTime(testCaseNode) - duration;
	}

	/**
	 * Matches attribute names case-insensitively and returns the first hit, or null when there are
	 * no attributes, as on non-element nodes.
	 */
	private String getAttrValue(String attrName, Node node) {
		String value = null;
		NamedNodeMap attrs = node.getAttributes();
		if (attrs != null) {
			for (int j = 0; j < attrs.getLength(); j++) {
				Node attr = attrs.item(j);
				if (attr.getNodeName().equalsIgnoreCase(attrName)) {
					value = attr.getNodeValue();
					break;
				}
			}
		}
		return value;
	}

	protected String getLocation(String testcase, Object metaData) {
		return this.sourceFile.getAbsolutePath();
	}

	protected String getTestName(String testcase, Object metaData) {
		return testSuite;
	}

	/**
	 * A testunit parameter holding the sentinel value selects the package-derived name, any other
	 * value is used as given, and with no parameter the report's file name is used.
	 */
	protected String getTestUnit(String testcase, Object metaData) {
		Parameter p = super.getParam("testunit");
		String value;
		if (p != null) {
			value = p.getValue();
			if (DYNAMIC_TESTUNIT_OPT.equals(value)) {
				return getPackageName();
			} else
				return p.getValue();
		}
		return this.junitFileName;
	}

	protected String getTypeDetails(String testcase, Object metaData) {
		return "junitxml";
	}

	private String getPackageName() {
		String fullName = packageName != null ? packageName + "." + testSuite
				: testSuite;
		int index = fullName.lastIndexOf('.');
		// Drops the last dotted segment, so "org.a.FooTest" gives "org.a". A name without a dot,
		// or whose last dot sits at position 0 or 1 or at the very end, is returned whole, so
		// "a.B" stays "a.B".
		if (index > 1 && index < fullName.length() - 1) {
			return fullName.substring(0, index);
		} else
			return fullName;
	}
}
