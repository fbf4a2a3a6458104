package org.cybetro.toolkit.gtlf;

import java.io.File;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.cybetro.toolkit.gtlf.util.DateUtils;
import org.cybetro.toolkit.gtlf.util.DomAsMap;
import org.cybetro.toolkit.gtlf.util.GTLFHelper;
import org.cybetro.toolkit.gtlf.util.LibUtils;
import org.cybetro.toolkit.gtlf.util.ParamValidator;
import org.cybetro.toolkit.gtlf.util.xml.DomUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Class that represents a GTLF document. The GTLFDocument class consists of a root document element,
 * a Map of the test environment attached to the log, and a Map representing the log specific
 * attributes such as test release, date, cycle, etc.
 */
public class GTLFDocument implements GTLFConstants, LogDocument {

	public static String sep = System.getProperty("line.separator");
	private Document root = null;
	private Map environment = null;
	private Map testLog = null;
	private Map headerInfo = null;
	private String name = "";
	private File sourceFile = null;
	private boolean verbose = false;
	private TimeZone timezone = null;

	/**
	 * Each document owns a clone, so setTimezone and the zone reset during reordering never touch
	 * the format DateUtils hands out.
	 */
	private DateFormat gtlfTimeFormat = (DateFormat) DateUtils.getGtlfDateFormat().clone();

	/**
	 * Constructor that instantiates a DOM Document from an input stream
	 *
	 * @param is
	 *            InputSource containing a GTLF document
	 * @throws Exception
	 */
	public GTLFDocument(InputSource is) throws Exception {
		// This constructor leaves the name "" and sourceFile null.
		boolean validate = true;
		root = DomUtils.instantiateDom(is, validate);
		initHeaders();
		// default to local time zone
		timezone = DateUtils.LOCAL_TIME_ZONE;
		gtlfTimeFormat.setTimeZone(timezone);
	}

	/**
	 * Constructor that instantiates a DOM Document from a File
	 *
	 * @param f
	 *            File containing a GTLF document
	 * @throws Exception
	 */
	public GTLFDocument(File f) throws Exception {
		boolean validate = true;
		root = DomUtils.instantiateDom(f, validate);
		environment = getTestEnvironment(root.getDocumentElement());
		initHeaders();
		sourceFile = f;
		setName(f.getName());
		timezone = DateUtils.LOCAL_TIME_ZONE;
		gtlfTimeFormat.setTimeZone(timezone);
	}

	/**
	 * Constructor that instantiates a DOM Document from a File
	 *
	 * @param f
	 *            File containing a GTLF document
	 * @param validateAgainstDTD
	 *            flag indicating if xml should be validated against the standard GTLF DTD
	 * @throws Exception
	 */
	public GTLFDocument(File f, boolean validateAgainstDTD) throws Exception {
		root = DomUtils.instantiateDom(f, validateAgainstDTD);
		environment = getTestEnvironment(root.getDocumentElement());
		initHeaders();
		sourceFile = f;
		setName(f.getName());
		timezone = DateUtils.LOCAL_TIME_ZONE;
		gtlfTimeFormat.setTimeZone(timezone);
	}

	/**
	 * Getter method that returns the log name
	 *
	 * @return String log name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Setter method for log name
	 *
	 * @param inName
	 *            String log name
	 */
	public void setName(String inName) {
		name = inName;
	}

	/**
	 * Getter method for the entire GTLF document represented by this instance
	 *
	 * @return Document Object
	 */
	public Document getRoot() {
		return root;
	}

	/**
	 * Getter method for the environment information represented as a Map
	 *
	 * @return Map representation of the test environment as described in the GTLF document
	 */
	public Map getEnvironment() {
		return environment;
	}

	/**
	 * Getter method for the header-info attributes
	 *
	 * @return Map representation of the header-info
	 */
	public Map getHeaderInfoAttributes() {
		return headerInfo;
	}

	/**
	 * Getter method for the test-log attributes
	 *
	 * @return Map representation of the test-log
	 */
	public Map getTestLogAttributes() {
		return testLog;
	}

	/**
	 * Set the time zone to display, and apply it to the GTLF time format of this document
	 * 
	 * @param tz
	 */
	public void setTimezone(TimeZone tz) {
		// Any zone other than the local one makes every later merge reorder and renormalise this
		// document.
		this.timezone = tz;
		this.gtlfTimeFormat.setTimeZone(tz);
	}

	public TimeZone getTimezone() {
		return this.timezone;
	}

	/**
	 * This returns the live format, so a caller's changes affect how this document parses and
	 * orders exectimes.
	 */
	public DateFormat getGtlfTimeFormat() {
		return this.gtlfTimeFormat;
	}

	/**
	 * Discover if the test log represented by this instance has the required tag value
	 * configuration to qualify it for a specific query expressed as a ParamValidator instance.
	 *
	 * @param validator
	 *            ParamValidator instance representing the necessary tag value pairs as part of a
	 *            query
	 * @return true if the log tags meet the requirements of the query, false otherwise
	 */
	public boolean validateHeader(ParamValidator validator) {
		// Key precedence runs header-info over test-log over environment. A key present in both
		// environment and header-info is validated with the header-info value.
		Map m = new HashMap();

		// Note that precedence of attributes is important: later maps overwrite earlier ones
		// on shared keys
		m.putAll(getEnvironment());
		m.putAll(getTestLogAttributes());
		m.putAll(getHeaderInfoAttributes());

		boolean FailOnUndeclaredParams = true;
		String message = "GTLF Header: " + sep + m.toString() + sep;
		validator.setValidatingSubject(message);

		return validator.validate(m, FailOnUndeclaredParams);
	}

	/**
	 * Discover if the test results in the log represented by this instance have the required tag
	 * configuration to qualify it for a specific query expressed as a ParamValidator instance.
	 *
	 * @param validator
	 *            ParamValidator instance representing the necessary tag value pairs as part of a
	 *            query
	 * @return true if every test result in the log meets the requirements of the query, false
	 *         otherwise
	 */
	public boolean validateResults(ParamValidator validator) {
		// Because of the short-circuit, validator.validate is not called for any result after the
		// first failure. A log with no results is valid.
		boolean status = true;

		List result_list = getGTLFResultObjects();

		Iterator iter = result_list.iterator();
		while (iter.hasNext()) {
			GTLFInternalTestResult result = (GTLFInternalTestResult) iter.next();
			validator.setValidatingSubject(result.getIdentifier());
			// FAIL ON UNKNOWN PARAM.
			boolean FailOnUndeclaredParams = true;
			status = status && validator.validate(result.toMap(), FailOnUndeclaredParams);
		}
		return status;
	}

