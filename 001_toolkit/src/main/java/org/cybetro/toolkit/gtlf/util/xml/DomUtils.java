package org.cybetro.toolkit.gtlf.util.xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.cybetro.toolkit.gtlf.util.GTLFEntityResolver;
import org.cybetro.toolkit.gtlf.util.LibUtils;
import org.cybetro.toolkit.gtlf.util.ResourceLoader;
import org.cybetro.toolkit.tl.util.xml.NodeVisitorDOMWriter;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 *  Utility class to manipulate a DOM.
 */
public class DomUtils {
    /** Default line separator. */
    private final static String sep =
        System.getProperty("line.separator");

    /**
     * Maximum number of attributes on the same line.
     */
    private static final int MAX_ATTS_ON_SAME_LINE_DEFAULT = 2;

    /**
     * The default escape setting.
     */
    private static final boolean DEFAULT_ESCAPE = true;

    /**
     * Instanciate a DOM.
     *
     * @return a DOM instance.
     * @exception ParserConfigurationException whenever a config
     * exception occurs.
     */
    public static Document instantiateDom() throws
        ParserConfigurationException {

        // Creates an empty, non-validating, namespace-unaware document for building trees in
        // memory.
        DocumentBuilderFactory dbf =
            DocumentBuilderFactory.newInstance();

        dbf.setValidating(false);
        // Without namespace awareness, prefixed names such as a:b stay plain node names.
        dbf.setNamespaceAware(false);
        dbf.setIgnoringElementContentWhitespace(true);
        // Coalescing merges CDATA into adjacent text, so parsed trees hold Text nodes rather than
        // CDATASection nodes.
        dbf.setCoalescing(true);
        DocumentBuilder docBuilder = dbf.newDocumentBuilder();
        return docBuilder.newDocument();
    }

