/*
 * Parses XML from files, strings, streams and loaded resources into DOM documents, and renders DOM
 * nodes back to text. The parsing overloads that take a source all end in
 * instantiateDom(InputSource, boolean, boolean), which fixes the parser settings and wraps checked
 * failures in NestedXMLProcessingException. Every rendering overload ends in visitDom with a
 * NodeVisitorDOMWriter, which walks the tree depth first and turns each node into writer calls;
 * the variants differ only in where the text goes, the per-line attribute limit and whether text
 * is escaped.
 */
package org.cybetro.toolkit.tl.util.xml;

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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.cybetro.toolkit.gtlf.util.GTLFEntityResolver;
import org.cybetro.toolkit.gtlf.util.ResourceLoader;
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
 * Class:       TLDomUtils
 *
 * Description: Utility class to manipulate and utilize DOM documents.         
 *
 */
public class TLDomUtils {
	
	private static final String sep = System.getProperty("line.separator");
	/**
	 * Limit used by the writeDom overloads that take none; with two, an element with three
	 * attributes lists them one per line.
	 */
	private static final int MAX_ATTS_ON_SAME_LINE_DEFAULT = 2;
	private static final boolean DEFAULT_ESCAPE = true;
		
	/**
	 *  Used to create a blank Document (w/ no underlying input source to instantiate the dom object) 
	 */
	public static Document instantiateDom()
		throws ParserConfigurationException {
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		dbf.setNamespaceAware(false);
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setCoalescing(true);
		
		return dbf.newDocumentBuilder().newDocument(); 
	}

