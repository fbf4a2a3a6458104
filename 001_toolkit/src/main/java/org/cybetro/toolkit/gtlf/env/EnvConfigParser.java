/*
 * Reads an XML environment definition and builds, for each of the four environment types, a set of
 * allowed values and a list of matching rules. Each factory method parses the document, fills the
 * sets from the option elements under valid-params, and fills the rule lists from the match
 * elements under envmapping. If asked, it then checks every rule target against the allowed set
 * for its type before returning the parser. After that, callers read the sets and lists by type
 * name through the two getters.
 */
package org.cybetro.toolkit.gtlf.env;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * An EnvConfigParser is a class for parsing the environment definition file
 * and building internal data structures for EnvDetector to query.
 * </p>
 *
 * @see RuleList
 * @see EnvDetector
 * @see EnvChecker
 */

public class EnvConfigParser {
    /**
     * Allowed values per environment type, taken from the value attribute of option elements;
     * filled only by buildValidSet.
     */
    private Set validOSSet;
    private Set validJVMNameSet;
    private Set validJVMVersionSet;
    private Set validJVMModeSet;
    /**
     * Rules per environment type; buildRules calls addRule once for each match element, in
     * document order.
     */
    private RuleList osRuleList;
    private RuleList jvmNameRuleList;
    private RuleList jvmVersionRuleList;
    private RuleList jvmModeRuleList;

    /**
     * These strings are compared exactly, case included, with the name attribute of param and
     * envmapping elements and with the envtype argument of the getters.
     */
    public static final String CONFIG_OS 		= "OS";
    public static final String CONFIG_JVM_NAME 		= "JVM_Name";
    public static final String CONFIG_JVM_MODE 		= "JVM_Mode";
    public static final String CONFIG_JVM_VERSION 	= "JVM_Version";

    /**
     * Return a Set containing valid Sapphire values for environment type.
     *
     * @param envtype  "OS", "JVM_Name", "JVM_Mode", "JVM_Version".
     * @return a Set containing all valid Sapphire values.
     */
    public Set getValidSet(String envtype) {
        // Returns the field itself, so changes made by the caller change this parser's state; a
        // name other than the four constants gives null, and a null envtype throws
        // NullPointerException.
        if(envtype.equals(this.CONFIG_OS)) {
            return validOSSet;
        }
	else if(envtype.equals(this.CONFIG_JVM_NAME)) {
            return validJVMNameSet;
        }
	else if(envtype.equals(this.CONFIG_JVM_MODE)) {
            return validJVMModeSet;
        }
	else if(envtype.equals(this.CONFIG_JVM_VERSION)) {
            return validJVMVersionSet;
        }
	else return null;
    }


    /**
     * Return a RuleList containing all rules for a specific type
     *
     * @param envtype  "OS", "JVM_Name", "JVM_Mode", "JVM_Version".
     * @return a RuleList containing all rules for the type.
     */
    public RuleList getValidRuleList(String envtype) {
        // Chooses the list the same way as getValidSet, returning null for an unknown type name.
        if(envtype.equals(this.CONFIG_OS)) {
           	return osRuleList;
        }
	else if(envtype.equals(this.CONFIG_JVM_NAME)) {
            return jvmNameRuleList;
        }
	else if(envtype.equals(this.CONFIG_JVM_MODE)) {
            return jvmModeRuleList;
        }
	else if(envtype.equals(this.CONFIG_JVM_VERSION)) {
            return jvmVersionRuleList;
        }
	else return null;
    }


    /**
     * The sets and rule lists must both be filled before validateTargets runs; parser and XML
     * errors propagate as exceptions, and a failed target check prints every bad target before
     * throwing.
     */
    public static EnvConfigParser getEnvParserInstance(String fileName, boolean xmlValidate, boolean sapphireValidate) throws Exception {
	EnvConfigParser ecp = new EnvConfigParser();
        Document doc = ecp.getDocument(fileName, xmlValidate);
        ecp.buildValidSet(doc);
        ecp.buildRules(doc);
	if ( sapphireValidate && !ecp.validateTargets() ) {
		throw new Exception("References made to values not stored in Sapphire.");
	}
	return ecp;
    }


