/*
 * Loads a test-log XML document into a DOM, caches its test-log and header-info attributes and its
 * environment as maps, and merges the test results of a GTLFDocument into it in execution-time
 * order. The merge runs in stages: it drops the doctype node, keeps the earlier execdate, copies
 * the incoming environment when this one is empty, and optionally re-sorts each side by exectime.
 * It then normalizes and filters both sides' test-result elements and, for each incoming result,
 * either merges it into a duplicate, settles a clash on the same test point, or inserts or appends
 * a copy. It also prints result and test-point diffs, validates headers and results through a
 * TLParamValidator, and rewrites test-log attributes and the environment from a user header map.
 * The timezone field and gtlfTimeFormat are kept in step by setTimezone, but
 * reorderAndFixInvalidTime and compareByExecTime also change the format's zone as they run.
 */
package org.cybetro.toolkit.tl;

import java.io.File;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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

import org.cybetro.toolkit.gtlf.GTLFDocument;
import org.cybetro.toolkit.gtlf.GTLFTestResult;
import org.cybetro.toolkit.gtlf.LogDocument;
import org.cybetro.toolkit.gtlf.util.DomAsMap;
import org.cybetro.toolkit.gtlf.util.xml.DomUtils;
import org.cybetro.toolkit.tl.util.DateUtils;
import org.cybetro.toolkit.tl.util.LibUtils;
import org.cybetro.toolkit.tl.util.TLHelper;
import org.cybetro.toolkit.tl.util.TLParamValidator;
import org.cybetro.toolkit.tl.util.TLUtils;
import org.cybetro.toolkit.tl.util.xml.TLDomUtils;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements LogDocument so the static time and header helpers below can treat this document and
 * an incoming GTLFDocument alike through getRoot, getTimezone and getGtlfTimeFormat.
 */