    /**
     * Create a document from a data.
     *
     * @param is an input source data.
     * @param validate a validation flag.
     * @return the created DOM.
     * @exception NestedXMLProcessingException when an error occurs
     * during the enclosed document parsing.
     */
    public static Document instantiateDom(final InputSource is,
                                          boolean validate) throws
        NestedXMLProcessingException {

        // The byte stream of is is closed after success and failure alike. A character stream is
        // left open.
        try {
            DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();
            factory.setValidating(validate);
            factory.setNamespaceAware(false);
            // Whitespace removal needs a DTD content model and validation, so with validate false
            // whitespace text nodes remain.
            factory.setIgnoringElementContentWhitespace(true);
            factory.setCoalescing(true);
            // Do not pull in external general or parameter entities
            // from documents.
            factory.setFeature(
                "http://xml.org/sax/features/external-general-entities",
                false);
            factory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities",
                false);
            // Secure processing lets the JAXP implementation enforce its processing limits.
            // XInclude is off, so no other documents are merged in.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setXIncludeAware(false);
            DocumentBuilder parser = factory.newDocumentBuilder();
            // Warnings are rethrown too, so any parser warning aborts the parse and surfaces as
            // NestedXMLProcessingException.
            parser.setErrorHandler(new GenericErrorHandler());
            parser.setEntityResolver(new GTLFEntityResolver());
            return parser.parse(is);
        } catch (IOException ex) {
            throw new NestedXMLProcessingException(ex);
        } catch (ParserConfigurationException ex) {
            throw new NestedXMLProcessingException(ex);
        } catch (SAXException ex) {
            throw new NestedXMLProcessingException(ex);
        } finally {
            try {
                // A failure to close is printed and not thrown, so it never masks the parse result
                // or exception.
                if (is.getByteStream() != null) {
                    is.getByteStream().close();
                }
            } catch (IOException x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Create a DOM from the given XML data.
     *
     * @param xml         an XML source data.
     * @param validate a validation flag.
     *
     * @exception NestedXMLProcessingException in case of a parsing error.
     */
    public static Document instantiateDom(final String xml,
                                          boolean validate) throws
        NestedXMLProcessingException {

        // Parsed from a character stream, so byte-level encoding detection does not apply.
        return instantiateDom(new InputSource(new StringReader(xml)),
                              validate);
    }

    /**
     * Load a DOM from a given file.
     *
     * @param f a file containing an XML source data.
     * @param validate a validation flag.
     * @return the DOM
     * @exception NestedXMLProcessingException in case of a parsing error.
     */
    public static Document instantiateDom(final File f, boolean validate)
        throws NestedXMLProcessingException {

        try {
            // The FileInputStream is closed by the finally block of instantiateDom(InputSource,
            // boolean).
            return instantiateDom(new InputSource(new FileInputStream(f)) ,
                                  validate);
        } catch (FileNotFoundException ex) {
            throw new NestedXMLProcessingException(ex);
        }
    }

    /**
     * Load a DOM from an InputStream.
     *
     * @param is an inputstream containing an XML source data.
     * @param validate a validation flag.
     * @return the DOM
     * @exception NestedXMLProcessingException in case of an error with the
     * enclosed processing.
     */
    public static Document instantiateDom(final InputStream is,
                                          boolean validate)
        throws NestedXMLProcessingException {

        // The caller's stream is closed when parsing ends, whether or not it succeeds.
        return instantiateDom(new InputSource(is), validate);
    }

    /**
     * Load a DOM from a given file.
     *
     * @param f a file containing an XML source data.
     * @return the DOM
     * @exception NestedXMLProcessingException in case of a parsing error.
     */
    public static Document instantiateDom(final File f)
        throws NestedXMLProcessingException {

        return instantiateDom(f, false); //By default no validation.
    }

    /**
     * Create a DOM from an XML source data.
     *
     * @param xml         an XML source data.
     * @return the DOM.
     * @exception NestedXMLProcessingException in case of a parsing error.
     */
    public static Document instantiateDom(final String xml)
        throws NestedXMLProcessingException {

        return instantiateDom(xml, false);
    }

    /**
     * Create a DOM from an input source.
     *
     * @param is An input source data.
     * @return the DOM.
     * @exception NestedXMLProcessingException in case of a parsing error.
     */
    public static Document instantiateDom(final InputSource is)
        throws NestedXMLProcessingException{

        return instantiateDom(is, false);
    }

    /**
     * Create a document from a data.
     * @param is an input source data.
     *
     * @return the created DOM.
     * @exception NestedXMLProcessingException when an error occurs
     * during the enclosed document parsing.
     */
    public static Document instantiateDom(final InputStream is)
        throws NestedXMLProcessingException {

        return instantiateDom(is, false);
    }

    /**
     * Create a DOM from an file name and a directory.
     *
     * @param dirPath a directory.
     * @param fileName a file name.
     * @return the DOM.
     * @exception NestedXMLProcessingException
     *            when an error occurs during the enclosed document parsing.
     */
    public static Document instantiateDom(String dirPath, String fileName) throws
            NestedXMLProcessingException {
        // The stream is closed here as well as inside the parse. Any exception from this close is
        // ignored.
        InputStream is = null;
        try {
            is = ResourceLoader.getInputStream(dirPath, fileName);
            return instantiateDom(is);
        } catch(IOException ioe) {
            throw new NestedXMLProcessingException(ioe);
        } finally {
            if(is != null) {
                try {
                    is.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Converts a collection of attributes into a map.
     *
     * @param n a node.
     * @return The map of attributes
     */
    public static Map attributesToMap(Node n) {
        // Names and values are trimmed. Non-element nodes have no attribute map and give an empty
        // map.
        Map mapAttributes = new HashMap();
        NamedNodeMap nodeAttributes = n.getAttributes();

        if (nodeAttributes != null) {
            Node current;
            int iL = nodeAttributes.getLength();
            for (int i = 0; i < iL; i++) {
                current = nodeAttributes.item(i);
                mapAttributes.put(current.getNodeName().trim(),
                                  current.getNodeValue().trim());
            }
        }
        return mapAttributes;
    }

    /**
     * Traverse the DOM recursively and add all attribute names and values to
     * the specified Map.
     * @param n DOM node.
     * @param attributes Map of attribute name - String value pairs.
     */
    public static void treeAttributesToMap(Node n, Map attributes) {
        // Add attributes to map first.
        attributes.putAll(attributesToMap(n));

        // Recurse through tree.
        NodeList children = n.getChildNodes();
        // Depth-first, so a descendant's attribute overwrites an earlier one of the same trimmed
        // name.
        Node current;
        int iL = children.getLength();
        for (int i = 0; i < iL; i++) {
            current = children.item(i);
            treeAttributesToMap(current, attributes);
        }
    }

    /**
     * The first child of parent named one of names, whatever text or other nodes stand before it.
     *
     * @param parent a node.
     * @param names node names to look for.
     * @return that child, or null when there is none.
     */
    public static Node getFirstChild(Node parent, String... names) {
        List wanted = Arrays.asList(names);
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (wanted.contains(children.item(i).getNodeName())) {
                return children.item(i);
            }
        }
        return null;
    }

    /**
     *  Converts a NodeList into a collection of nodes.
     *
     * @param in a NodeList.
     * @return a collection of nodes.
     */
    public static List NodeListToList(NodeList in) {
        // A snapshot copy: later changes to a live NodeList are not reflected.
        List l = new java.util.ArrayList();
        for (int i = 0; i < in.getLength(); i++) {
            Node n = in.item(i);
            l.add(n);
        }
        return l;
    }

    /**
     * Returns a collection of node names based on a collection of nodes.
     *
     * @param nodes A collection of nodes.
     * @return a collection of node names.
     */
    public static Collection nodeNameToString(Collection nodes) {
        Collection rtn = new ArrayList();
        Node n;
        for (Iterator iter = nodes.iterator(); iter.hasNext(); ) {
            n = (Node) iter.next();
            rtn.add(n.getNodeName());
        }
        return rtn;
    }

    /**
     * Returns a string presentation of a NodeList.
     *
     * @param nodes a NodeList.
     * @return a string which contains all nodes of the node list.
     */
    public static String NodeCollectionToString(NodeList nodes) {
        return NodeCollectionToString(NodeListToList(nodes));
    }

    /**
     *  Returns a string presentation of a collection of nodes.
     *
     * @param nodes a collection of nodes.
     * @return a string which contains all nodes.
     */
    public static String NodeCollectionToString(Collection nodes) {
        // Each node is written with the default writer settings and the results are joined as
        // [a,b]. An empty collection yields "[]".
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.print("[");
        Node n;
        for (Iterator iter = nodes.iterator(); iter.hasNext(); ) {
            n = (Node) iter.next();
            writeDom(n, pw);
            if (iter.hasNext()) {
                pw.print(",");
            }
        }
        pw.print("]");
        pw.flush();
        StringBuffer sb = sw.getBuffer();
        return sb.toString();
    }

    /**
     * Gets a collection containing the values of the name attribute.
     *
     * @param nodes A collection of nodes
     * @return A collection of names.
     */
    public static Collection getNameAttributeValue(Collection nodes) {
        Collection rtn = new java.util.ArrayList();
        Node n;
        for (Iterator iter = nodes.iterator(); iter.hasNext(); ) {
            n = (Node) iter.next();
            // A node without a name attribute contributes null, so the result keeps one entry per
            // node.
            rtn.add(getNameAttributeValue(n));
        }
        return rtn;
    }

    /**
     * Gets the value of the name attribute.
     *
     * @param n a node.
     * @return An associated name.
     */
    public static String getNameAttributeValue(Node n) {
        return getAttributeValue(n, "name");
    }

    /**
     * Gets a named attribute of a DOM object.
     *
     * @param n an XML node.
     * @param attributeName an attribute name.
     * @return The attribute value.
     */
    public static String getAttributeValue(Node n, String attributeName) {
        return getAttributeValue(n, attributeName, null);
    }

    /**
     * Gets a named attribute of a DOM element.
     *
     * @param n an XML node.
     * @param attributeName The name of the attribute.
     * @param defaultValue   The default value of the attribute, if it does
     * not exist.
     * @return The attribute value.
     */
    public static String getAttributeValue(Node n, String attributeName,
                                           String defaultValue) {
        // Non-element nodes have no attribute map and get the default. A found value is trimmed,
        // but the default is returned as given.
        NamedNodeMap attributes = n.getAttributes();

        if (attributes == null) {
            return defaultValue;
        }
        Node attribute = attributes.getNamedItem(attributeName);

        if (attribute != null) {
            return attribute.getNodeValue().trim();
        } else {
            return defaultValue;
        }
    }

    /**
     * Adds all children from a source node to a destination one.
     *
     * @param dest  The destination node.
     * @param src The source node to add.
     */
    public static void addChildren(Node dest, Node src) {
        Collection c = null;
        // A null attribute collection means every child is appended and none is replaced.
        addChildren(dest, src, c);
    }

    /**
     * Adds all children from a source node to a destination one.
     * If any child exists with the same value of the given attribute,
     * it gets replaced.
     *
     * @param dest  The destination node.
     * @param src The source node to add.
     * @param attrName An attribute name to gather the nodes to replace.
     */
    public static void addChildren(Node dest, Node src, String attrName) {
        Collection c = new ArrayList(1);
        c.add(attrName);
        addChildren(dest, src, c);
    }

    /**
     * Adds all children from a source node to a destination one.
     * If any child exists with same attributes values, it gets replaced.
     *
     * @param dest  The destination node.
     * @param src The source node to add.
     * @param attrs A collection of attribute names to collect nodes with
     * the same values to replace.
     */
    public static void addChildren(Node dest, Node src, Collection attrs) {

        // Children are cloned deeply, so src keeps its own children. Each clone either replaces
        // the matching children of dest or is appended.
        NodeList children = src.getChildNodes();

        Node childNode;
        int numChildren = children.getLength();
        // Clones are inserted rather than the originals, so the live child list of src keeps its
        // length during the loop.
        for (int i = 0; i < numChildren; i++) {
            childNode = children.item(i);
            // The HashSet drops a dest child that several attribute names match more than once.
            Collection nodesToReplace = new HashSet();

            if (attrs != null) {
                for (Iterator iter = attrs.iterator(); iter.hasNext(); ) {
                    final String attrName = (String) iter.next();
                    // A child without the attribute gives null. The comparison uses equals on a
                    // non-null value, so a null value matches no dest child.
                    final String attrValue =
                        DomUtils.getAttributeValue(childNode, attrName);
                    nodesToReplace.addAll(
                        getChildNodesWithSameAttribute(
                            dest, attrName, attrValue));
                }
            }

            Node childNodeClone = childNode.cloneNode(true);
            if (!nodesToReplace.isEmpty()) {
                Node replace;
                for (Iterator iter = nodesToReplace.iterator();
                     iter.hasNext(); ) {
                    replace = (Node) iter.next();
                    dest.replaceChild(childNodeClone, replace);
                }

            } else {
                dest.appendChild(childNodeClone);
            }
        }
    }

    /**
     * Gets all child nodes belonging to a node with a particular attribute
     * value.
     *
     * @param attrName The name of the attribute.
     * @param node The node which should be scanned.
     * @param attrValue the value of the attribute name.
     * @return a collection of nodes with attributes with the given name and
     * value.
     */
    private static Collection getChildNodesWithSameAttribute(
            Node node, String attrName, String attrValue) {
        // Only direct children of node are scanned, and values are compared after trimming.
        Collection ret = new ArrayList();

        NodeList children = node.getChildNodes();
        final int length = children.getLength();
        Node child;
        for (int i = 0; i < length; i++) {
            child = children.item(i);
            String v = getAttributeValue(child, attrName);
            if (v != null && v.equals(attrValue)) {
                ret.add(child);
            }
        }
        return ret;
    }

    /**
     * Compares two XML elements, return <code>true</code> if they have the
     * same attributes with the same values.
     *
     * @param e1  An XML element
     * @param e2 Another XML element
     * @return Whether or not the node attributes names and values match.
     */
    public static boolean hasSameAttributes(Element e1, Element e2) {

        // Equal counts plus every e1 value found equal in e2 mean identical attribute sets.
        if (e1.getAttributes().getLength() != e2.getAttributes().getLength()) {
            return false;
        }

        final NamedNodeMap attributes = e1.getAttributes();
        Attr attr;
        for (int i = attributes.getLength()-1; i >= 0; i--) {
            attr = (Attr) attributes.item(i);
            String value2 = e2.getAttribute(attr.getName());
            // getAttribute gives "" for a missing attribute, so presence is checked on its own.
            if (!e2.hasAttribute(attr.getName())) {
                return false;
            }
            if (!attr.getValue().equals(value2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds all attributes from the source node to the destination node.
     *
     * @param dest The destination node.
     * @param src The source node.
     */
    public static void addAttributes(Node dest, Node src) {
        // Nothing is excluded.
        addAttributes(dest, src, new ArrayList());
    }

    /**
     *  Adds all attributes from the source node to the destination node.
     *
     * @param dest The destination node
     * @param src The source node with attributes to add.
     * @param excludedAttrNames Excluded attributes for example "location" etc.
     */
    public static void addAttributes(Node dest, Node src,
                                     Collection excludedAttrNames) {

        final NamedNodeMap attributes = src.getAttributes();
        Attr attr;
        int numAttr = attributes.getLength();
        for (int i = 0; i < numAttr; i++) {
            attr = (Attr) attributes.item(i);
            // Excluded names are compared against trimmed attribute names.
            if (!excludedAttrNames.contains(attr.getName().trim())) {
                addAttribute(dest, attr);
            }
        }
    }

    /**
     * Adds an attribute to a node or replaces it.
     *
     * @param n the node.
     * @param attr an attribute object.
     */
    public static void addAttribute(Node n, Attr attr) {
        final NamedNodeMap attributes = n.getAttributes();

        // An existing attribute keeps its node and only takes the new value. A new attribute is
        // imported into the owner document of n, so attributes from another document can be added.
        if (attributes.getNamedItem(attr.getName()) != null) {
            attributes.
                getNamedItem(attr.getName()).setNodeValue(attr.getValue());
        } else {
            Node newAttr = n.getOwnerDocument().importNode(attr, false);
            attributes.setNamedItem(newAttr);
        }

    }

    /**
     * Find content of a node and replace the original content with
     * the new content.
     *
     * @param n the node(s).
     * @param find the original string.
     * @param replace the new string.
     */
    public static void findReplace(Node n, String find, String replace) {
        visitDom(n, new FindReplaceNodeVisitor(find, replace));
    }

    /**
     * Convert a DOM node to a string.
     *
     * @param n the node.
     *
     * @return a string representation of the DOM node.
     */
    public static String toString(Node n) {
        // A null node renders as the text "null" instead of throwing.
        if (n == null) {
            return "null";
        }

        StringBuffer sb = new StringBuffer();
        writeDom(n, sb);

        return sb.toString();
    }

    /**
     * Write a DOM node to the standard output.
     * @param node a DOM node.
     */
    public static void writeDom(Node node) {
        // The writer wraps System.out and is flushed but never closed, so standard output stays
        // open.
        PrintWriter pw = new PrintWriter(
            new BufferedOutputStream( System.out ) );
        writeDom(node, pw);
        pw.flush();
    }

    /**
     * Write a DOM node to the string buffer.
     *
     * @param node a DOM node.
     * @param sb a string buffer.
     */
    public static void writeDom(Node node, StringBuffer sb) {
        writeDom(node, sb, MAX_ATTS_ON_SAME_LINE_DEFAULT);
    }

    /**
     * Write a DOM node to the string buffer.
     *
     * @param node a DOM node.
     * @param sb a string buffer.
     * @param maxAttrsOnLine maximal attributes on the same line.
     */
    public static void writeDom(Node node, StringBuffer sb, int maxAttrsOnLine) {
        // Rendered into a private buffer first, then appended to sb in one step.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        writeDom(node, pw, maxAttrsOnLine) ;
        pw.flush();
        StringBuffer buffer = sw.getBuffer();
        sb.append(buffer);
    }

    /**
     * Write a DOM node to a file.
     *
     * @param node a DOM node.
     * @param f a file.
     * @exception NestedXMLProcessingException in case of a I/O exception.
     */
    public static void writeDom(Node node, File f)
            throws NestedXMLProcessingException {
        writeDom(node, f, MAX_ATTS_ON_SAME_LINE_DEFAULT);
    }

    /**
     * Write a DOM node to a file.
     *
     * @param node a DOM node.
     * @param f a file.
     * @param maxAttrsOnLine maximal attributes on the same line.
     * @exception NestedXMLProcessingException in case of a I/O exception.
     */
    public static void writeDom(Node node, File f, int maxAttrsOnLine)
            throws NestedXMLProcessingException {
        try {
            // An existing file is overwritten, and text is encoded with the platform default
            // charset.
            PrintWriter pw = new PrintWriter(
                new BufferedOutputStream(new FileOutputStream(f)));
            try {
                writeDom(node, pw, maxAttrsOnLine);
            } finally {
                pw.close();
            }
            // PrintWriter keeps its I/O errors to itself; a failed write or close is reported here.
            if (pw.checkError()) {
                throw new NestedXMLProcessingException(new IOException("Failed to write " + f));
            }
            return;

        } catch (FileNotFoundException ex) {
            throw new NestedXMLProcessingException(ex);
        }
    }

    /**
     *  Write a DOM to a print writer.
     *
     * @param node   a node instance.
     * @param pw a print writer.
     */
    public static void writeDom(Node node, PrintWriter pw) {
        writeDom(node, pw, MAX_ATTS_ON_SAME_LINE_DEFAULT);
        pw.flush();
    }

    /**
     *  Write a DOM to a print writer.
     *
     * @param node   a node instance.
     * @param pw a print writer.
     * @param escape flag indicating if escaping should be applied.
     */
    public static void writeDom(Node node, PrintWriter pw, boolean escape) {
        writeDom(node, pw, MAX_ATTS_ON_SAME_LINE_DEFAULT, escape);
        pw.flush();
    }

    /**
     * Write a DOM node to a file.
     *
     * @param xml a XML string.
     * @param f a file to write.
     * @exception NestedXMLProcessingException in case of a I/O processing
     * exception.
     */
    public static void writeDom(String xml, File f)
            throws NestedXMLProcessingException {
        // Only the document element is passed to the writer, so top-level nodes outside it are not
        // written.
        final Document root = DomUtils.instantiateDom(xml);
        try {
            PrintWriter pw = new PrintWriter(
                new BufferedOutputStream(new FileOutputStream(f)));
            writeDom(root.getDocumentElement(), pw);
            pw.close();

        } catch (FileNotFoundException ex) {
            throw new NestedXMLProcessingException(ex);
        }
    }

    /**
     * Write a DOM node to a print writer.
     *
     * @param node a DOM node.
     * @param pw a print writer.
     * @param maxAttrsOnOneLine maximum number of attributes normally on one
     *                          line.
     */
    public static void writeDom(Node node, PrintWriter pw,
                                int maxAttrsOnOneLine) {
        // Always escapes. The overload taking an escape flag can turn that off.
        visitDom(node,
            new NodeVisitorDOMWriter(pw, maxAttrsOnOneLine, true));

        pw.flush();
    }

    /**
     * Write a DOM node to a print writer.
     *
     * @param node a DOM node.
     * @param pw a print writer.
     * @param maxAttrsOnOneLine maximum number of attributes normally on one
     *  line.
     * @param escape flag indicating if escaping should be applied.
     */
    public static void writeDom(Node node, PrintWriter pw,
                                int maxAttrsOnOneLine, boolean escape) {
        visitDom(node,
            new NodeVisitorDOMWriter(pw, maxAttrsOnOneLine, escape));

        pw.flush();
    }

    /**
     * Visit a node in the DOM tree.
     * @param node a node instance of the DOM tree.
     * @param visitor a node visitor.
     */
    public static void visitDom(Node node, NodeVisitor visitor) {

        // Callback order for an element: start, each attribute, endAttributes, children
        // depth-first, then end. Other node types, such as processing instructions and entity
        // references, are skipped together with their subtrees.
        switch (node.getNodeType()) {
        // document node.
        case Node.DOCUMENT_NODE:
        {
            Document doc = (Document) node;
            visitor.start(doc);
            // Only the document element is visited. A document without one, such as the result of
            // instantiateDom(), visits nothing between start and end.
            Element root = doc.getDocumentElement();
            if (root != null)
                visitDom(root, visitor);
            visitor.end(doc);
            break;
        }
        // process element node.
        case Node.ELEMENT_NODE:
        {
            Element currentElement = (Element) node;

            visitor.start(currentElement);

            // process attributes.
            NamedNodeMap attributes = node.getAttributes();
            final int attributesLength = attributes.getLength();
            for (int i = 0; i < attributesLength; ++i) {
                // Attributes come in NamedNodeMap order, which the DOM does not tie to source
                // order.
                visitor.visit((Attr)attributes.item(i));
            }

            visitor.endAttributes(currentElement);

            // process children nodes.
            NodeList children = node.getChildNodes();

            if (children != null) {
                int childrenLength = children.getLength();
                for (int i = 0; i < childrenLength; i++) {
                    visitDom(children.item(i), visitor);
                } // end of for children.
            } // end of if.
            visitor.end(currentElement);
            break;

        }  // end of case NODE.ELEMENT_NODE
        // text data.
        case Node.TEXT_NODE:
        {
            visitor.visit((Text) node);
        }
        break;

        // CDATA section.
        case Node.CDATA_SECTION_NODE:
        {
            visitor.visit((CDATASection) node);
            break;
        }

        case Node.COMMENT_NODE:
        {
            visitor.visit((Comment) node);
            break;
        }
        } // end of switch
    }

    /**
     * Warnings and recoverable errors are treated like fatal ones: each is rethrown and stops the
     * parse.
     */
    private static class GenericErrorHandler implements ErrorHandler {
        public void warning(SAXParseException e) throws SAXParseException {
            throw e;
        }
        public void error(SAXParseException e) throws SAXParseException {
            throw e;

        }
        public void fatalError(SAXParseException e) throws SAXParseException {
            throw e;
        }
    }

    /**
     * Rewrites node values in place during a visit. The end and endAttributes callbacks need no
     * work.
     */
    private static class FindReplaceNodeVisitor implements NodeVisitor {
        private String find = null;
        private String replace = null;

        public FindReplaceNodeVisitor(String inFind, String inReplace) {
            find = inFind;
            replace = inReplace;
        }

        public void start(Element element) {
            handleNode(element);
        }

        public void endAttributes(Element element) {
        }

        public void end(Element element) {
        }

        public void visit(Attr attribute) {
            handleNode(attribute);
        }

        public void start(Document document) {
            handleNode(document);
        }

        public void end(Document document) {
        }

        public void visit(Comment comment) {
            handleNode(comment);
        }

        public void visit(CDATASection cdata) {
            handleNode(cdata);
        }

        public void visit(Text text) {
            handleNode(text);
        }

        /**
         * Document and element nodes have a null DOM node value, which is passed to
         * LibUtils.searchAndReplace as is.
         */
        private void handleNode(Node n) {
            n.setNodeValue(LibUtils.searchAndReplace(
                n.getNodeValue(), find, replace));
        }
    }
}