	/**
	 * Construct and return a List of GTLFTestResult objects by parsing this log instance.
	 *
	 * @return a List containing GTLFTestResult objects
	 */
	public List getGTLFResultObjects() {
		// These are all test-result elements at any depth, in document order. Each gets this
		// document's format before init, so exectimes are read in this document's zone.
		NodeList resultNodes = getRoot().getElementsByTagName("test-result");
		int numresults = resultNodes.getLength();
		List result_list = new ArrayList();
		for (int i = 0; i < numresults; i++) {
			GTLFInternalTestResult result = new GTLFInternalTestResult();
			result.setTimeFormat(gtlfTimeFormat);
			result.init(resultNodes.item(i));
			result_list.add(result);
		}
		return result_list;
	}

	/**
	 * Merges the given GTLFDocument (inGTLF) into the current GTLFDocument, validating both
	 * documents and excluding no results.
	 *
	 * @param inGTLF
	 *            GTLFDocument to be merged into this instance.
	 */
	public void merge(GTLFDocument inGTLF) {
		merge(inGTLF, true, true, null);
	}

	public void merge(GTLFDocument inGTLF, Set excludes) {
		merge(inGTLF, true, true, excludes);
	}

	/**
	 * This method takes a GTLFDocument (inGTLF) as an argument and merges it with the current
	 * GTLFDocument. The merger process is as follows:
	 * <ol>
	 * <li> If this GTLF Document does not have an environment node, but the coming in doc has, copy
	 * the node from the inGTLF to this
	 * <li> Re-order test results in the two GTLF files by execution time if requested
	 * <li> Results that are duplicates (same logicalname, testcasename and result, close exectime)
	 * are merged into the current result
	 * <li> Results that are the same test point (same logicalname, testcasename and testunit) but
	 * have different results: the one with the later execution time is kept and a warning is
	 * logged
	 * <li> Other input results are inserted by execution time, or appended at the end
	 * </ol>
	 *
	 * @param inGTLF
	 *            GTLFDocument to be merged into this instance.
	 * @param validateThisGTLF
	 *            indicate if it's necessary to validate this GTLF Document and fix out-of-order or
	 *            invalid time
	 * @param validateInGTLF
	 *            indicate if it's necessary to validate the coming GTLF Document and fix
	 *            out-of-order or invalid time
	 * @param excludes
	 *            set of test results which will not be contained in the output
	 */
	public void merge(GTLFDocument inGTLF, boolean validateThisGTLF, boolean validateInGTLF, Set excludes) {
		// Both documents must contain a header-info element; a missing harnesstype attribute
		// yields "".
		String currHarnessType = getHarnessType(this);
		String inHarnessType = getHarnessType(inGTLF);

		/*
		 * Put the input gtlf test-environment node to the current XML if there wasn't one
		 */
		if ((environment == null || environment.isEmpty()) && (inGTLF.getEnvironment() != null)
				&& (!inGTLF.getEnvironment().isEmpty())) {
			// The input environment is copied deep and placed before header-info inside test-log.
			// The environment map is then rebuilt from the document element's direct children.
			Node envNode = inGTLF.getRoot().getElementsByTagName("environment").item(0);
			Node newNode = getRoot().importNode(envNode, true);
			Node header_info = getRoot().getElementsByTagName("header-info").item(0);
			Element test_log = (Element) root.getElementsByTagName("test-log").item(0);
			test_log.insertBefore(newNode, header_info);
			environment = getTestEnvironment(getRoot().getDocumentElement());
		}
		/*
		 * reorder results and fix invalid exectimes where needed
		 */
		if (validateThisGTLF && needOrderByTimeOrFixInvalidTime(this, getGtlfTimeFormat())) {
			reorderAndFixInvalidTime(this, getGtlfTimeFormat());
		}

		if (validateInGTLF && needOrderByTimeOrFixInvalidTime(inGTLF, inGTLF.getGtlfTimeFormat())) {
			reorderAndFixInvalidTime(inGTLF, inGTLF.getGtlfTimeFormat());
		}

		// This holds nodes of this document already matched as the same test point by an earlier
		// input result, so two input results never both land on one node. The duplicate branch
		// does not add to it.
		Set usedTestPointsSet = new HashSet();
		// After reordering, input results arrive in ascending exectime. The insertion search for
		// each input result can therefore resume where the previous one inserted, rather than at
		// index 0.
		int currInsPos = 0;
		// for each result in the input DB
		NodeList inChildren = inGTLF.getRoot().getElementsByTagName("test-result");
		for (int i = 0, iL = inChildren.getLength(); i < iL; i++) {
			Node currentInNode = inChildren.item(i);

			// Without validation, the input still gets its exectime normalised one result at a
			// time, so comparisons see a single format. This rewrites the attribute in inGTLF
			// itself.
			if (!validateInGTLF) {
				formatTime(currentInNode, inGTLF.getGtlfTimeFormat());
			}

			if (shouldBeExcluded(currentInNode, excludes)) {
				continue;
			}

			Map tempMap = new HashMap();
			DomUtils.treeAttributesToMap(currentInNode, tempMap);
			String currentInName = (String) tempMap.get("testcasename");

			// check if already exists in this DB
			String currentInResult = getAttributeValue(currentInNode, "result");

			// This list is re-read for every input result because the insert, append and replace
			// calls below change this document's results.
			NodeList children = getRoot().getElementsByTagName("test-result");
			boolean foundSameResult = false;
			boolean resultHandled = false;

			// Duplicates are checked before the same-test-point case, and the first match in
			// document order wins.
			for (int k = 0, kL = children.getLength(); k < kL; k++) {
				Node currentNode = children.item(k);
				if (shouldBeExcluded(currentNode, excludes)) {
					// The live list shrinks, so the next result now sits at this index.
					removeNode(currentNode);
					k--;
					kL--;
					continue;
				}

				// if this node has already been used by another test point
				if (usedTestPointsSet.contains(currentNode)) {
					continue;
				}

				if (areDuplicates(currentInNode, inGTLF, currentNode, this)) {
					if (verbose)
						LibUtils.log("Merging duplicates ... " + currentInName);

					/* Update exec time and duration, unless a JUnit log would take them from a non-JUnit one. */
					String exectime = getAttributeValue(currentInNode, "exectime");
					String duration = getAttributeValue(currentInNode, "duration");
					// Times are copied only when the input has a non-blank exectime. A JUnit log
					// never takes its times from a non-JUnit one; for example, a JUnit current log
					// with a non-JUnit input keeps its own exectime and duration.
					if ((exectime != null) && (exectime.trim().length() > 0)
							&& !(currHarnessType.equals("JUnit") && !inHarnessType.equals("JUnit"))) {
						setAttributeValue(currentNode, "exectime", exectime);
						setAttributeValue(currentNode, "duration", duration);
					}

					// for junit, take the logicalname of the incoming result
					if (currHarnessType.equals("JUnit")) {
						setAttributeValue(currentNode, "logicalname", getAttributeValue(currentInNode, "logicalname"));
					}

					/* For sucdif, prefer the one with non-null type-details value */
					if ("sucdif".equals(getTypeDetailsValue(currentInNode))) {
						String currentTypeDetails = getTypeDetailsValue(currentNode);
						if (currentTypeDetails == null || "gtlf".equals(currentTypeDetails)) {
							replaceNode(currentInNode, currentNode);
						}
					}
					resultHandled = true;
					break;
				} else {
					foundSameResult = equalTestPoints(inGTLF, currentInNode, this, currentNode);
					if (foundSameResult) {
						// mark test point (in current DB) being used, so we won't process that again
						// in case there are
						// another test point in in-obj that is considered
						// equal
						usedTestPointsSet.add(currentNode);
						String currentResult = getAttributeValue(currentNode, "result");

						if (verbose)
							LibUtils.log("Considering merging... " + currentInName);

						if (currentResult.equals(currentInResult)) {
							/* nothing to do if result is same in two logs */
							LibUtils.log("[logicalname]"
									+ getLogicalName(currentNode) + " has same result in both logs: "
									+ name + " and " + inGTLF.getName()
									+ ", so no merging will happen");
						} else {
							/*
							 * Keep the result with the later execution time
							 */
							String toDiscardName = inGTLF.getName();
							// A positive value means the input is later, so it replaces the
							// current node. An empty or unparseable exectime counts as earliest,
							// so a result with a valid time always wins over one without.
							if (compareByExecTime(currentInNode, inGTLF.getGtlfTimeFormat(), currentNode,
									gtlfTimeFormat) > 0) {
								replaceNode(currentInNode, currentNode);
								toDiscardName = getName();
							}
							LibUtils.log("[Warning] [logicalname]"
									+ getLogicalName(currentNode) + " has different result in logs: "
									+ name + " and " + inGTLF.getName()
									+ ", will discard the one in " + toDiscardName);
						}
						resultHandled = true;
						break;
					}
				} /* current key not equal to requested result key */
			} /* end for */
			if (resultHandled) {
				continue;
			}
			// An unparseable input time gives -1 and the result is appended. It is also appended
			// when this log has no results, or when it is not earlier than this log's last result.
			long currentInExectime = getTime(currentInNode, inGTLF);
			if (currentInExectime != -1 && children.getLength() != 0
					&& currentInExectime < getTime(children.item(children.getLength() - 1))) {
				// search for the right position from the insert point
				for (int k = currInsPos, kL = children.getLength(); k < kL; k++) {
					Node currentNode = children.item(k);

					if (compareByExecTime(currentInNode, inGTLF.getGtlfTimeFormat(), currentNode,
							gtlfTimeFormat) < 0) {
						if (verbose) {
							LibUtils.log("need to insert: " + currentInName);
							LibUtils.log("Will insert node "
									+ currentInNode.getAttributes().getNamedItem("logicalname").getNodeValue()
									+ " before: "
									+ currentNode.getAttributes().getNamedItem("logicalname").getNodeValue());
						}
						insertNode(currentInNode, currentNode);
						// The inserted node now sits at index k, so the next search starts at it.
						currInsPos = k;
						break;
					}
				} /* end for */
			} else {
				if (verbose) {
					LibUtils.log("need to append: " + currentInName);
					LibUtils.log("Will append node: " + currentInNode.getNodeName());
				}
				appendNode(currentInNode);
			}
		} /* end for loop on in-objs */

		// The header counts are recomputed once, after all inserts, replacements and removals.
		updateResultCountAttributes();
	}