public class TLDocument
implements TLConstants, LogDocument {

    /**
     * Platform line separator. It joins the lines of log and diff messages and is also the
     * delimiter set used to split test-parameters text in getTestParameters. It is public and
     * static, so a change to it affects every instance.
     */
    public static String sep = System.getProperty("line.separator");
    /**
     * DOM owned and mutated in place by merge, updateHeaderAndEnvs and syncRunid. Nodes from other
     * documents are always imported before they are inserted here.
     */
    private Document root = null;
    /**
     * Maps env-attribute name to value for the first environment child of the document element. It
     * is rebuilt by initHeaders and again by merge when merge copies in the incoming environment.
     */
    private Map environment = null;
    /**
     * Snapshot of the first test-log element's attributes, taken in initHeaders. Later DOM edits
     * show up here only after initHeaders runs again.
     */
    private Map testLog = null;
    private Map headerInfo = null;
    /**
     * Used only in log and diff messages. The File constructors set it to the file name; the
     * InputSource constructor leaves it empty.
     */
    private String name = "";
    /**
     * Set only by the File constructors; it stays null when the document is built from an
     * InputSource.
     */
    private File sourceFile = null;
    private boolean verbose = false;
    /**
     * Zone used to read exectime and execdate values that carry no numeric offset. The
     * constructors default it to DateUtils.LOCAL_TIME_ZONE.
     */
    private TimeZone timezone = null;
    /**
     * A clone, so zone changes made through setTimezone, reorderAndFixInvalidTime or
     * compareByExecTime stay on this instance and never touch the format object DateUtils hands
     * out.
     */
    private DateFormat gtlfTimeFormat =
        (SimpleDateFormat)DateUtils.getGtlfDateFormat().clone();


    /**
     * Parses the file with validation on and coalescing off. The parse must finish before the
     * environment and header maps can be read from it; any parse failure propagates to the caller.
     */
    public TLDocument(File f) throws Exception {
        boolean validate = true;
        boolean coalescing = false;
        this.root =
        TLDomUtils.instantiateDom(f, validate, coalescing);
        // initHeaders recomputes environment as well, so both calls read the same first
        // environment element.
        this.environment = getTestEnvironment(root.getDocumentElement());
        initHeaders();
        
        this.sourceFile = f;
        this.setName(f.getName());
        // Without an explicit setTimezone, exectime values lacking an offset are read in the local
        // zone; the format's zone is set too so both stay aligned.
        timezone = DateUtils.LOCAL_TIME_ZONE;
        this.gtlfTimeFormat.setTimeZone(timezone);
    }

    /**
     * Same as the one-argument constructor, except the caller chooses whether the parser
     * validates.
     */
    public TLDocument(File f, boolean validate) throws Exception {
        boolean coalescing = false;
        this.root =
        TLDomUtils.instantiateDom(f, validate, coalescing);
        this.environment = getTestEnvironment(root.getDocumentElement());
        initHeaders();
        
        this.sourceFile = f;
        this.setName(f.getName());
        timezone = DateUtils.LOCAL_TIME_ZONE;
        this.gtlfTimeFormat.setTimeZone(timezone);
    }

    /**
     * Same as the other File constructors, with both parser flags chosen by the caller.
     */
    public TLDocument(File f, boolean validate, boolean coalescing) throws Exception {
        this.root =
        TLDomUtils.instantiateDom(f, validate, coalescing);
        this.environment = getTestEnvironment(root.getDocumentElement());
        initHeaders();
        
        this.sourceFile = f;
        this.setName(f.getName());
        timezone = DateUtils.LOCAL_TIME_ZONE;
        this.gtlfTimeFormat.setTimeZone(timezone);
    }

    /**
     * Builds the DOM through DomUtils with validation on instead of TLDomUtils. environment is
     * filled by initHeaders, while name stays empty and sourceFile stays null.
     */
    public TLDocument(InputSource is) throws Exception {
        boolean validate = true;
        this.root = DomUtils.instantiateDom(is, validate);
        initHeaders();
        timezone = DateUtils.LOCAL_TIME_ZONE;
        this.gtlfTimeFormat.setTimeZone(timezone);
    }

    /**
     * 
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * @param inName String
     */
    public void setName(String inName) {
        this.name = inName;
    }

    /**
     * 
     * @return Document
     */
    public Document getRoot() {
        return root;
    }

    /**
     * 
     * @return Map
     */
    public Map getEnvironment() {
        return this.environment;
    }

    /**
     * 
     * @return Map
     */
    public Map getHeaderInfoAttributes() {
        return this.headerInfo;
    }

    /**
     * 
     * @return Map
     */
    public Map getTestLogAttributes() {
        return this.testLog;
    }

    /**
     * 
     * @param tz TimeZone
     */
    public void setTimezone(TimeZone tz) {
        // Keeps the zone field and gtlfTimeFormat's zone equal. Later reads of offset-free
        // exectime values in merge, getTime and compareByExecTime then use tz.
        this.timezone = tz;
        gtlfTimeFormat.setTimeZone(tz);
    }

    /**
     * 
     * @return TimeZone
     */
    public TimeZone getTimezone() {
        return this.timezone;
    }

    /**
     * 
     * @return DateFormat
     */
    public DateFormat getGtlfTimeFormat() {
        // Returns the live mutable format, not a copy. Changing its zone changes how this
        // document's offset-free times are parsed everywhere below.
        return this.gtlfTimeFormat;
    }

    /**
     * 
     * @param validator TLParamValidator
     * @return boolean
     */
    public boolean validateHeader(TLParamValidator validator) {
        // Checks every header value in one map. Because putAll overwrites, a key found in more
        // than one place takes the header-info value first, then the test-log value, then the
        // environment value.
        Map m = new HashMap();
        m.putAll(getEnvironment());
        m.putAll(getTestLogAttributes());
        m.putAll(getHeaderInfoAttributes());
        boolean FailOnUndeclaredParams = true;
        // The validator receives the whole merged header as its subject, so its messages show
        // every value that was checked.
        String message = "TL Header: " + sep + m.toString() + sep;
        validator.setValidatingSubject(message);
        return validator.validate(m, FailOnUndeclaredParams);
    }

    /**
     * 
     * @param validator TLParamValidator
     * @return boolean
     */
    public boolean validateResults(TLParamValidator validator) {
        // An empty document validates as true. Each result gets its identifier as the subject
        // before its map is checked.
        boolean status = true;
        List result_list = this.getTLResultObjects();
        Iterator iter = result_list.iterator();
        while (iter.hasNext()) {
            TLInternalTestResult result = (TLInternalTestResult) iter.next();
            validator.setValidatingSubject(result.getIdentifier());
            boolean FailOnUndeclaredParams = true;
            // Because && short-circuits, once one result fails, validate is no longer called for
            // the remaining results, and the method returns false.
            status = status &&
                     validator.validate(result.toMap(), FailOnUndeclaredParams);
        }
        return status;
    }

    /**
     * 
     * @return List
     */
    public List getTLResultObjects() {
        // Collects every test-result element anywhere in the document, in document order, each
        // wrapped in a new TLInternalTestResult. The list is empty when there are none.
        NodeList resultNodes = getRoot().getElementsByTagName("test-result");
        int numresults = resultNodes.getLength();
        List result_list = new ArrayList();
        for (int i = 0; i < numresults; i++) {
            TLInternalTestResult result = new TLInternalTestResult();
            result.init(resultNodes.item(i));
            result_list.add(result);
        }
        return result_list;
    }

    /**
     * 
     * @param inGTLF GTLFDocument
     */
    public void merge(GTLFDocument inGTLF) {
        // Convenience form that reorders both documents when needed and applies no duplicate or
        // exclude filtering.
        merge(inGTLF, true, true, null, null);
    }
    
    /**
     * 
     * @param inGTLF GTLFDocument
     * @param duplicates Set
     */
    public void merge(GTLFDocument inGTLF, Set duplicates) {
        // Like the one-argument form, but incoming results identical to an entry of duplicates are
        // removed before merging.
        merge(inGTLF, true, true, duplicates, null);
    }
    
    /**
     * 
     * @param inGTLF GTLFDocument
     * @param duplicates Set
     * @param excludes List
     */
    public void merge(GTLFDocument inGTLF, Set duplicates, List excludes) {
        // Adds excludes, a list whose ExtractedResult entries remove matching results from both
        // documents.
        merge(inGTLF, true, true, duplicates, excludes);
    }
    
    /**
     * 
     * @param inGTLF GTLFDocument
     * @param validateThis boolean
     * @param validateIn boolean
     * @param duplicates Set - a Set of test result objects
     * @param excludes List
     */
    public void merge(
        GTLFDocument inGTLF,
        boolean validateThis,
        boolean validateIn,
        Set duplicates,
        List excludes) {
       
        // Only the first document-type child of this Document is removed, before any other edit is
        // made. The incoming document keeps its own doctype.
        NodeList nl = this.getRoot().getChildNodes();
        Node doctype = null;
        int nodeCount = nl.getLength();
        for (int i = 0; i < nodeCount; i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
            doctype = n;
            break;
            }
        }
        if (doctype != null) {
            this.getRoot().removeChild(doctype);
        }
        
        // execdate on this header-info becomes the earlier of the two documents' execdates, so the
        // merged log starts at the first run.
        this.fixExecdate(inGTLF);
        
        // Harness type of this document. It only decides below whether a duplicate's logicalname
        // is taken from the incoming result.
        String currHarnessType = getHarnessType(this);
        getHarnessType(inGTLF);
        
        //only when this env is empty, and in file has something to fill in,
        //we should do it. 
        if ((environment == null || environment.isEmpty()) &&
            (inGTLF.getEnvironment() != null && !inGTLF.getEnvironment().isEmpty())){
            // Deep-imports the incoming first environment element and puts it in front of this
            // document's first header-info inside the first test-log. If there is no header-info,
            // DOM insertBefore with a null reference appends instead. The cached environment map
            // is then rebuilt from the new element.
            Node envNode = inGTLF.getRoot().getElementsByTagName("environment").item(0);
            Node newNode = getRoot().importNode(envNode, true);
            Node header_info = this.getRoot().getElementsByTagName("header-info").item(0);
            Element test_log = (Element)root.getElementsByTagName("test-log").item(0);
            test_log.insertBefore(newNode, header_info);
            environment = getTestEnvironment(this.getRoot().getDocumentElement());
        }
        
        // Sorting happens only when some exectime is out of order or cannot be parsed in TL
        // format. The insertion scan below relies on both sides already being in time order.
        if (validateThis) {
            if (needOrderByTimeOrFixInvalidTime(this.getRoot())) {
                reorderAndFixInvalidTime(this.getRoot(), gtlfTimeFormat);
            }
        }
        if (validateIn) {
            if (needOrderByTimeOrFixInvalidTime(inGTLF.getRoot())) {
                reorderAndFixInvalidTime(inGTLF.getRoot(),
                                         inGTLF.getGtlfTimeFormat());
            }
        }
        
        // Normalization runs on both sides before any comparison, so backslash paths and empty
        // type fields match on both. This document is filtered only by excludes; the incoming one
        // also loses results identical to an entry of duplicates.
        this.loopToFixAndFilter(this.getRoot(), null, excludes);
        this.loopToFixAndFilter(inGTLF.getRoot(), duplicates, excludes);
        
        // Holds this document's results that were already paired with an incoming result by test
        // point. Each local result is then resolved against at most one incoming result.
        Set usedTestPointsSet = new HashSet();
        // Index in this document's live result list where the next insertion scan starts. Incoming
        // results arrive in time order when validateIn is set, so the scan never needs to move
        // backwards.
        int currInsPos = 0;
        //merge result based on time
        NodeList inChildren =
            inGTLF.getRoot().getElementsByTagName("test-result");
        // The incoming document is only read from; copies are imported into this one, so its
        // result list stays stable during the loop.
        int inCount = inChildren.getLength();
        for (int i = 0; i < inCount; i++) {
            Node currentInNode = inChildren.item(i);
            // Any failure while handling one incoming result is logged, and the loop moves on to
            // the next incoming result.
            try{
            // Without validateIn, the incoming times were not normalized by
            // reorderAndFixInvalidTime, so this result's exectime is padded or reformatted here.
            if (!validateIn) {
                formatTime(currentInNode, inGTLF.getGtlfTimeFormat());
            }
            
            Map tempMap = new HashMap();
            DomUtils.treeAttributesToMap(currentInNode, tempMap);
          
            // Test case name taken from the attributes of the whole result subtree. It is used
            // only in log messages.
            String currentInName = (String) tempMap.get("testcasename");
            String currentInResult =
                this.getAttributeValue(currentInNode, "result");
            // DOM getElementsByTagName lists are live, so this list already includes nodes
            // inserted or replaced while handling earlier incoming results.
            NodeList children =
                this.getRoot().getElementsByTagName("test-result");
    
            //for the same logical name, decide to discard or merge duplicated
            //results
            //True if current in node has the same test point as the
            //corresponding result in this document
            boolean foundSameResult = false;
            boolean resultHandled = false;
            for (int k = 0, childCount = children.getLength(); k < childCount;
                 k++) {
                Node currentNode = children.item(k);
    
                try {
                    if (usedTestPointsSet.contains(currentNode)) { //This test point has already been considered
                        continue;
                    }
                    
                    // Duplicates are judged by TLUtils.areDuplicates on both results, after each
                    // exectime has been normalized to TL format.
                    if (areDuplicates(currentInNode, inGTLF,
                                      currentNode, this)) {
                        if (verbose) {
                            LibUtils.log("Merging duplicates ... " +
                                        currentInName);
                        }
                        //for JUnit, take the logical name from the incoming result
                        if (currHarnessType.equals("JUnit")) {
                            this.setAttributeValue(currentNode, "logicalname",
                                    this.getAttributeValue(currentInNode,
                                            "logicalname"));
                        }
                        // An incoming suc/dif result with a positive duration replaces a local
                        // result whose type-details is missing, "gtlf" or "sucdif-gtlf".
                        // Otherwise, a positive incoming duration replaces a local result whose
                        // duration is zero or less. For example, a local duration of 0 against an
                        // incoming duration of 12 keeps the incoming copy.
                        if ("sucdif".equals(getTypeDetailsValue(currentInNode))
                            && TLUtils.getDurationFromString(getAttributeValue(currentInNode, 
                                                                               "duration")) > 0){
                            String currentTypeDetails = getTypeDetailsValue(currentNode);
                            if (currentTypeDetails==null ||
                                "gtlf".equals(currentTypeDetails) ||
                                "sucdif-gtlf".equals(currentTypeDetails)){
                                //replace the node with the incoming suc/dif result
                                replaceNode(currentInNode, currentNode);
                            }
                        } else if (TLUtils.getDurationFromString(getAttributeValue(currentNode, 
                                                                                "duration")) <= 0
                            && TLUtils.getDurationFromString(getAttributeValue(currentInNode,
                                                                                 "duration")) > 0){
                            replaceNode(currentInNode, currentNode);
                        }
                        // Incoming properties are merged into the local result. Only the first
                        // properties element found under each result is used.
                        NodeList properties = ((Element)currentInNode).getElementsByTagName("properties");
                        if (properties != null && properties.getLength()>0){
                            Element inPropsElem = (Element)properties.item(0);
                            NodeList thisProps = ((Element)currentNode).getElementsByTagName("properties");
                            // When the local result has no properties, the whole incoming block is
                            // imported in front of its first execution-output. If it has no
                            // execution-output either, nothing is copied.
                            if (thisProps == null || thisProps.getLength()==0){
                               NodeList exeOut = ((Element)currentNode).getElementsByTagName("execution-output");
                               if (exeOut != null && exeOut.getLength()>0){
                                   Node importedProps = getRoot().importNode(inPropsElem, true);
                                   currentNode.insertBefore(importedProps, exeOut.item(0));
                               } 
                            } else {
                                Element thisPropsElem = (Element)thisProps.item(0);
                                NodeList thisPropertyList = thisPropsElem.getElementsByTagName("property");
                                
                                // Names of the local property elements. Incoming properties with
                                // one of these names are skipped, while incoming properties
                                // without a name attribute are always appended.
                                List allCurrPropNames = new ArrayList();
                                if (thisPropertyList != null){
                                    for (int j=0, propCount=thisPropertyList.getLength(); j<propCount; j++){
                                        Node name = thisPropertyList.item(j).getAttributes().getNamedItem("name");
                                        if (name != null){
                                            allCurrPropNames.add(name.getNodeValue());
                                        }
                                    }
                                }
                                
                                NodeList inPropertyList = inPropsElem.getElementsByTagName("property");
                                if (inPropertyList != null){
                                    for (int j=0, propCount=inPropertyList.getLength(); j<propCount; j++){
                                        Node inProperty = inPropertyList.item(j);
                                        Node name = inProperty.getAttributes().getNamedItem("name");
                                        //only add properties not already present in this document
                                        if (name == null || !allCurrPropNames.contains(name.getNodeValue())){
                                            Node importedProperty = getRoot().importNode(inProperty, true);
                                            thisPropsElem.appendChild(importedProperty);
                                        }
                                    }
                                }
                            }
                            
                        }
                        // A duplicate ends the scan for this incoming result, and it is neither
                        // inserted nor appended.
                        resultHandled = true;
                        break;
                    } else {
                        //This is not a duplicated result; possibility
                        //remainse that
                        //they are the same in test points
                        foundSameResult =
                                equalTestPoints(inGTLF, currentInNode, this,
                                                currentNode);
    
                        if (!foundSameResult) { //result of test points not same
                            continue;
                        } else { //with the same test point, result is either same or can be merged
                            
                            // Marked as used, so a later incoming result with the same test point
                            // is compared with another local result or inserted.
                            usedTestPointsSet.add(currentNode);
                            String currentResult =
                                this.getAttributeValue(currentNode, "result");
                            
                            if (verbose) LibUtils.log("Considering merging... " + currentInName);
    
                            // Equal result values leave the local result untouched; only a log
                            // line is written.
                            if (currentResult.equals(currentInResult)) {
                                LibUtils.log("[logicalname]" +
                                                    getLogicalName(currentNode) +
                                                    " has same result in both logs: " +
                                                    name + " and " +
                                                    inGTLF.getName() +
                                                    ", so no merging will happen");
                            }else {
                                // On a conflict the later run wins. If the incoming exectime
                                // compares after the local one, the incoming copy replaces it and
                                // the local result is reported as discarded; otherwise the
                                // incoming result is dropped.
                                String toDiscardName =
                                    inGTLF.getName();
                                    if (compareByExecTime(currentInNode, 
                                                        inGTLF.getTimezone(),
                                                        currentNode, 
                                                        this.timezone) > 0){
                                    replaceNode(currentInNode, currentNode);
                                    toDiscardName = this.getName();
                                    }
                                
                                LibUtils.log("[Warning] [logicalname]" +
                                                    getLogicalName(currentNode) +
                                                    " has different result in logs: " +
                                                    name + " and " +
                                                    inGTLF.getName() +
                                                    ", will discard the one in " +
                                                    toDiscardName);
                            }
                            resultHandled = true;
                            //must break even when the same result
                            break;
                        }
                    }
                } catch (Throwable t) {
                    LibUtils.log("[Warning] error occured in node " +
                                 currentNode.getAttributes().
                                 getNamedItem("logicalname").getNodeValue());
                    LibUtils.log("cause: " + t.getMessage());
                    if (verbose)
                        LibUtils.log(t);
                }
            }
            
            if (!resultHandled) { //was not handled as a duplicated result, so is gonna be inserted or appended
                // Results with no matching test point are placed by time. getTime returns -1 for a
                // time that cannot be parsed, and such results are appended.
                long currentInExectime = getTime(currentInNode,
                        inGTLF);
                // Insertion is needed only when the incoming result is earlier than the last local
                // result. For example, with local times 10:00, 10:05 and 10:10 and an incoming
                // 10:03, the scan from 0 stops at 10:05 and inserts before it.
                if (currentInExectime != -1 && children.getLength() !=0 &&
                    currentInExectime < getTime(children.item(children.getLength()-1), this)){ //need to insert
                    for (int k=currInsPos, count=children.getLength(); k<count; k++){
                    Node currentNode = children.item(k);
                    if (compareByExecTime(currentInNode, inGTLF.getTimezone(), currentNode, this.timezone) <0){
                        if (verbose) {
                            LibUtils.log("need to insert: " + currentInName);
                            LibUtils.log("Will insert node " +
                                            currentInNode.getAttributes().
                                            getNamedItem("logicalname").getNodeValue() + 
                                            " before: " + 
                                            currentNode.getAttributes().
                                            getNamedItem("logicalname").getNodeValue());
                        }
                        // The inserted copy now sits at index k of the live list, so the next
                        // incoming result's scan starts at it rather than at the beginning.
                        insertNode(currentInNode, currentNode);
                        currInsPos = k;
                        break;
                    }
                    }
                    
                } else{ 
                if (verbose) {
                    LibUtils.log("need to append: " + currentInName);
                    LibUtils.log("Will append node: " + currentInNode.getNodeName());
                }
                // Later than every local result, or there are no local results, or its time is
                // unreadable: the copy is appended to the document element.
                this.appendNode(currentInNode);
                }
            }
        }catch (Throwable t) {
            LibUtils.log("[Warning] error occured in node " +
                         currentInNode.getAttributes().
                         getNamedItem("logicalname").getNodeValue());
            LibUtils.log("cause: " + t.getMessage());
            if (verbose)
                LibUtils.log(t);
        }
        } //for every test result in the in file
        
        // checksum and resultcount on header-info are rewritten to the final number of test-result
        // elements.
        this.updateResultCountAttributes();
    }

    /***************************************************************************
     * Check if this result should be discarded even before we compare it
     * with those in this document
     * @param currentNode Node
     * @param duplicates Set
     * @param excludes List
     * @return boolean
     */
    private static boolean shouldBeExcluded(Node currentNode,
                                            Set duplicates, List excludes) {
        // With nothing to filter by, no TLInternalTestResult is built. Null and empty collections
        // are treated alike.
        if ((duplicates == null || duplicates.size() == 0) &&
            (excludes == null || excludes.size() == 0)){
            return false;
        }
        // The node is wrapped once and compared against every exclude and duplicate entry.
        TLInternalTestResult result = new TLInternalTestResult();
        result.init(currentNode);
        
        if (excludes != null){
        
        // Excludes are checked before duplicates, and only ExtractedResult entries are considered.
        // The first match removes the result and logs its name and source file.
        for (Iterator i = excludes.iterator(); i.hasNext(); ) {
            Object o = i.next();
            if (o instanceof ExtractedResult) {
                ExtractedResult extractedResult = (ExtractedResult) o;
    
                GTLFTestResult exclude = extractedResult.getResult();
                if (TLUtils.areDuplicates(result, exclude, true)) {
                    LibUtils.log("Excluding result: " + extractedResult.getName());
                    LibUtils.log("Reason: exists in excludes file " +
                                extractedResult.getSource());
                    return true;
                }
            }
        }
        }
        
        // Only GTLFTestResult entries are considered, and a match needs TLUtils.isIdenticalResult
        // rather than the looser duplicate test used for excludes.
        if (duplicates != null){
        for (Iterator it = duplicates.iterator(); it.hasNext(); ) {
            Object o = it.next();
    
            if (o instanceof GTLFTestResult) {
                GTLFTestResult exclude = (GTLFTestResult) o;
    
                if (TLUtils.isIdenticalResult(result, exclude)) {
                    LibUtils.log("Excluding result: " + result.getTestUnitName() +
                                       "#" + result.getTestCaseName());
                    LibUtils.log("Reason: duplicated result");
                    return true;
                }
            }
        }
        }
        return false;
    }    
    
    /**
     * Returns the type-details attribute of the first test-case descendant. It returns null for a
     * non-element node, a missing test-case or a missing attribute.
     */
    private static String getTypeDetailsValue(Node resultNode){
    if (!(resultNode instanceof Element)){
        return null;
    }
    Node testcaseNode = ((Element)resultNode).getElementsByTagName("test-case").item(0);
    if (testcaseNode == null){
        return null;
    }
    
    Node typeDetails = testcaseNode.getAttributes().getNamedItem("type-details");
    return (typeDetails==null)? null : typeDetails.getNodeValue();
    }
    
    /**
     * Reads harnesstype from the first header-info element, which must exist. It returns an empty
     * string when the attribute is absent.
     */
    private static String getHarnessType(LogDocument doc){
        String type = "";
        Node headerInfo = doc.getRoot().getElementsByTagName("header-info").item(0);
        Node attr = headerInfo.getAttributes().getNamedItem("harnesstype");
        if (attr!=null){
            type = attr.getNodeValue();
        }
        return (type==null)? "" : type;
    }
    
    /**
     * Parses both execdates in their own documents' zones and keeps the earlier. When only one
     * parses, that one is used. If neither parses, execdate becomes an empty string.
     */
    private void fixExecdate(LogDocument inDoc){
        String execdate = "";
        String thisDateStr = getExecdateStr(this.getRoot());
        String inDateStr = getExecdateStr(inDoc.getRoot());
        Date earlier = parseDate(thisDateStr, this.timezone);
        Date inDate = parseDate(inDateStr, inDoc.getTimezone());
        if (earlier == null) {
           earlier = inDate;
        } else {
           if (inDate != null) {
               earlier = inDate.before(earlier)? inDate : earlier;
           }
        }
        if (earlier != null ) {
            // The chosen date is written with a numeric offset in the JVM default zone, so
            // parseDate later reads it back with its first pattern.
            DateFormat fTl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            execdate = fTl.format(earlier);
        } 
        
        // Only an existing execdate attribute is updated; the attribute is never created.
        Node headerInfo = this.getRoot().getElementsByTagName("header-info").item(0);
        Node attr = headerInfo.getAttributes().getNamedItem("execdate");
        if (attr!=null){
            attr.setNodeValue(execdate);
        }
    }
    
    private static Date parseDate(String str, TimeZone timezone) {
    // Blank or null input returns null, and so does text that matches neither pattern.
    if (str==null || str.trim().length()==0){
        return null;
    }
    try {
        // A value with an offset is read in that offset; a value without one falls back to the
        // pattern without a zone field, read in the given zone.
        DateFormat fTl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        return fTl.parse(str);
    } catch (ParseException e) {
        DateFormat fGtlf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fGtlf.setTimeZone(timezone);
        try {
            return fGtlf.parse(str);
        } catch (ParseException e1) {
            return null;
        }
    }
    }
    
    /**
     * Expects a header-info element. Returns null when it has no execdate attribute.
     */
    private static String getExecdateStr(Document doc) {
    String ret = null;
    Node headerInfo = doc.getElementsByTagName("header-info").item(0);
    Node attr = headerInfo.getAttributes().getNamedItem("execdate");
    if (attr != null) {
        ret = attr.getNodeValue();
    }
    return ret;
    }
    
    /***************************************************************************
     * 
     * @param d Document
     * @return boolean
     */
    private boolean needOrderByTimeOrFixInvalidTime(Document d) {
        // A document without results needs no sorting.
        NodeList children = d.getElementsByTagName("test-result");
        if (children == null || children.getLength() == 0) {
            return false;
        }
        long lastExectime = -1;
        for (int i = 0, count = children.getLength(); i < count; i++) {
            Node node = children.item(i);
            // Only the TL format is tried here, so a time readable only in GTLF format counts as
            // invalid and triggers a reorder. getTime may also copy a time found in output-details
            // into the exectime attribute.
            long currExectime = getTime(node, DateUtils.getTlDateFormat());
            if (currExectime == -1) {
                return true;
            }
            // For example, times 1, 3, 2 give true at the third result; a -1 at any position gives
            // true at once.
            if (lastExectime != -1 && currExectime < lastExectime) {
                return true;
            }
            lastExectime = currExectime;
        }
        return false;
    }

    /***************************************************************************
     * order nodes in d by exectime, also fix invalid time
     * 
     * @param d Document
     * @param f DateFormat
     */
    private void reorderAndFixInvalidTime(Document d, DateFormat f) {
        // Normalizes every result's exectime with f, then sorts the nodes by the time getTime
        // reads.
        NodeList children = d.getElementsByTagName("test-result");
        List sortList = new ArrayList();
        for (int i = 0, count = children.getLength(); i < count; i++) {
            Node node = children.item(i);
            formatTime(node, f);
            sortList.add(node);
        }
        // Resets f, often a document's own gtlfTimeFormat, to the zone of DateUtils' GTLF format.
        // The change stays after this call returns.
        f.setTimeZone(DateUtils.getGtlfDateFormat().getTimeZone());
        // getTime(node) falls back to this document's gtlfTimeFormat, even when the nodes belong
        // to the incoming document. Collections.sort is stable, so results with equal times keep
        // their document order.
        Collections.sort(sortList, new Comparator() {
            public int compare(Object o1, Object o2) {
                if (o1 instanceof Node && o2 instanceof Node) {
                    Node node1 = (Node) o1;
                    long key1 = getTime(node1);
                    Node node2 = (Node) o2;
                    long key2 = getTime(node2);

                    if (key1 > key2) {
                        return 1;
                    }
                    if (key1 == key2) {
                        return 0;
                    }
                    return -1;
                }
                return 0;
            }
        });

        // Each position is filled with a copy of the sorted node at the same index. Replacing
        // through the document element requires every test-result to be a direct child of it, and
        // the live list keeps its length because each removal comes with one insertion.
        for (int i = 0, count = children.getLength(); i < count; i++) {
            Node node = children.item(i);
            Node newNode = d.importNode( (Node) sortList.get(i), true);
            d.getDocumentElement().replaceChild(newNode, node);
        }
    }

    /**
     * 
     * @param currentInNode Node
     */
    private static void fixSpecialFileds(Node currentInNode) {
        // Nodes that are not elements are left untouched.
        if (currentInNode instanceof Element){
            Element resultElem = (Element)currentInNode;
            // Backslashes become forward slashes, so a logicalname written as a\b matches a/b from
            // another log.
            Node logicalName = currentInNode.getAttributes().getNamedItem("logicalname");
            if (logicalName!=null){
                String value = logicalName.getNodeValue();
                resultElem.setAttribute("logicalname", value.replace('\\','/'));
            }
        Node node = resultElem.getElementsByTagName("test-case").item(0);
        if (node != null) {
            Node type = node.getAttributes().getNamedItem("type");
            Element e = (Element)node;
            // Missing or empty test-case type defaults to "TEST".
            if (type == null || type.getNodeValue().length() == 0) {
            e.setAttribute("type", "TEST");
            }
            // Empty type-details defaults to "gtlf", or to "sucdif-gtlf" when testpath ends in
            // .suc or .dif. The merge step relies on these values to choose which duplicate to
            // keep.
            Node typeDetails = node.getAttributes().getNamedItem("type-details");
            if (typeDetails == null || typeDetails.getNodeValue().length() == 0) {
            e.setAttribute("type-details", "gtlf");
            Node testpath = node.getAttributes().getNamedItem("testpath");
            if (testpath != null){
                String path = testpath.getNodeValue();
                if (path!=null && 
                    (path.endsWith(".suc") || path.endsWith(".dif"))){
                    e.setAttribute("type-details", "sucdif-gtlf");
                }
            }
            }
            Node testcaseName = node.getAttributes().getNamedItem("testcasename");
            if (testcaseName!=null){
                String value = testcaseName.getNodeValue();
                e.setAttribute("testcasename", value.replace('\\','/'));
            }
            Node testpath = node.getAttributes().getNamedItem("testpath");
            if (testpath!=null){
                String value = testpath.getNodeValue();
                e.setAttribute("testpath", value.replace('\\','/'));
            }
            Node testunit = node.getAttributes().getNamedItem("testunit");
            if (testunit!=null){
                String value = testunit.getNodeValue();
                e.setAttribute("testunit", value.replace('\\','/'));
            }
        }
        
        //convert raw text output details to CDATA
        Node outputDetails = resultElem.getElementsByTagName("output-details").item(0);
        // Only a text node that is the first child of the first output-details is converted. Its
        // text is kept unchanged inside a new CDATA section.
        if (outputDetails != null){
            Node text = outputDetails.getFirstChild();
            if (text != null && text.getNodeType() == Document.TEXT_NODE){
                CDATASection cdata = text.getOwnerDocument().createCDATASection("");
                String content = text.getTextContent();
                cdata.setData(content);
                outputDetails.replaceChild(cdata, text);
            }
        }
        
        // Missing or empty reviewstate defaults to "EXECUTED".
        Node attr = currentInNode.getAttributes().getNamedItem("reviewstate");
        if (attr==null || attr.getNodeValue().length()==0){
            resultElem.setAttribute("reviewstate", "EXECUTED");
        }
    }
    }
    
    /**
     * Each result is either removed by the filters or normalized in place; it is never both.
     */
    private static void loopToFixAndFilter(Document d, Set duplicates, List excludes) {
    NodeList children = d.getElementsByTagName("test-result");
    // Walks backwards because removing from a live NodeList shifts later indices. Going from the
    // end keeps every index not yet visited valid.
    for (int i=children.getLength()-1; i>=0; i--) {
        Node currentInNode = children.item(i);
        if (currentInNode != null){
            //first try remove node
            if (shouldBeExcluded(currentInNode, duplicates, excludes)) {
                removeNode(currentInNode, d);
            } else {
            fixSpecialFileds(currentInNode);
            }
        }
    }
    }

    /**
    * 
    * @param node Node
    * @param f DateFormat
    */
    private void formatTime(Node node, DateFormat f) {
        // Requires an exectime attribute. An empty or blank value is left as it is.
        String exectime = node.getAttributes().getNamedItem("exectime").
                          getNodeValue();
        if (exectime == null || exectime.trim().equals("")) {
            return;
        } else {
            String timezonePt = null;
            String timePt = exectime;
            // A trailing token such as +0100 or -0500 is split off as the offset and kept
            // unchanged.
            if (exectime.substring(exectime.lastIndexOf(" ") + 1).matches("[+-]\\d{4}")) {
                timePt = exectime.substring(0, exectime.lastIndexOf(" "));
                timezonePt = exectime.substring(exectime.lastIndexOf(" ") + 1);
            }
            // Pads the fraction after the last dot to three digits, so a value ending in .5
            // becomes .500. Without a dot the whole string is measured, so it is padded only if
            // shorter than three characters.
            String msPt = timePt.substring(timePt.lastIndexOf(".") + 1);
            while(msPt.length() < 3){
                timePt = timePt + "0";
                msPt = timePt.substring(timePt.lastIndexOf(".") + 1);
            }
            // Values with an offset are only padded. Values without one are parsed with f, which
            // carries the source document's zone, and rewritten in TL format with an offset.
            if (timezonePt != null) {
                 exectime = timePt + " " + timezonePt;
            } else {
                // On a parse failure the warning goes to stderr and the original unpadded value is
                // written back.
                try {
                    Date d = f.parse(timePt);
                    exectime = DateUtils.formatTlTime(d);
                } catch (Exception e) {
                    String msg = "[Warning] Bad time format in " + name + ": " + 
                                 exectime + "\n" + e.toString();
                    LibUtils.log(msg, System.err);
                }
            }
            node.getAttributes().getNamedItem("exectime").setNodeValue(exectime);
        }
    }

    /**
     * 
     * @param inGTLF GTLFDocument
     */
    public void diffResults(GTLFDocument inGTLF) {
        // Writes to standard output through a new PrintWriter that is flushed but not closed.
        this.diffResults(inGTLF, new PrintWriter(System.out));
    }

    /**
     * 
     * @param inGTLF GTLFDocument
     * @param pw PrintWriter
     */
    public void diffResults(GTLFDocument inGTLF, PrintWriter pw) {
        // Lines after <<< describe this document's side; lines after >>> describe the incoming
        // side.
        final String missingFromThis = ">>>>>>>>>>>>>>>";
        final String missingFromIn = "<<<<<<<<<<<<<<<";

        Set inUsedTestPointsSet = new HashSet();
        pw.println("Running result diff between " + this.getName() + " and " +
                   inGTLF.getName());


        // For each local result, the first unused incoming result with the same test point is
        // paired with it. Unpaired results on either side are not reported here.
        NodeList nl = this.getRoot().getElementsByTagName("test-result");
        for (int i = 0, count = nl.getLength(); i < count; i++) {
            Node n = nl.item(i);
            NodeList inNl = inGTLF.getRoot().getElementsByTagName("test-result");
            for (int j = 0, inCount = inNl.getLength(); j < inCount; j++) {
                Node in = inNl.item(j);

                if (inUsedTestPointsSet.contains(in)) { //This test point has already been considered
                    continue;
                }

                if (this.equalTestPoints(inGTLF, in, this, n)) {
                    inUsedTestPointsSet.add(in);
                    String r = this.getAttributeValue(n, "result");
                    String inr = this.getAttributeValue(in, "result");
                    // Only paired results whose result attribute differs are printed, each as two
                    // marker-and-identifier pairs.
                    if (!r.equals(inr)) {
                        StringBuffer buf = new StringBuffer();
                        TLInternalTestResult res = new TLInternalTestResult();
                        res.init(n);
                        buf.append(missingFromIn).append(sep).append(res.
                                getShortIdentifier()).append(sep);

                        res.init(in);
                        buf.append(missingFromThis).append(sep).append(res.
                                getShortIdentifier()).append(sep);

                        pw.print(buf.toString());
                        pw.flush();
                    }
                    break;
                }
            }
        }
    }

    /**
     * 
     * @param inGTLF GTLFDocument
     */
    public void diffTestPoints(GTLFDocument inGTLF) {
        this.diffTestPoints(inGTLF, new PrintWriter(System.out));
    }

    /**
     * 
     * @param inGTLF GTLFDocument
     * @param pw PrintWriter
     */
    public void diffTestPoints(GTLFDocument inGTLF, PrintWriter pw) {
        final String missingFromThis = ">>>>>>>>>>>>>>>";
        final String missingFromIn = "<<<<<<<<<<<<<<<";

        // Sets of every test-result node on each side. Paired nodes are removed from these sets
        // below, leaving the unmatched ones.
        Set testPointsSet = loadSet(getRoot().getElementsByTagName("test-result"));
        Set inTestPointsSet = loadSet(inGTLF.getRoot().getElementsByTagName("test-result"));
        
        Set usedTestPointsSet = new HashSet();
        Set inUsedTestPointsSet = new HashSet();     
         
        NodeList nl = this.getRoot().getElementsByTagName("test-result");
        for (int i = 0, count = nl.getLength(); i < count; i++) {
            Node n = nl.item(i);
            NodeList inNl = inGTLF.getRoot().getElementsByTagName("test-result");
            for (int j = 0, inCount = inNl.getLength(); j < inCount; j++) {
                Node in = inNl.item(j);

                if (inUsedTestPointsSet.contains(in)) { //This test point has already been considered
                    continue;
                }

                // Pairs each local result with at most one incoming result, using the same
                // test-point rule as merge.
                if (this.equalTestPoints(inGTLF, in, this, n)) {
                    usedTestPointsSet.add(n);
                    inUsedTestPointsSet.add(in);
                    break;
                }
            }
        }
        
        // What remains are test points found only locally or only in the incoming document.
        testPointsSet.removeAll(usedTestPointsSet);
        inTestPointsSet.removeAll(inUsedTestPointsSet);

        pw.println("Running test point diff between " + this.getName() + " and " +
                   inGTLF.getName());
        
        // Sets are HashSets, so leftovers are printed in set iteration order, not document order.
        buildDiffString(testPointsSet, inTestPointsSet, pw);

    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Name: " + getName()).append(sep).
            append("environment: " + getEnvironment()).append(sep).
            append("test-log: " + getTestLogAttributes()).append(sep).
            append("header-info: " + getHeaderInfoAttributes());
        return buf.toString();
    }


    /***************************************************************************
    Utility methods
     **************************************************************************/

    /**
     * 
     * @param n Node
     * @param attrName String
     * @return String
     */
    private static String getAttributeValue(Node n, String attrName) {
        // Returns null when the attribute is missing.
        String value = null;
        NamedNodeMap attributes = n.getAttributes();
        Node valueNode = attributes.getNamedItem(attrName);
        if (valueNode != null) {
            value = valueNode.getNodeValue();
        }
        return value;
    }

    /**
     * 
     * @param n Node
     * @param attrName String
     * @param attrValue String
     */
    private static void setAttributeValue(Node n, String attrName, String attrValue) {
        // Only overwrites an existing attribute and never creates one. Callers such as getTime and
        // the JUnit rule rely on this.
        NamedNodeMap attributes = n.getAttributes();
        Node valueNode = attributes.getNamedItem(attrName);
        if (valueNode != null) {
            valueNode.setNodeValue(attrValue);
        }
    }

    /**
     * 
     * @param m1 Map
     * @param m2 Map
     * @return boolean
     */
    private static boolean mapSubsetOfMap(Map m1, Map m2) {
        // True when every key of m1 maps to an equal value in m2, so an empty m1 is a subset of
        // anything. Values in m1 must be non-null, because null.equals throws
        // NullPointerException.
        for (Iterator i = m1.keySet().iterator(); i.hasNext(); ) {
            String key = (String) i.next();
            if (!m1.get(key).equals(m2.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 
     * @param nl NodeList
     * @return Set
     */
    private static Set loadSet(NodeList nl) {
        // A null list gives an empty set.
        Set s = new HashSet();
        if (nl != null) {
            for (int i = 0, count = nl.getLength(); i < count; i++) {
                s.add(nl.item(i));
            }
        }
        return s;
    }

    /**
     * 
     * @param base Set
     * @param s Set
     * @param pw PrintWriter
     */
    private static void buildDiffString(Set base, Set s, PrintWriter pw) {
        // Entries of base, found only locally, are marked <<<; entries of s, found only in the
        // incoming document, are marked >>>.
        final String missingFromThis = ">>>>>>>>>>>>>>>";
        final String missingFromIn = "<<<<<<<<<<<<<<<";
        

        for (Iterator baseIter = base.iterator(); baseIter.hasNext(); ) {
            Node n = (Node) baseIter.next();

            TLInternalTestResult res = new TLInternalTestResult();
            res.init(n);

            StringBuffer buf = new StringBuffer();
            buf.append(missingFromIn).append(sep).append(res.
                    getShortIdentifier()).append(sep);

             pw.print(buf.toString());
            
        }

        for (Iterator inIter = s.iterator(); inIter.hasNext(); ) {
            Node in = (Node) inIter.next();

            TLInternalTestResult res = new TLInternalTestResult();
            res.init(in);

            StringBuffer buf = new StringBuffer();
            buf.append(missingFromThis).append(sep).append(res.
                    getShortIdentifier()).append(sep);

             pw.print(buf.toString());

        }

        // The no-diff banner appears only when neither side has leftovers.
        if (base.isEmpty() && s.isEmpty()) {
            StringBuffer buf = new StringBuffer();
            buf.append("=====").append(" no diff ").append("=====").append(sep).append(sep);
             pw.print(buf.toString());
        }

        pw.flush();
    }

    /**
     * 
     * @return int
     */
    private int countResults() {
        // Counts every test-result anywhere in the document, including nested ones.
        return this.getRoot().getElementsByTagName("test-result").getLength();
    }

    /**
     * Uses only the first header-info element. The method does nothing if there is none.
     */
    private void updateResultCountAttributes() {
        NodeList l = this.getRoot().getElementsByTagName("header-info");
        if (l != null && l.getLength() > 0) {
            Node n = l.item(0);
            NamedNodeMap map = n.getAttributes();
            int count = this.countResults();
            // checksum and resultcount both receive the result count, and only when the attribute
            // already exists.
            if (map.getNamedItem("checksum") != null) {
                map.getNamedItem("checksum").setNodeValue(String.valueOf(count));
            }
            if (map.getNamedItem("resultcount") != null) {
                map.getNamedItem("resultcount").setNodeValue(String.valueOf(count));
            }
        }
    }

    /**
     * 
     * @param n1 Node
     * @param n2 Node
     * @return boolean
     */
    private boolean equalTestParameters(Node n1, Node n2) {
        // String.valueOf turns null into the text "null", so two results without parameters
        // compare equal.
        boolean result = false;
        String paramStr1 = this.getTestParameters(n1);
        String paramStr2 = this.getTestParameters(n2);
        if (verbose) LibUtils.log("Comparing params...");

        if (String.valueOf(paramStr1).equals(String.valueOf(paramStr2))) {
            result = true;
            if (verbose) LibUtils.log("Params are equal");
        } else {
            result = false;
            if (verbose) LibUtils.log("Params not equal");
        }
        return result;
    }

    /**
     * 
     * @param n Node
     * @return String
     */
    private String getTestParameters(Node n) {
        // Only direct children are searched. The last test-parameters child wins because the loop
        // does not break, and its first child supplies the text.
        String testParams = null;
        NodeList children = n.getChildNodes();
        int length = children.getLength();
        Node p = null;
        for (int i = 0; i < length; i++) {
            p = children.item(i);
            if (p.getNodeName().equals("test-parameters")) {
                testParams = p.getFirstChild().getNodeValue();
            }
        }
        if (testParams != null) {
            // Every character of sep is a delimiter. Trimmed pieces are joined with nothing
            // between them, so " a=1" and " b=2 " on two lines become "a=1b=2" and line breaks and
            // indentation do not affect equality.
            StringTokenizer st = new StringTokenizer(testParams, sep);
            StringBuffer buf = new StringBuffer();
            while (st.hasMoreTokens()) {
                buf.append(st.nextToken().trim());
            }

            testParams = buf.toString();
        }
        if (verbose) LibUtils.log("Params are: " + testParams);
        return testParams;
    }


    /**
     * 
     * @param result Node
     * @return String
     */
    private String getLogicalName(Node result) {
        // Requires a logicalname attribute.
        return result.getAttributes().getNamedItem("logicalname").getNodeValue();
    }

    /**
     * 
     * @param d1 GTLFDocument
     * @param rNode1 Node
     * @param d2 TLDocument
     * @param rNode2 Node
     * @return boolean
     */
    private boolean equalTestPoints(GTLFDocument d1, Node rNode1, TLDocument d2, Node rNode2) {
        // Both nodes must have a logicalname, and the names must match exactly before the subtree
        // attributes are compared.
        String ln1 = rNode1.getAttributes().getNamedItem("logicalname").getNodeValue();
        String ln2 = rNode2.getAttributes().getNamedItem("logicalname").getNodeValue();
        if (!ln1.equals(ln2)) {
            return false;
        }

        boolean testPointsAreEqual = true;


        // Only testcasename and testunit from the first node's subtree attributes are compared
        // with the second node's. Other attributes, such as result or exectime, may differ.
        Map rNode1Attr = new HashMap();
        DomUtils.treeAttributesToMap(rNode1,rNode1Attr);
        Map search = new HashMap();
        search.put("testcasename",rNode1Attr.get("testcasename"));
        search.put("testunit",rNode1Attr.get("testunit"));

        Map rNode2Attr = new HashMap();
        DomUtils.treeAttributesToMap(rNode2,rNode2Attr);

        if (mapSubsetOfMap(search, rNode2Attr)) {
            testPointsAreEqual = true;
        } else {
            testPointsAreEqual = false;
        }

        if (verbose) LibUtils.log("equalTestPoints: " + testPointsAreEqual);

        return testPointsAreEqual;
    }

    /**
     * 
     * @param rNode1 Node
     * @param doc1 LogDocument
     * @param rNode2 Node
     * @param doc2 LogDocument
     * @return boolean
     */
    private boolean areDuplicates(Node rNode1, LogDocument doc1, Node rNode2, LogDocument doc2) {
        // Both results are compared with times normalized to TL format. The same instant written
        // in GTLF format or in another zone then reads the same.
        TLInternalTestResult result1 = new TLInternalTestResult();
        result1.init(rNode1);
	// A time of zero or less keeps whatever exectime init read from the node.
	long time1 = getTime(rNode1, doc1);
	if (time1 > 0){
	    String t1s = DateUtils.formatTlTime(new Date(time1));
	    if (t1s != null){
		result1.setExecTime(t1s);
	    }
	}        

        TLInternalTestResult result2 = new TLInternalTestResult();
        result2.init(rNode2);
	long time2 = getTime(rNode2, doc2);
	if (time2 > 0){
	    String t2s = DateUtils.formatTlTime(new Date(time2));
	    if (t2s != null){
		result2.setExecTime(t2s);
	    }
	}

        return TLUtils.areDuplicates(result1, result2, verbose);
    }

    /**
     * 
     * @param testResult Node
     * @return long
     */
    private long getTime(Node testResult){
        // Falls back to this document's gtlfTimeFormat when the TL format fails.
        return getTime(testResult, this);
    }
    
    /**
     * 
     * @param testResult Node
     * @param doc LogDocument
     * @return long
     */
    private static long getTime(Node testResult, LogDocument doc){
        // Tries the TL format first. On a negative result it tries the GTLF format of doc, which
        // works for a GTLFDocument or a TLDocument. Any other doc type keeps the first result.
        long time = 0;
        time = getTime(testResult, DateUtils.getTlDateFormat());
        if (time < 0){ //try to parse with GTLF time format
        DateFormat gtlfFormat = null;
        if (doc instanceof GTLFDocument){
            gtlfFormat = ((GTLFDocument)doc).getGtlfTimeFormat();
        } else if (doc instanceof TLDocument){
            gtlfFormat = ((TLDocument)doc).getGtlfTimeFormat();
        }
        if (gtlfFormat != null){
            time = getTime(testResult, gtlfFormat);
        }
        }
        return time;
    }
    

    /**
     * 
     * @param testResult Node
     * @param f DateFormat
     * @return long
     */
    private static long getTime(Node testResult, DateFormat f){
    // A time found in the first execution-output's output-details wins over the exectime
    // attribute, and it is always parsed with the TL format, whatever f is.
    String timeStr=null;
    final Map data = new HashMap();
    DomAsMap.load(testResult, data);
    String s = (String)data.get("execution-output!1:output-details!1");
    if (s!=null){
        timeStr = TLUtils.extractExectime(s);
        if (timeStr!=null){
        // The extracted time is written back into the exectime attribute if that attribute exists,
        // so later reads and comparisons use it.
        setAttributeValue(testResult, "exectime", timeStr);
        return TLUtils.getTimeFromString(timeStr, DateUtils.getTlDateFormat());
        }
    }
    if (timeStr == null){
        // With no usable output time, the exectime attribute is parsed with f.
        timeStr = (String)data.get("#exectime");
    }
    return TLUtils.getTimeFromString(timeStr, f);
    }

    /**
    * Time comparison should not be effected by each log's timezone setting
     * @param node1 Node
     * @param tz1 TimeZone
     * @param node2 Node
     * @param tz2 TimeZone
     * @return int
     */
    private int compareByExecTime(Node node1, TimeZone tz1, Node node2, TimeZone tz2) {
    // Both nodes need exectime and logicalname attributes. An empty exectime is treated as
    // unparsable.
    String execTime1 =
        node1.getAttributes().getNamedItem("exectime").getNodeValue();
    String logName1 =
        node1.getAttributes().getNamedItem("logicalname").getNodeValue();
    String execTime2 =
        node2.getAttributes().getNamedItem("exectime").getNodeValue();
    String logName2 =
        node2.getAttributes().getNamedItem("logicalname").getNodeValue();
    
    // f1 is this document's own gtlfTimeFormat, so setting tz1 or tz2 below leaves that zone on
    // the field after the call.
    DateFormat f1 = gtlfTimeFormat;
    DateFormat f2 = DateUtils.getTlDateFormat();
    Date time1 = null;
    Date time2 = null;
    if (execTime1 != null && !execTime1.equals("")) {
        try {
            // A value ending in a space and four-digit offset is read in its own offset with the
            // TL format. Any other value is read with the GTLF format in that node's zone, so the
            // two logs' zone settings do not skew the order.
            if (!execTime1.matches(".* [+-]\\d{4}$")) { //not tl style
                if (tz1 != null) {
                f1.setTimeZone(tz1);
                }
                time1 = f1.parse(execTime1);
            } else {
                time1 = f2.parse(execTime1);
            }
        } catch (java.lang.Throwable t) { //log and skip invalid time
            LibUtils.log("[Warning] compareByExecTime: Caught " + t + 
                         " (node1=" + logName1 + ", node2=" + logName2 + ")");
        } 
    }
    
    if (execTime2 != null && !execTime2.equals("")) {
        try {
            if (!execTime2.matches(".* [+-]\\d{4}$")) { //not tl style
                if (tz2 != null) {
                f1.setTimeZone(tz2);
                }
                time2 = f1.parse(execTime2);
            } else {
                time2 = f2.parse(execTime2);
            }
        } catch (java.lang.Throwable e) {
            LibUtils.log("[Warning] compareByExecTime: Caught " + e + 
                         " (node1=" + logName1 + ", node2=" + logName2 + ")");
        }
    }

    // Unparsable times sort first: a missing time compares before a readable one, and two missing
    // times are equal.
    if (time1 == null && time2 == null){
        return 0;
    } else if (time1 == null){
        return -1;
    } else if (time2 == null){
        return 1;
    } else {
        int result = time1.compareTo(time2);
        if (verbose) LibUtils.log("compareByExecTime: " + logName1 +
                     " <-> " + logName2 + "\n" + "result: " + result);
        return result;
    }
    }

    /**
     * 
     * @param d1 TLDocument
     * @param n1 Node
     * @param d2 TLDocument
     * @param n2 Node
     * @return boolean
     */
    private boolean equalTestEnvironments(TLDocument d1, Node n1, TLDocument d2, Node n2) {
        // Each side's environment is that document's global environment overlaid with the
        // environment inside the node, compared with Map.equals.
        Map resultEnv1 = d1.getResultEnv(n1);
        Map resultEnv2 = d2.getResultEnv(n2);

        if (verbose) {
            LibUtils.log("Env1 " + n1.getNodeName() + ": " + resultEnv1);
            LibUtils.log("Env2 " + n2.getNodeName() + ": " + resultEnv2);
        }

        boolean result = resultEnv1.equals(resultEnv2);

        if (verbose) {
            LibUtils.log("Envs are equals: " + result);
        }

        return result;

    }

    /**
     * 
     * @param n Node
     * @return Map
     */
    private Map getTestEnvironment(Node n) {
        // Looks only at direct children named environment and uses the first one. The result is
        // empty when there is none.
        Map m = null;
        Map env = new HashMap();
        Node p = null;
        NodeList children = n.getChildNodes();
        int length = children.getLength();
        for (int i = 0; i < length; i++) {
            p = children.item(i);
            if (p.getNodeName().equals("environment")) {
                m = new HashMap();
                DomAsMap.load(children.item(i), m);
                int numEnvAttributes = DomAsMap.getSizeForEntry(m, "env-attribute");

                // DomAsMap numbers repeated env-attribute entries from 1. A name that appears
                // twice keeps the later value.
                for (int j = 1; j <= numEnvAttributes; j++) {
                    env.put(m.get("env-attribute!" + j + "#name"),
                            m.get("env-attribute!" + j + "#value"));
                }
                break;
            }
        }

        return env;
    }

    /**
     * Reads the first test-log and header-info elements and rebuilds the environment. Constructors
     * and updateHeaderAndEnvs call it so the cached maps match the DOM.
     */
    private void initHeaders() {
        NodeList l = this.getRoot().getElementsByTagName("test-log");
        testLog = DomUtils.attributesToMap(l.item(0));
        l = this.getRoot().getElementsByTagName("header-info");
        headerInfo = DomUtils.attributesToMap(l.item(0));
        environment = getTestEnvironment(this.getRoot().getDocumentElement());
    }

    /**
     * 
     * @return Map
     */
    public Map getHeaders() {
        // Builds a new map on each call. Here the environment overrides header-info, which
        // overrides test-log, the reverse of validateHeader's order.
        Map headers = new HashMap();
        headers.putAll(this.testLog);
        headers.putAll(this.headerInfo);
        headers.putAll(this.environment);
        return headers;
    }

    /**
     * 
     * @param n Node
     * @return Map
     */
    private Map getResultEnv(Node n) {
        // A copy of the global environment, overlaid with env-attributes defined directly inside
        // node n.
        Map allEnv = new HashMap(this.environment);
        Map resultEnv = getTestEnvironment(n);
        allEnv.putAll(resultEnv);
        return allEnv;
    }

    /**
     * 
     * @param deleteMe Node
     * @param root Document
     */
    private static void removeNode(Node deleteMe, Document root) {
        // The document element is never removed.
        if (deleteMe != root.getDocumentElement()) {
            Node parent = deleteMe.getParentNode();
            parent.removeChild(deleteMe);
        }
    }

    /**
     * 
     * @param inNode Node
     * @param oldNode Node
     */
    private void replaceNode(Node inNode, Node oldNode) {
    // A deep copy of inNode takes oldNode's place, and oldNode is detached from the tree. The
    // document element itself is never replaced.
    if (oldNode != this.getRoot().getDocumentElement()){
        Node parent = oldNode.getParentNode();
        Node newNode = getRoot().importNode(inNode, true);
        parent.replaceChild(newNode, oldNode);
    }
    }
    
    /**
     * 
     * @param inNode Node
     */
    private void appendNode(Node inNode) {
    // The copy goes after every existing child of the document element.
    Node newNode = getRoot().importNode(inNode, true);
    getRoot().getDocumentElement().appendChild(newNode);
    }
    
    /**
     * 
     * @param inNode Node
     * @param refNode Node
     */
    private void insertNode(Node inNode, Node refNode) {
    // refNode must be a direct child of the document element, or DOM insertBefore throws, which
    // merge catches and logs.
    Node newNode = getRoot().importNode(inNode, true);
    getRoot().getDocumentElement().insertBefore(newNode, refNode);
    }

    /**
     * 
     * @param in boolean
     */
    public void setVerbose(boolean in) {
        // Enables the extra merge, comparison and parameter logging.
        verbose = in;
    }

    /**
     * 
     * @param userHeader Map
     */
    public void updateHeaderAndEnvs(Map userHeader){
        // A null or empty map leaves the document and its cached maps unchanged.
        if (userHeader == null || userHeader.isEmpty()){
            return;
        }
            
    // TLHelper fills the header from the user map; its test-log values and global environment are
    // then written into the DOM.
    TLHelper helper = new TLHelper();
    TLHeader header = new TLHeader();
    helper.setTLheader(header, userHeader);
    
    Element test_log = (Element)root.getElementsByTagName("test-log").item(0);
    updateTestLogAttributes(test_log, header);
    updateEnvironments(header);
    // The cached header maps are read again from the updated document.
    initHeaders();
    }

    /**
     * 
     * @param header TLHeader
     */
    private void updateEnvironments(TLHeader header){
    // Works on the first test-log, the first environment and the first header-info element.
    Element test_log = (Element)root.getElementsByTagName("test-log").item(0);
    NodeList l = root.getElementsByTagName("environment");
    Element newEndNode = null;
    Node envNode = null;
    Node header_info = this.getRoot().getElementsByTagName("header-info").item(0);
    if (l != null && l.getLength() > 0){
        envNode = l.item(0);
    }

    Map globalEnv = header.getGlobalEnvironment();
    // A non-empty global environment replaces the existing first environment. That element must be
    // a direct child of test-log for removeChild to succeed. With no global environment, the
    // existing element is kept.
    if (globalEnv != null && !globalEnv.isEmpty()) {        
        if (envNode!=null) test_log.removeChild(envNode);
        newEndNode = root.createElement("environment");
        for (Iterator i = globalEnv.keySet().iterator(); i.hasNext(); ) {
            String key = (String) i.next();            
            
            String trimkey = key.trim();
            // A leading "coconut." prefix is dropped from the trimmed key, so " coconut.os " is
            // stored as "os". Values are trimmed too.
            if (trimkey.startsWith("coconut.")) {
                trimkey = trimkey.substring("coconut.".length());
            }

        Element envEntry = root.createElement("env-attribute");
                envEntry.setAttribute("name", trimkey);
                envEntry.setAttribute("value", ((String)globalEnv.get(key)).trim());
                newEndNode.appendChild(envEntry);
            }
        // The new environment goes before header-info, the same position merge uses; without a
        // header-info it is appended to test-log.
        test_log.insertBefore(newEndNode, header_info);
    }
    
    // The first environment element, if any, is marked primary unless it already has that
    // attribute.
    Element env = (Element)root.getElementsByTagName("environment").item(0);
    if (env != null && !env.hasAttribute("primary")){
        env.setAttribute("primary", "TRUE");
    }
    }

    /**
     * 
     * @param test_log Element
     * @param header TLHeader
     */
    private void updateTestLogAttributes(Element test_log, TLHeader header){        
    // Each of these eleven test-log attributes is overwritten from the header, whatever the user
    // map contained.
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


    
    /**
     * Copies runid from the first test-log of the given document onto this document's first
     * test-log. The cached testLog map is not refreshed.
     */
    public void syncRunid(GTLFDocument gtlf){
    Element test_log = (Element)root.getElementsByTagName("test-log").item(0);
    Element gtlfEl = (Element)gtlf.getRoot().getElementsByTagName("test-log").item(0);
    test_log.setAttribute("runid", gtlfEl.getAttribute("runid"));
    }

}