    /**
     * Same steps as the file-name factory, but the XML comes from the given stream.
     */
    public static EnvConfigParser getEnvParserInstance(InputStream configInputStream, boolean xmlValidate, boolean sapphireValidate) throws Exception {
	EnvConfigParser ecp = new EnvConfigParser();
        Document doc = ecp.getDocument(configInputStream, xmlValidate);
        ecp.buildValidSet(doc);
        ecp.buildRules(doc);
	if ( sapphireValidate && !ecp.validateTargets() ) {
		throw new Exception("References made to values not stored in Sapphire.");
	}
	return ecp;
    }


    /**
     * The constructor is private, so instances come only from the factories, and every set and
     * list is created empty before any parsing starts.
     */
    private EnvConfigParser() {
        this.initialize();
    }


    private void initialize() {
	this.validOSSet        = new HashSet();
	this.validJVMNameSet   = new HashSet();
	this.validJVMVersionSet   = new HashSet();
	this.validJVMModeSet   = new HashSet();
	this.osRuleList        = new RuleList();
	this.jvmNameRuleList   = new RuleList();
	this.jvmVersionRuleList   = new RuleList();
	this.jvmModeRuleList   = new RuleList();
    }


    /**
     * Collects all failures instead of stopping at the first one, so every bad target is reported.
     * For example, if an OS rule targets lnx4 but no OS option has that value, it prints one line
     * and returns false. Empty rule lists pass.
     */
    private boolean validateTargets() {
        boolean rc = true;
        String rule_array[] = this.osRuleList.getAllTargets();
        for ( int i = 0; i < rule_array.length; i++ ) {
		if ( !this.validOSSet.contains( rule_array[i] ) ) {
			System.out.println( "OS target " + rule_array[i] + " is not a valid Sapphire OS type." );
			rc = false;
		}
	}
        rule_array = this.jvmNameRuleList.getAllTargets();
        for ( int i = 0; i < rule_array.length; i++ ) {
		if ( !this.validJVMNameSet.contains( rule_array[i] ) ) {
			System.out.println( "JVM Name target " + rule_array[i] + " is not a valid Sapphire JVM Name type." );
			rc = false;
		}
	}
        rule_array = this.jvmModeRuleList.getAllTargets();
        for ( int i = 0; i < rule_array.length; i++ ) {
		if ( !this.validJVMModeSet.contains( rule_array[i] ) ) {
			System.out.println( "JVM Mode target " + rule_array[i] + " is not a valid Sapphire JVM Mode type." );
			rc = false;
		}
	}
        rule_array = this.jvmVersionRuleList.getAllTargets();
        for ( int i = 0; i < rule_array.length; i++ ) {
		if ( !this.validJVMVersionSet.contains( rule_array[i] ) ) {
			System.out.println( "JVM Version target " + rule_array[i] + " is not a valid Sapphire JVM Version type." );
			rc = false;
		}
	}
	
	return rc;
    }