	/**
	 * A null or empty set excludes nothing, and entries that are not GTLFTestResult are skipped. A
	 * match needs all eight fields in isIdenticalResult to be equal.
	 */
	private static boolean shouldBeExcluded(Node currentNode, Set excludes) {
		if (excludes == null || excludes.size() == 0) {
			return false;
		}

		GTLFInternalTestResult result = new GTLFInternalTestResult();
		result.init(currentNode);
		Iterator it = excludes.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (!(o instanceof GTLFTestResult)) {
				continue;
			}
			GTLFTestResult exclude = (GTLFTestResult) o;
			if (isIdenticalResult(result, exclude)) {
				return true;
			}
		}

		return false;
	}

	private static boolean isIdenticalResult(GTLFTestResult r1, GTLFTestResult r2) {
		return (areEqual(r1.getTestCaseName(), r2.getTestCaseName())
				&& areEqual(r1.getTestUnitName(), r2.getTestUnitName())
				&& areEqual(r1.getLogicalName(), r2.getLogicalName())
				&& areEqual(r1.getStatus(), r2.getStatus())
				&& areEqual(r1.getExecTime(), r2.getExecTime())
				&& areEqual(r1.getDuration(), r2.getDuration())
				&& areEqual(r1.getSourcePath(), r2.getSourcePath())
				&& areEqual(r1.getErrorName(), r2.getErrorName()));
	}

	/**
	 * Two nulls are equal, while a null and a non-null are not.
	 */
	private static boolean areEqual(String s1, String s2) {
		if (s1 != null && s2 != null) {
			return s1.equals(s2);
		} else if (s1 == null && s2 == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the first test-case descendant is read. This returns null for a non-element node, a
	 * missing test-case or a missing type-details attribute.
	 */
	private static String getTypeDetailsValue(Node resultNode) {
		if (!(resultNode instanceof Element)) {
			return null;
		}
		Node testcaseNode = ((Element) resultNode).getElementsByTagName("test-case").item(0);
		if (testcaseNode == null) {
			return null;
		}
		Node typeDetails = testcaseNode.getAttributes().getNamedItem("type-details");
		return (typeDetails == null) ? null : typeDetails.getNodeValue();
	}

	private static String getHarnessType(LogDocument doc) {
		String type = "";
		Node headerInfo = doc.getRoot().getElementsByTagName("header-info").item(0);
		Node attr = headerInfo.getAttributes().getNamedItem("harnesstype");
		if (attr != null) {
			type = attr.getNodeValue();
		}

		return (type == null) ? "" : type;
	}

	/**
	 * The document element is never replaced. inNode is imported deep, so it may come from another
	 * document.
	 */
	private void replaceNode(Node inNode, Node oldNode) {

		if (oldNode == getRoot().getDocumentElement()) {
			return;
		}

		Node parent = oldNode.getParentNode();

		Node newNode = getRoot().importNode(inNode, true);
		parent.replaceChild(newNode, oldNode);
	}

	/**
	 * This stops at the first unparseable exectime or the first time lower than its predecessor.
	 * Equal times count as in order; for example, 10:00, 10:00, 09:59 returns true at the third
	 * result. An empty log returns false.
	 */
	private boolean needOrderByTimeOrFixInvalidTime(LogDocument d, DateFormat f) {
		// gtlf input in a time zone other than the local one always needs fixing
		if (d instanceof GTLFDocument) {
			GTLFDocument gtlfDoc = (GTLFDocument) d;
			if (!gtlfDoc.getTimezone().equals(DateUtils.LOCAL_TIME_ZONE)) {
				return true;
			}
		}
		// tl or gtlf input in local time zone, but it could be out of time
		// order
		NodeList children = d.getRoot().getElementsByTagName("test-result");
		if (children == null || children.getLength() == 0) {
			return false;
		}
		long lastExectime = -1;
		for (int i = 0, iL = children.getLength(); i < iL; i++) {
			Node node = children.item(i);
			long currExectime = getTime(node, f);
			if (currExectime == -1) {
				return true;
			} else if (lastExectime == -1 || currExectime >= lastExectime) {
				// in order so far
				lastExectime = currExectime;
			} else {
				return true;
			}
		} // end for loop
		return false;
	}

	private long getTime(Node testResult) {
		return getTime(testResult, this);
	}

	/**
	 * The document's GTLF format is tried first and the TL format second. A LogDocument that is
	 * not a GTLFDocument gets a fresh clone, so the shared default format's time zone is never
	 * changed.
	 */
	private long getTime(Node testResult, LogDocument doc) {
		long time = 0;
		// GTLF should always first try to use the gtlfTimeFormat based on the
		// specified display timezone
		DateFormat gtlfFormat = gtlfTimeFormat;
		if (doc instanceof GTLFDocument) {
			gtlfFormat = ((GTLFDocument) doc).getGtlfTimeFormat();
		} else {
			gtlfFormat = (DateFormat) (DateUtils.getGtlfDateFormat().clone());
			gtlfFormat.setTimeZone(doc.getTimezone());
		}
		time = getTime(testResult, gtlfFormat);
		if (time < 0) {
			time = getTime(testResult, DateUtils.getTlDateFormat());
		}
		return time;
	}

	/**
	 * The result is 0 when the exectime attribute or its value is absent, -1 when it cannot be
	 * parsed, and epoch milliseconds otherwise. A 0 is not told apart from a real epoch time.
	 */
	private static long getTime(Node testResult, DateFormat f) {
		Node attr = testResult.getAttributes().getNamedItem("exectime");
		if (attr != null) {
			String timeStr = attr.getNodeValue();
			if (timeStr == null) {
				return 0;
			}
			try {
				Date time = f.parse(timeStr);
				return time.getTime();
			} catch (Exception e) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * The duration is integer text and follows the same convention: 0 when absent and -1 when
	 * unparseable.
	 */
	private static long getDuration(Node testResult) {
		Node attr = testResult.getAttributes().getNamedItem("duration");
		if (attr != null) {
			String timeStr = attr.getNodeValue();
			if (timeStr == null) {
				return 0;
			}
			try {
				return Long.parseLong(timeStr);
			} catch (Exception e) {
				// -1 marks an invalid duration
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Every exectime is first normalised through f, then the results are sorted by parsed time,
	 * then the sorted copies are written back into the original positions. Collections.sort is
	 * stable, so results with equal times keep their document order.
	 */
	private void reorderAndFixInvalidTime(LogDocument log, DateFormat f) {
		Document d = log.getRoot();
		final NodeList children = d.getElementsByTagName("test-result");

		List sortList = new ArrayList();
		for (int i = 0, iL = children.getLength(); i < iL; i++) {
			Node node = children.item(i);
			formatTime(node, f);
			sortList.add(node);
		}

		// reset time zone to that of the default GTLF format for comparison
		f.setTimeZone(DateUtils.getGtlfDateFormat().getTimeZone());
		// The time zone change to f outlasts this call. When f is a document's own format, later
		// parsing in that document uses the default GTLF zone.
		Collections.sort(sortList, new Comparator() {
			public int compare(Object o1, Object o2) {
				if (!(o1 instanceof Node) || !(o2 instanceof Node)) {
					return 0;
				}
				Node node1 = (Node) o1;
				long key1 = getTime(node1);

				Node node2 = (Node) o2;
				long key2 = getTime(node2);

				if (key1 > key2) {
					return 1;
				} else if (key1 == key2) {
					return 0;
				} else {
					return -1;
				}
			}
		});

		for (int i = 0, iL = children.getLength(); i < iL; i++) {
			Node node = children.item(i);
			// A deep copy is imported because passing a node still in the tree to replaceChild
			// would first move it and shift the live list. Each test-result must be a direct child
			// of the document element.
			Node newNode = d.importNode((Node) sortList.get(i), true);
			d.getDocumentElement().replaceChild(newNode, node);
		}
	}

	/**
	 * This expects an exectime attribute on the node. A value ending in " +hhmm" or " -hhmm" is TL
	 * time and is reformatted with f; any other value is parsed with f and re-emitted in the
	 * default GTLF format.
	 */
	private void formatTime(Node node, DateFormat f) {
		String exectime = node.getAttributes().getNamedItem("exectime").getNodeValue();
		String timezonePt = null;
		String timePt = exectime;

		// time, optionally followed by a +xxxx/-xxxx zone offset
		if (exectime.substring(exectime.lastIndexOf(" ") + 1).matches("[+-]\\d{4}")) {
			timePt = exectime.substring(0, exectime.lastIndexOf(" "));
			timezonePt = exectime.substring(exectime.lastIndexOf(" ") + 1);
		}

		// The fraction after the last '.' is padded to three digits, so ".5" becomes ".500" and
		// ".45" becomes ".450".
		for (int i = timePt.substring(timePt.lastIndexOf(".") + 1).length(); i < 3; i++) {
			timePt = timePt + "0";
		}

		// this is TL time format
		if (timezonePt != null) {
			exectime = timePt + " " + timezonePt;
			try {
				Date time = DateUtils.parseTlTime(exectime);
				exectime = f.format(time);
			} catch (Exception e) {
				if (verbose) {
					LibUtils.log("exectime '" + exectime + "' invalid in " + node.getOwnerDocument().getDocumentURI());
				}
				// On failure the padded text is written back, so later parsing reports it as
				// invalid with -1.
				exectime = timePt; // keep the padded time part
			}
		} // this is GTLF time format
		else {
			try {
				Date time = f.parse(exectime);
				exectime = DateUtils.formatGtlfTime(time);
			} catch (Exception e) {
				if (verbose) {
					LibUtils.log("exectime '" + exectime + "' invalid in " + node.getOwnerDocument().getDocumentURI());
				}
				exectime = timePt;
			}
		}

		node.getAttributes().getNamedItem("exectime").setNodeValue(exectime);
	}

	/**
	 * Result-oriented diff implementation. This method compares this log with the argument log
	 * result by result and reports the test points whose results differ. The sequence in which
	 * results are written may differ between the logs, so the argument log is searched for each
	 * result of this log.
	 *
	 * @param inGTLF
	 *            log instance against which this log should be compared
	 */
	public void diffResults(GTLFDocument inGTLF) {
		diffResults(inGTLF, new PrintWriter(System.out));
	}

	/**
	 * Result-oriented diff implementation that outputs to the PrintWriter. This method compares
	 * this log with the argument log result by result and reports the test points whose results
	 * differ. The sequence in which results are written may differ between the logs, so the
	 * argument log is searched for each result of this log.
	 *
	 * @param inGTLF
	 *            log instance against which this log should be compared
	 * @param pw
	 *            PrintWriter instance that will receive the differences
	 */
	public void diffResults(GTLFDocument inGTLF, PrintWriter pw) {
		// Lines under "<<<" describe this log's result and lines under ">>>" describe the input
		// log's result.
		String missingFromThis = ">>>>>>>>>>>>>>>";
		String missingFromIn = "<<<<<<<<<<<<<<<";

		Set inUsedTestPointsSet = new HashSet();

		pw.println("Running result diff between " + getName() + " and " + inGTLF.getName());

		NodeList nl = getRoot().getElementsByTagName("test-result");
		// Each input result is paired at most once. Results without a partner produce no output
		// here; they are what diffTestPoints reports.
		for (int i = 0, iL = nl.getLength(); i < iL; i++) {
			Node n = nl.item(i);
			NodeList inNl = inGTLF.getRoot().getElementsByTagName("test-result");
			for (int j = 0, jL = inNl.getLength(); j < jL; j++) {
				Node in = inNl.item(j);
				if (!inUsedTestPointsSet.contains(in)) {
					if (equalTestPoints(this, n, inGTLF, in)) {
						inUsedTestPointsSet.add(in);
						String r = getAttributeValue(n, "result");
						String inr = getAttributeValue(in, "result");

						if (!(r.equals(inr))) {
							StringBuffer buf = new StringBuffer();
							GTLFInternalTestResult res = new GTLFInternalTestResult();

							res.setTimeFormat(this.gtlfTimeFormat);
							res.init(n);
							buf.append(missingFromIn).append(sep).append(res.getShortIdentifier()).append(sep);

							res.setTimeFormat(inGTLF.getGtlfTimeFormat());
							res.init(in);
							buf.append(missingFromThis).append(sep).append(res.getShortIdentifier()).append(sep);

							pw.print(buf.toString());
							pw.flush();
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Test-Point-oriented diff implementation. This method compares the test points in this log
	 * with the argument log. The assumption in this implementation is that the sequence in which
	 * results are written to the log may change between subsequent runs and so we employ a 2nd
	 * iteration over the arguement log to determine if there is a test point missing.
	 *
	 * @param inGTLF
	 *            log instance against which this log should be compared
	 */
	public void diffTestPoints(GTLFDocument inGTLF) {
		diffTestPoints(inGTLF, new PrintWriter(System.out));
	}

	/**
	 * Test-Point-oriented diff implementation that outputs to the PrintWriter argument. This method
	 * compares the test points in this log with the argument log. The assumption in this
	 * implementation is that the sequence in which results are written to the log may change
	 * between subsequent runs and so we employ a 2nd iteration over the arguement log to determine
	 * if there is a test point missing.
	 *
	 * @param inGTLF
	 *            log instance against which this log should be compared
	 * @param pw
	 *            PrintWriter instance that will receive the differences
	 */
	public void diffTestPoints(GTLFDocument inGTLF, PrintWriter pw) {
		String missingFromThis = ">>>>>>>>>>>>>>>";
		String missingFromIn = "<<<<<<<<<<<<<<<";

		// Every node matched as the same test point is removed from these sets, so only unpaired
		// results are written.
		Set testPointsSet = loadSet(getRoot().getElementsByTagName("test-result"));
		Set inTestPointsSet = loadSet(inGTLF.getRoot().getElementsByTagName("test-result"));

		Set usedTestPointsSet = new HashSet();
		Set inUsedTestPointsSet = new HashSet();

		NodeList nl = getRoot().getElementsByTagName("test-result");
		for (int i = 0, iL = nl.getLength(); i < iL; i++) {
			Node n = nl.item(i);
			NodeList inNl = inGTLF.getRoot().getElementsByTagName("test-result");
			for (int j = 0, jL = inNl.getLength(); j < jL; j++) {
				Node in = inNl.item(j);

				if (!inUsedTestPointsSet.contains(in)) {
					if (equalTestPoints(this, n, inGTLF, in)) {
						usedTestPointsSet.add(n);
						inUsedTestPointsSet.add(in);
						break;
					}
				}
			}
		}

		testPointsSet.removeAll(usedTestPointsSet);
		inTestPointsSet.removeAll(inUsedTestPointsSet);

		pw.println("Running test point diff between " + getName() + " and " + inGTLF.getName());

		buildDiffString(testPointsSet, inTestPointsSet, inGTLF, pw);
	}

	/**
	 * To string implementation for informational purposes
	 *
	 * @return String rep. of this GTLF document
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Name: " + getName()).append(sep)
		   .append("environment: " + getEnvironment()).append(sep)
		   .append("test-log: " + getTestLogAttributes()).append(sep)
		   .append("header-info: " + getHeaderInfoAttributes());
		return buf.toString();
	}

	/**
	 * Return the value of the named attribute of the node, or null if the node has no such
	 * attribute.
	 *
	 * @param n
	 *            Node from which the value is retrieved.
	 * @param attrName
	 *            String attribute name.
	 * @return String value if one exists or null otherwise.
	 */
	private static String getAttributeValue(Node n, String attrName) {
		String value = null;
		NamedNodeMap attributes = n.getAttributes();
		Node valueNode = attributes.getNamedItem(attrName);
		if (valueNode != null) {
			value = valueNode.getNodeValue();
		}
		return value;
	}

	private static void setAttributeValue(Node n, String attrName, String attrValue) {
		NamedNodeMap attributes = n.getAttributes();
		Node valueNode = attributes.getNamedItem(attrName);
		if (valueNode != null) {
			valueNode.setNodeValue(attrValue);
		}
	}

	/**
	 * Return whether or not m1 is a subset of m2 (m1 is a subset i.f.f. each key/value pair
	 * in m1 is present in m2).
	 *
	 * @param m1
	 *            Map to check if it's a subset
	 * @param m2
	 *            Map to check if it's a superset
	 * @return true iff each key/value pair in m1 is present in m2.
	 */
	private static boolean mapSubsetOfMap(Map m1, Map m2) {
		// Every value in m1 must be non-null. Keys missing from m2 compare against null and fail
		// the subset test.
		Iterator i = m1.keySet().iterator();
		boolean isSubset = true;
		while (i.hasNext()) {
			String key = (String) i.next();
			if (!(m1.get(key).equals(m2.get(key)))) {
				isSubset = false;
				break;
			}
		}
		return isSubset;
	}

	/**
	 * Function that converts a NodeList from the DOM Document to a Set for easier String
	 * comparision.
	 *
	 * @param nl
	 *            NodeList of test-result nodes
	 * @return Set of test-result nodes for each node in NodeList
	 */
	private static Set loadSet(NodeList nl) {
		Set s = new HashSet();
		if (nl != null) {
			for (int i = 0, iL = nl.getLength(); i < iL; i++) {
				s.add(nl.item(i));
			}
		}

		return s;
	}

	private void buildDiffString(Set base, Set s, GTLFDocument inGTLF, PrintWriter pw) {
		String missingFromThis = ">>>>>>>>>>>>>>>";
		String missingFromIn = "<<<<<<<<<<<<<<<";
		for (Iterator tpIter2 = base.iterator(); tpIter2.hasNext();) {
			Node n = (Node) tpIter2.next();
			GTLFInternalTestResult res = new GTLFInternalTestResult();
			res.setTimeFormat(this.gtlfTimeFormat);
			res.init(n);
			StringBuffer buf = new StringBuffer();
			buf.append(missingFromIn).append(sep).append(res.getShortIdentifier()).append(sep);
			pw.print(buf.toString());
		}

		for (Iterator inTpIter2 = s.iterator(); inTpIter2.hasNext();) {
			Node in = (Node) inTpIter2.next();
			GTLFInternalTestResult res = new GTLFInternalTestResult();
			res.setTimeFormat(inGTLF.getGtlfTimeFormat());
			res.init(in);
			StringBuffer buf = new StringBuffer();
			buf.append(missingFromThis).append(sep).append(res.getShortIdentifier()).append(sep);
			pw.print(buf.toString());
		}

		// The "no diff" line appears only when both sides have no unpaired result.
		if (base.isEmpty() && s.isEmpty()) {
			StringBuffer buf = new StringBuffer();
			buf.append("=====").append(" no diff ").append("=====").append(sep).append(sep);
			pw.print(buf.toString());
		}
		pw.flush();
	}

	private int countResults() {
		return (getRoot().getElementsByTagName("test-result").getLength());
	}

	/**
	 * Update the top-level count in header-info - 'checksum' and/or 'resultcount' are updated if
	 * present, otherwise ignored
	 */
	private void updateResultCountAttributes() {
		NodeList l = getRoot().getElementsByTagName("header-info");

		// Only the first header-info is updated. The count covers every test-result in the
		// document.
		if (l != null && l.getLength() > 0) {
			Node n = l.item(0);
			NamedNodeMap map = n.getAttributes();
			int count = countResults();
			if (map.getNamedItem("checksum") != null)
				map.getNamedItem("checksum").setNodeValue(String.valueOf(count));
			if (map.getNamedItem("resultcount") != null)
				map.getNamedItem("resultcount").setNodeValue(String.valueOf(count));
		}
	}

	/**
	 * Boolean function to check if the same test cases have the same test parameters.
	 *
	 * @param n1
	 *            Node from the first document, which contains a test-result with a test-parameters
	 * @param n2
	 *            Node from the second document, which contains a test-result with a test-parameters
	 * @return true if the normalized test-parameters values of both nodes are equal
	 */
	private boolean equalTestParameters(Node n1, Node n2) {
		boolean result = false;

		String paramStr1 = getTestParameters(n1);
		String paramStr2 = getTestParameters(n2);

		if (verbose)
			LibUtils.log("Comparing params...");
		// String.valueOf turns null into "null", so two results without parameters compare equal.
		if (String.valueOf(paramStr1).equals(String.valueOf(paramStr2))) {
			result = true; // same values
			if (verbose)
				LibUtils.log("Params are equal");
		} else {
			result = false; // different values
			if (verbose)
				LibUtils.log("Params not equal");
		}

		return result;
	}

	/**
	 * Extract the 'test-parameters' value from the test-result node argument.
	 *
	 * @param n
	 *            test-result Node from the log document
	 * @return String test-parameters value, if present, null otherwise.
	 */
	private String getTestParameters(Node n) {
		String testParams = null;
		NodeList children = n.getChildNodes();
		Node p;
		for (int i = 0, length = children.getLength(); i < length; i++) {
			p = children.item(i);
			if (p.getNodeName().equals("test-parameters")) {
				// When several test-parameters children exist, the last one wins, and only its
				// first child's text is read.
				testParams = p.getFirstChild().getNodeValue();
			}
		}

		if (testParams != null) {
			// The text is split on the system line separator and the trimmed pieces are joined
			// with nothing between them. With sep "\n", "a=1\n  b=2" becomes "a=1b=2", so
			// indentation differences do not matter.
			StringTokenizer st = new StringTokenizer(testParams, sep);
			StringBuffer buf = new StringBuffer();

			while (st.hasMoreTokens()) {
				// trim each line and join them
				buf.append(st.nextToken().trim());
			}

			testParams = buf.toString();
		}

		if (verbose)
			LibUtils.log("Params are: " + testParams);

		return testParams;
	}

	private String getLogicalName(Node result) {
		return result.getAttributes().getNamedItem("logicalname").getNodeValue();
	}

	/* Limits for treating two results as duplicates; both can be overridden by system properties. */
	private static long DEFAULT_DUPLICATE_RESULTS_MAX_EXECTIME_DIFF_MILLIS = 30000;
	private static String DIFF_EXECTIME_MILLIS_PARAM = "duplicate.results.max.exectime.diff";
	private static long DEFAULT_DUPLICATE_RESULTS_MAX_DUR_DIFF_MILLIS = 3;
	private static String DIFF_DUR_MILLIS_PARAM = "duplicate.results.max.duration.diff";

	/**
	 * Two results are duplicates only when logicalname, testcasename and result all match. Beyond
	 * that, an unparseable exectime on either side makes them duplicates outright. A time gap
	 * above the limit means they are not duplicates. A gap within one second means they are. A gap
	 * in between is decided by duration. Example with defaults: exectimes 5000 ms apart, durations
	 * 150 and 152 gives duplicates; durations 150 and 160 does not.
	 */
	private boolean areDuplicates(Node rNode1, LogDocument doc1, Node rNode2, LogDocument doc2) {
		Map rNode1Attr = null;
		Map rNode2Attr = null;
		String ln1 = rNode1.getAttributes().getNamedItem("logicalname").getNodeValue();
		String ln2 = rNode2.getAttributes().getNamedItem("logicalname").getNodeValue();
		if (!ln1.equals(ln2)) {
			return false;
		}

		rNode1Attr = new HashMap();
		DomUtils.treeAttributesToMap(rNode1, rNode1Attr);
		String name1 = (String) rNode1Attr.get("testcasename");
		rNode2Attr = new HashMap();
		DomUtils.treeAttributesToMap(rNode2, rNode2Attr);
		String name2 = (String) rNode2Attr.get("testcasename");
		if (!name1.equals(name2)) {
			return false;
		}

		String r1 = rNode1.getAttributes().getNamedItem("result").getNodeValue();
		String r2 = rNode2.getAttributes().getNamedItem("result").getNodeValue();
		if (!r1.equals(r2)) {
			return false;
		}

		long t1 = getTime(rNode1, doc1);
		long t2 = getTime(rNode2, doc2);
		if ((t1 == -1) || (t2 == -1)) {
			// either exectime is invalid
			return true;
		}

		// A missing or unparseable system property leaves the 30000 ms default in place, because
		// diff is set before the parse is tried.
		long diff = DEFAULT_DUPLICATE_RESULTS_MAX_EXECTIME_DIFF_MILLIS;
		try {
			diff = Long.parseLong(System.getProperty(DIFF_EXECTIME_MILLIS_PARAM,
					Long.toString(DEFAULT_DUPLICATE_RESULTS_MAX_EXECTIME_DIFF_MILLIS)));
		} catch (Exception e) {
			if (verbose) {
				LibUtils.log("Duplicate results max time diff value is invalid.");
			}
		}

		long delta = Math.abs(t1 - t2);
		if (delta > diff) {
			if (verbose) {
				LibUtils.log("[WARNING] the two results of test " + name1
						+ " are not regarded as duplicates, their exectimes difference "
						+ "exceed the max value: " + diff + "ms.");
			}
			return false;
		}

		// This is reached only when delta is within the limit. If the property is set below 1000,
		// every close pair is accepted here without a duration check.
		if (delta <= 1000) {
			// time difference within one second: regard them as the same result
			return true;
		}

		// time diff in (1000, diff], need to check duration
		if (similarDuration(rNode1, rNode2)) {
			if (verbose) {
				LibUtils.log("[WARNING] the two results of test " + name1
						+ " are detected to be duplicates.");
			}
			return true;
		} else {
			if (verbose) {
				LibUtils.log("[WARNING] the two results of test " + name1
						+ " have close exectime, but different duration. "
						+ "They were not considered as duplicates.");
			}
			return false;
		}
	}

	private boolean similarDuration(Node rNode1, Node rNode2) {
		long dur1 = getDuration(rNode1);
		long dur2 = getDuration(rNode2);
		// When either duration is 20 or less, the pair counts as similar. This includes 0 for a
		// missing duration and -1 for an invalid one.
		if (dur1 > 20 && dur2 > 20) {
			// any duration of 20ms or less is regarded similar
			long durdiff = DEFAULT_DUPLICATE_RESULTS_MAX_DUR_DIFF_MILLIS;
			try {
				durdiff = Long.parseLong(System.getProperty(DIFF_DUR_MILLIS_PARAM,
						Long.toString(DEFAULT_DUPLICATE_RESULTS_MAX_DUR_DIFF_MILLIS)));
			} catch (Exception e) {
				if (verbose) {
					LibUtils.log("Duplicate results max duration diff value is invalid.");
				}
			}

			if (Math.abs(dur1 - dur2) > durdiff) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Boolean function to check if two test results belong to the same test point.
	 *
	 * @param d1
	 *            first GTLF document
	 * @param rNode1
	 *            test-result Node from the first document
	 * @param d2
	 *            second GTLF document
	 * @param rNode2
	 *            test-result Node from the second document
	 * @return true if the logicalname, testcasename and testunit of both nodes are the same
	 */
	private boolean equalTestPoints(GTLFDocument d1, Node rNode1, GTLFDocument d2, Node rNode2) {
		// logicalname is compared first as a shortcut. After that, only testcasename and testunit
		// read from rNode1's tree attributes must match rNode2; the result value is not
		// considered.
		boolean testPointsAreEqual = false;
		if (!rNode1.getAttributes().getNamedItem("logicalname").getNodeValue()
				.equals(rNode2.getAttributes().getNamedItem("logicalname").getNodeValue())) {// shortcut
			return testPointsAreEqual;
		}

		testPointsAreEqual = true;

		Map rNode1Attr = null;
		Map rNode2Attr = null;

		rNode1Attr = new HashMap();
		DomUtils.treeAttributesToMap(rNode1, rNode1Attr);
		Map search = new HashMap();

		search.put("testcasename", rNode1Attr.get("testcasename"));
		search.put("testunit", rNode1Attr.get("testunit"));

		rNode2Attr = new HashMap();
		DomUtils.treeAttributesToMap(rNode2, rNode2Attr);

		if (mapSubsetOfMap(search, rNode2Attr)) {
			testPointsAreEqual = true;
		} else {
			testPointsAreEqual = false;
		}
		if (verbose)
			LibUtils.log("equalTestPoints: " + testPointsAreEqual);

		return testPointsAreEqual;

	}

	/**
	 * A value ending in " +hhmm" or " -hhmm" is parsed as TL time, and anything else with the
	 * given format. Both nodes must carry an exectime attribute. An empty or invalid time becomes
	 * null and sorts before any valid time; two nulls compare equal.
	 */
	private int compareByExecTime(Node node1, DateFormat gtlfFormat1, Node node2, DateFormat gtlfFormat2) {
		String execTime1 = node1.getAttributes().getNamedItem("exectime").getNodeValue();
		String execTime2 = node2.getAttributes().getNamedItem("exectime").getNodeValue();
		// convert all invalid time to null for comparison
		Date time1 = null;
		Date time2 = null;
		if (execTime1 != null && !execTime1.equals("")) {
			try {
				if (!execTime1.matches(".* [+-]\\d{4}$")) {
					time1 = gtlfFormat1.parse(execTime1);
				} else {
					time1 = DateUtils.parseTlTime(execTime1);
				}
			} catch (Exception e) {
				if (verbose) {
					LibUtils.log("[Warning] exectime '" + execTime1 + "' invalid.", System.err);
				}
			}
		}

		if (execTime2 != null && !execTime2.equals("")) {
			try {
				if (!execTime2.matches(".* [+-]\\d{4}$")) {
					time2 = gtlfFormat2.parse(execTime2);
				} else {
					time2 = DateUtils.parseTlTime(execTime2);
				}
			} catch (Exception e) {
				if (verbose) {
					LibUtils.log("[Warning] exectime '" + execTime2 + "' invalid.", System.err);
				}
			}
		}

		if (time1 == null && time2 == null) {
			return 0;
		} else if (time1 == null) {
			return -1;
		} else if (time2 == null) {
			return 1;
		} else {

			int result = time1.compareTo(time2);
			if (verbose) {
				LibUtils.log("compareByExecTime: "
						+ node1.getAttributes().getNamedItem("logicalname").getNodeValue() + " <-> "
						+ node2.getAttributes().getNamedItem("logicalname").getNodeValue() + "\n"
						+ "result: " + result);
			}
			return result;
		}
	}

	/**
	 * Boolean function to check if the same test cases have the same test environment.
	 *
	 * @param d1
	 *            first GTLF document
	 * @param rNode1
	 *            test-result Node from the first document
	 * @param d2
	 *            second GTLF document
	 * @param rNode2
	 *            test-result Node from the second document
	 * @return true if the resulting environments (global merged with result specific) are equal
	 */
	private boolean equalTestEnvironments(GTLFDocument d1, Node rNode1, GTLFDocument d2, Node rNode2) {
		Map resultEnv1 = d1.getResultEnv(rNode1);
		Map resultEnv2 = d2.getResultEnv(rNode2);

		if (verbose) {
			LibUtils.log("Env1 " + rNode1.getNodeName() + ": " + resultEnv1);
			LibUtils.log("Env2 " + rNode2.getNodeName() + ": " + resultEnv2);
		}

		boolean result = resultEnv1.equals(resultEnv2);

		if (verbose) {
			LibUtils.log("Envs are equals: " + result);
		}
		return result;
	}

	/**
	 * Extract the 'environment' values from the children of the node argument.
	 *
	 * @param n
	 *            Node from the log document
	 * @return Map of env-attribute names to values, empty if there is no environment child
	 */
	private Map getTestEnvironment(Node n) {
		Map env = new HashMap();
		NodeList children = n.getChildNodes();
		for (int i = 0, length = children.getLength(); i < length; i++) {
			if (children.item(i).getNodeName().equals("environment")) {
				Map m = new HashMap();
				DomAsMap.load(children.item(i), m);

				// extract environment details from the DomAsMap
				int numEnvAttributes = DomAsMap.getSizeForEntry(m, "env-attribute");
				// DomAsMap entries are numbered from 1. A later env-attribute with the same name
				// overwrites an earlier one.
				for (int j = 1; j <= numEnvAttributes; j++) {
					env.put(m.get("env-attribute!" + j + "#name"),
							m.get("env-attribute!" + j + "#value"));
				}
				// only the first environment child is read
				break;
			}
		}
		return env;
	}

	/**
	 * Only the first test-log and the first header-info are read. The environment comes from the
	 * document element's direct children.
	 */
	private void initHeaders() {
		NodeList l = getRoot().getElementsByTagName("test-log");
		testLog = DomUtils.attributesToMap(l.item(0));
		l = getRoot().getElementsByTagName("header-info");
		headerInfo = DomUtils.attributesToMap(l.item(0));
		environment = getTestEnvironment(getRoot().getDocumentElement());
	}

	private Map getResultEnv(Node n) {
		// The global map is copied so that per-result values never alter the document's
		// environment.
		Map allEnv = new HashMap(environment);
		Map resultEnv = getTestEnvironment(n);
		// resultEnv will overwrite the global environment map
		allEnv.putAll(resultEnv);
		return allEnv;
	}

	/**
	 * Remove a node from the document.
	 *
	 * @param deleteMe
	 *            the node to be deleted.
	 */
	private void removeNode(Node deleteMe) {
		// The document element itself is never removed.
		if (deleteMe == getRoot().getDocumentElement()) {
			return;
		}

		Node parent = deleteMe.getParentNode();
		parent.removeChild(deleteMe);
	}

	/**
	 * Append a copy of a node as the last child of the document element.
	 *
	 * @param inNode
	 *            the node to be added.
	 */
	private void appendNode(Node inNode) {
		// A deep copy becomes the last child of the document element.
		Node newNode = getRoot().importNode(inNode, true);
		getRoot().getDocumentElement().appendChild(newNode);
	}

	/**
	 * Insert a node before refNode.
	 *
	 * @param inNode
	 *            the node to be insertBefore.
	 */
	private void insertNode(Node inNode, Node refNode) {
		Node newNode = getRoot().importNode(inNode, true);
		// refNode must be a direct child of the document element.
		getRoot().getDocumentElement().insertBefore(newNode, refNode);
	}

	/**
	 * Setter method for verbose flag.
	 *
	 * @param in
	 *            boolean value of Verbose flag
	 */
	public void setVerbose(boolean in) {
		verbose = in;
	}

	/**
	 * A null or empty map changes nothing. Otherwise the test-log attributes are updated first,
	 * then the environment, then header-info.
	 */
	public void updateHeaderAndEnvs(Map userHeader) {

		if (userHeader == null || userHeader.isEmpty()) {
			return;
		}

		GTLFHelper helper = new GTLFHelper();
		GTLFHeader header = new GTLFHeader();
		helper.setGTLFheader(header, userHeader);

		Element test_log = (Element) root.getElementsByTagName("test-log").item(0);

		updateTestLogAttributes(test_log, header);
		updateEnvironments(header);
		updateHeaderInfo(test_log, header);
	}

	/**
	 * Only non-null header values overwrite; other attributes stay as they are.
	 */
	private void updateHeaderInfo(Element test_log, GTLFHeader header) {

		Element headerInfo = (Element) test_log.getElementsByTagName("header-info").item(0);

		if (headerInfo == null) {
			return;
		}
		if (header.getExecAccount() != null) {
			headerInfo.setAttribute("execaccount", header.getExecAccount());
		}
		if (header.getExecDate() != null) {
			headerInfo.setAttribute("execdate", header.getExecDate());
		}
	}

	/**
	 * The environment is replaced wholesale only when the new global environment is non-empty;
	 * otherwise the existing one is kept.
	 */
	private void updateEnvironments(GTLFHeader header) {
		Element test_log = (Element) root.getElementsByTagName("test-log").item(0);
		NodeList l = root.getElementsByTagName("environment");
		Element newEndNode = null;
		Node envNode = null;
		Node header_info = getRoot().getElementsByTagName("header-info").item(0);

		if (l != null && l.getLength() > 0) {
			envNode = l.item(0);
		}

		Map globalEnv = header.getGlobalEnvironment();
		if (globalEnv == null || globalEnv.isEmpty()) {
			return;
		}

		if (envNode != null) {
			// The existing environment must be a direct child of test-log for removeChild to
			// succeed.
			test_log.removeChild(envNode);
		}

		newEndNode = root.createElement("environment");

		String key, trimkey;
		for (Iterator i = globalEnv.keySet().iterator(); i.hasNext();) {
			key = (String) i.next();
			trimkey = key.trim();

			// Keys are trimmed and lose a leading "coconut." prefix, and values are trimmed. The
			// new node goes before header-info, or at the end when there is none.
			if (trimkey.startsWith("coconut.")) {
				trimkey = trimkey.substring("coconut.".length());
			}

			Element envEntry = root.createElement("env-attribute");
			envEntry.setAttribute("name", trimkey);
			envEntry.setAttribute("value", ((String) globalEnv.get(key)).trim());
			newEndNode.appendChild(envEntry);
		}
		test_log.insertBefore(newEndNode, header_info);
	}

	/**
	 * Every attribute is written unconditionally from the header.
	 */
	private void updateTestLogAttributes(Element test_log, GTLFHeader header) {

		test_log.setAttribute("testtype", header.getTestType());
		test_log.setAttribute("release", header.getRelease());
		test_log.setAttribute("runid", header.getRunId());
		test_log.setAttribute("load", header.getLoad());
		test_log.setAttribute("branch", header.getBranch());
		test_log.setAttribute("phase", header.getPhase());
		test_log.setAttribute("changenumber", header.getChangeNumber());
		test_log.setAttribute("analyzer", header.getAnalyzer());
		test_log.setAttribute("hostname", header.getHostname());
		test_log.setAttribute("toptestfile", header.getTopTestFile());
		test_log.setAttribute("runmodifier", header.getRunModifier());
	}
}