	/**
	 *  This is the central method for instantiating a DOM and should be invoked by
	 *  all the other methods which rely on instantiating a dom
	 */
	public static Document instantiateDom(InputSource is, boolean validate, boolean coalescing) throws NestedXMLProcessingException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    factory.setValidating(validate);
			factory.setNamespaceAware(false);
			factory.setIgnoringElementContentWhitespace(true);
			// With coalescing on, CDATA sections become ordinary text merged with neighbouring
			// text, so visitDom never sees CDATA nodes and the writer prints that content as
			// escaped text.
			factory.setCoalescing(coalescing);
			// Turns off expansion of external general entities; a parser that does not support the
			// feature throws ParserConfigurationException, which is wrapped like any other
			// failure.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    DocumentBuilder parser = factory.newDocumentBuilder();
		    // The handler rethrows warnings and errors as well, so with validate true a single DTD
		    // violation aborts the parse.
		    parser.setErrorHandler(new GenericErrorHandler());
		    parser.setEntityResolver(new GTLFEntityResolver());
		    return parser.parse(is);
		} catch (IOException ex) {
			throw new NestedXMLProcessingException(ex);
		} catch (ParserConfigurationException ex) {
			throw new NestedXMLProcessingException(ex);
		} catch (SAXException ex){
			throw new NestedXMLProcessingException(ex);
		} finally {
			// Runs on success and on failure, so a stream handed in by the caller is closed by
			// this method; a failed close is only printed.
			try {
				// sources built from a reader have no byte stream
				if (is.getByteStream() != null) {
					is.getByteStream().close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}   
	}
	
	public static Document instantiateDom(InputSource is, boolean validate) throws NestedXMLProcessingException {
		// Coalescing is on here, so the three-argument File overload is the only route that can
		// keep CDATA sections as separate nodes.
		return instantiateDom(is, validate, true);
	}

	public static Document instantiateDom(String xml, boolean validate) throws NestedXMLProcessingException {
		return instantiateDom (new InputSource(new StringReader(xml)), validate); 
	}
		
	public static Document instantiateDom(File f, boolean validate) throws NestedXMLProcessingException {
		try {
		    // The FileInputStream opened here is closed by the central method's finally block.
		    return instantiateDom(new InputSource(new FileInputStream(f)), validate);
		} catch (FileNotFoundException ex) {
		    throw new NestedXMLProcessingException(ex);
		}	    
	}
	

	public static Document instantiateDom(File f, boolean validate, boolean coalescing) throws NestedXMLProcessingException {
		try {
		    return instantiateDom(new InputSource(new FileInputStream(f)), validate, coalescing);
		} catch (FileNotFoundException ex) {
		    throw new NestedXMLProcessingException(ex);
		}	    
	}
	
	public static Document instantiateDom(InputStream is, boolean validate) throws NestedXMLProcessingException {
		return instantiateDom (new InputSource(is), validate); 
	}

	/**
	 *  Always instantiates a dom WITHOUT validation, invoking the central method instantiateDom(InputSource is, boolean validate, boolean coalescing) 
	 */
	
	public static Document instantiateDom(File f) throws NestedXMLProcessingException {
		return instantiateDom (f, false);
	}


	public static Document instantiateDom(String xml) throws NestedXMLProcessingException {
		return instantiateDom (xml, false);
	}

	public static Document instantiateDom(InputSource is) throws NestedXMLProcessingException {
		return instantiateDom(is, false);
	}

	public static Document instantiateDom(InputStream is) throws NestedXMLProcessingException {
		return instantiateDom(is, false);
	}
	
	public static Document instantiateDom(String filepath, String filename) throws NestedXMLProcessingException {
		InputStream is = null;
		try {
			is = ResourceLoader.getInputStream(filepath, filename);
			return instantiateDom(is);
		} catch (IOException ioe) {
			throw new NestedXMLProcessingException(ioe);
		} finally {
			if (is != null) {
				try { is.close(); } catch (Exception e) { }
			}
		}
		
	}

	/**
	 *  Invoked to visit a dom and return its string representation
	 */
	
	public static String toString (Node n) {
		// A null node yields the string "null" instead of throwing.
		if (n == null) return "null";
		StringBuffer sb = new StringBuffer();
		// Rendered with at most two attributes per line and with text escaped.
		writeDom(n, sb);
		return sb.toString();
	}
	

	/**
	 *  Writes the node to standard output 
	 */
	public static void writeDom(Node node) {
		// Flushed but not closed, so System.out stays usable afterwards.
		PrintWriter pw = new PrintWriter(new BufferedOutputStream(System.out));
		writeDom (node, pw);
		pw.flush();
	}
	
	
	public static void writeDom (Node node, StringBuffer sb) {
		writeDom (node, sb, MAX_ATTS_ON_SAME_LINE_DEFAULT);
	}
	
	public static void writeDom (Node node, StringBuffer sb, int maxAttrsOnLine) {
		// Rendered into a separate StringWriter and then appended, so existing content of sb is
		// kept.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		writeDom (node, pw, maxAttrsOnLine);
		pw.flush();
		StringBuffer buffer = sw.getBuffer();
		sb.append(buffer);
	}

	/**
	 * writeDom (Node node, File f) - used to write out a dom object to file
	 */

	public static void writeDom (Node node, File f) throws NestedXMLProcessingException {
		writeDom (node, f, MAX_ATTS_ON_SAME_LINE_DEFAULT);
	}
	
	public static void writeDom (Node node, File f, int maxAttrsOnLine) throws NestedXMLProcessingException {
		try {
			// FileOutputStream creates or truncates the file; close also flushes the buffer so all
			// text reaches the file.
			PrintWriter pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(f)));
			writeDom(node, pw, maxAttrsOnLine);
			pw.close();
		} catch (FileNotFoundException ex) {
			throw new NestedXMLProcessingException(ex);
		}
	}


	public static void writeDom(Node node, PrintWriter pw) {
		writeDom(node, pw, MAX_ATTS_ON_SAME_LINE_DEFAULT);
		pw.flush();
	}

	public static void writeDom(Node node, PrintWriter pw, boolean escape) {
		writeDom(node, pw, MAX_ATTS_ON_SAME_LINE_DEFAULT, escape);
		pw.flush();
	}
	
	public static void writeDom (String xml, File f) throws NestedXMLProcessingException {
		// Parsed without validation; only the document element is written, so visitDom never takes
		// the Document branch and no XML declaration or DOCTYPE is reproduced.
		Document root = instantiateDom(xml);
		try {
			PrintWriter pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(f)));
			writeDom(root.getDocumentElement(), pw);
			pw.close();
		} catch (FileNotFoundException ex) {
			throw new NestedXMLProcessingException(ex);
		}
	}


	public static void writeDom (Node node, PrintWriter pw, int maxAttrsOnOneLine) {
		// Text escaping is always on here; the overload with a boolean can turn it off.
		visitDom(node, new NodeVisitorDOMWriter(pw, maxAttrsOnOneLine, true));
		pw.flush();
	}

	public static void writeDom (Node node, PrintWriter pw, int maxAttrsOnOneLine, boolean escape) {
		visitDom(node, new NodeVisitorDOMWriter(pw, maxAttrsOnOneLine, escape));
		pw.flush();
	}

	/**
	 * visitDom(Node node, NodeVisitor visitor)
	 *  
	 * Description: This is the glue that allows us to visit a given dom and call various
	 * 				methods upon hitting the NodeTypes for which a call is defined i.e.
	 * 				Element, Document, Comment etc. 
	 * 				
	 */
	public static void visitDom(Node node, NodeVisitor visitor) {

		// Per element the callbacks run start, every attribute, endAttributes, children in
		// document order, end. Node types other than the five handled, such as processing
		// instructions, are skipped together with anything beneath them.
		switch (node.getNodeType()) {
			
			case Node.DOCUMENT_NODE : {
				Document doc = (Document) node;
				visitor.start(doc);
				// Only the document element is visited, so comments or processing instructions
				// outside it are never reported.
				visitDom(doc.getDocumentElement(), visitor);
				visitor.end(doc);
				break;
			}
			
			case Node.ELEMENT_NODE : {
				visitor.start((Element) node);
				// Attributes arrive in NamedNodeMap order, which DOM does not tie to source order.
				NamedNodeMap attributes = node.getAttributes();
				int attributesLength = attributes.getLength();
				for (int i = 0; i < attributesLength; i++) {
					visitor.visit((Attr) attributes.item(i));
				}
				
				visitor.endAttributes((Element) node);
				
				NodeList children = node.getChildNodes();
				if (children != null) {
					int childrenLength = children.getLength();
					for (int i = 0; i < childrenLength; i++) {
						// Recursion depth equals the nesting depth of the tree.
						visitDom(children.item(i), visitor);
					}
				}
				visitor.end((Element) node);
				break;
			}

			case Node.COMMENT_NODE : {
				visitor.visit((Comment) node);
				break;
			}
			
			case Node.CDATA_SECTION_NODE : {
				visitor.visit((CDATASection) node);
				break;
			}

			case Node.TEXT_NODE : {
				visitor.visit((Text) node);
				break;
			}

			default :
				break;

		}
	}

	/**
	 * Rethrowing from warning and error as well as fatalError turns every parser report into a
	 * SAXException, which instantiateDom wraps.
	 */
	private static class GenericErrorHandler implements ErrorHandler {
		public void warning(SAXParseException e) throws SAXParseException { throw e; };
		public void error(SAXParseException e) throws SAXParseException { throw e; };
		public void fatalError(SAXParseException e) throws SAXParseException { throw e; };
	} 
	
}