    private void buildRules(Document doc) {
        // getElementsByTagName finds envmapping elements at any depth, and each one must have a
        // name attribute.
        NodeList envmapping_nodelist = doc.getElementsByTagName("envmapping");
        for (int i = 0; i < envmapping_nodelist.getLength(); i++) {
            RuleList targetlist = null;
            Node envmapping_node = envmapping_nodelist.item(i);
            NamedNodeMap envmapping_nnm  = envmapping_node.getAttributes();
            Node envmapping_attr_node = envmapping_nnm.getNamedItem("name");
            String envmapping_name = envmapping_attr_node.getNodeValue();
            if ( envmapping_name.equals( this.CONFIG_OS ) ) {
                targetlist = this.osRuleList;
            }
	    else if ( envmapping_name.equals( this.CONFIG_JVM_MODE ) ) {
                targetlist = this.jvmModeRuleList;
            }
	    else if ( envmapping_name.equals( this.CONFIG_JVM_NAME ) ) {
                targetlist = this.jvmNameRuleList;
            }
	    else if ( envmapping_name.equals( this.CONFIG_JVM_VERSION ) ) {
                targetlist = this.jvmVersionRuleList;
            }
            // getChildNodes also returns whitespace text nodes, so the name check keeps only
            // direct match children; deeper match elements are ignored.
            NodeList match_nodelist = envmapping_node.getChildNodes();
            for (int j = 0; j < match_nodelist.getLength(); j++) {
                Node match_node = match_nodelist.item(j); 
                if ( match_node.getNodeName().equals("match") ) {
                    NamedNodeMap match_nnm  = match_node.getAttributes();
                    Node expr_attr_node = match_nnm.getNamedItem("expr");
                    // Each match needs both expr and target attributes; the expression is passed
                    // first and the target second.
                    String match_value = expr_attr_node.getNodeValue();
                    Node target_attr_node = match_nnm.getNamedItem("target");
                    String target_value = target_attr_node.getNodeValue();
                    targetlist.addRule(match_value, target_value);
                }
            }
        }
    }


    private void buildValidSet(Document doc) {
        // The document must contain a valid-params element; only the first one is read, and any
        // later ones are ignored.
        NodeList envset_nodelist = doc.getElementsByTagName("valid-params");
        Node envset_node = envset_nodelist.item(0);
        NodeList envtype_nodelist = envset_node.getChildNodes();
        for (int i = 0; i < envtype_nodelist.getLength(); i++) {
            Node envtype_node = envtype_nodelist.item(i);
            Set targetset = null;
            NamedNodeMap envtype_nnm = null;
            if (envtype_node.getNodeName().equals("param") ) {
                envtype_nnm  = envtype_node.getAttributes();
                Node envtype_attr_node  = envtype_nnm.getNamedItem("name");
                String envtype_name     = envtype_attr_node.getNodeValue();
                // A param whose name is none of the four types is skipped by the continue below,
                // so unknown types do not stop parsing.
                if ( envtype_name.equals( this.CONFIG_OS ) ) {
                    targetset = this.validOSSet;
                }
		else if ( envtype_name.equals( this.CONFIG_JVM_NAME ) ) {
                    targetset = this.validJVMNameSet;
                }
		else if ( envtype_name.equals( this.CONFIG_JVM_VERSION ) ) {
                    targetset = this.validJVMVersionSet;
                }
		else if ( envtype_name.equals( this.CONFIG_JVM_MODE ) ) {
                    targetset = this.validJVMModeSet;
                }
		else
                    continue;
                NodeList option_nodelist = envtype_node.getChildNodes();
                for (int j = 0; j < option_nodelist.getLength(); j++) {
                    Node option_node = option_nodelist.item(j); 
                    if ( option_node.getNodeName().equals("option") ) {
                        NamedNodeMap option_nnm  = option_node.getAttributes();
                        Node option_attr_node = option_nnm.getNamedItem("value");
                        String option_value = option_attr_node.getNodeValue();
                        // Set.add ignores duplicates, so a value listed twice is stored once.
                        targetset.add(option_value);
                    }
                }
            }
        }
    }


    private Document getDocument(String mapFile, boolean xmlValidate) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // When xmlValidate is true, the parser checks the document against its declared DTD.
        dbf.setValidating(xmlValidate);
        // no external entity resolution
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // parse(String) treats the argument as a URI, so the name is resolved as a file path or
        // URL rather than read as XML text.
        Document doc = db.parse(mapFile);
        return doc;
    }


    private Document getDocument(InputStream mapFile, boolean xmlValidate) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(xmlValidate);
        // no external entity resolution
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(mapFile);
        return doc;
    }
}
