/*
 * Turns DOM visitor callbacks into calls on a PrintWriterXMLWriter, so that TLDomUtils.visitDom
 * can print a document or subtree as indented XML text. Element starts and ends become opening and
 * closing tags. Attributes are collected per element and handed over as one batch at
 * endAttributes, so the writer sees the full count before it picks one line or one attribute per
 * line. For a Document, the prolog and optional DOCTYPE are written first, which the writer only
 * accepts before any element.
 */
package org.cybetro.toolkit.tl.util.xml;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;

import org.cybetro.toolkit.gtlf.util.OrderedMap;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Class:       NodeVisitorDOMWriter
 * 
 * Description: Used to visit a dom document and write out the contents to text
 * 
 * 
 */

public class NodeVisitorDOMWriter extends NoOpNodeVisitor implements NodeVisitor {
	
	
	private static final int NUM_INDENT_SPACES_DEFAULT = 2;
	private static final int MAX_NUM_ATTRS_ON_SAME_LINE_DEFAULT = 2;
	private static final boolean DEFAULT_ESCAPE = true;
	
	private XMLWriter writer = null;
	/**
	 * Attributes of the element being opened, in the order visitDom reports them; a new map is
	 * made on each start(Element), so visit(Attr) relies on start having been called first.
	 */
	private Map currentAttributes = null;
	
	public NodeVisitorDOMWriter (PrintWriter inPrintWriter) {
		this(inPrintWriter, NUM_INDENT_SPACES_DEFAULT);
	}
	
	public NodeVisitorDOMWriter (PrintWriter inPrintWriter, int inMaxNumAttrsOnSameLine) {
		this(inPrintWriter, inMaxNumAttrsOnSameLine, NUM_INDENT_SPACES_DEFAULT, DEFAULT_ESCAPE);
	}
	
	public NodeVisitorDOMWriter (PrintWriter inPrintWriter, int inMaxNumAttrsOnSameLine, boolean escape) {
		this(inPrintWriter, inMaxNumAttrsOnSameLine, NUM_INDENT_SPACES_DEFAULT, escape);
	}
	
	/**
	 * Indentation is inNumIndentSpaces spaces per nesting level; escape goes to the writer's
	 * setEscape, which governs how text node content is written.
	 */
	public NodeVisitorDOMWriter (PrintWriter inPrintWriter, int inMaxNumAttrsOnSameLine, int inNumIndentSpaces, boolean escape) {
		PrintWriterXMLWriter w = new PrintWriterXMLWriter(inNumIndentSpaces, inMaxNumAttrsOnSameLine);
		w.setEscape(escape);
		w.setPrintWriter(inPrintWriter);
		
		writer = w;
	}
		
	
	/**
	 * (non-Javadoc)
	 * @see org.cybetro.toolkit.tl.util.xml.NoOpNodeVisitor#start(org.w3c.dom.Element)
	 */
	public void start (Element element) {
		writer.addElement(element.getNodeName());
		currentAttributes = new OrderedMap();
	}
	
	/**
	 * (non-Javadoc)
	 * @see org.cybetro.toolkit.tl.util.xml.NoOpNodeVisitor#end(org.w3c.dom.Element)
	 */
	public void end (Element element) {
		writer.closeElement();
	}
	
	/**
	 * (non-Javadoc)
	 * @see org.cybetro.toolkit.tl.util.xml.NoOpNodeVisitor#visit(org.w3c.dom.Attr)
	 */
	public void visit (Attr attribute) {
		currentAttributes.put(attribute.getName(), attribute.getValue());
	}
	
	/**
	 * (non-Javadoc)
	 * @see org.cybetro.toolkit.tl.util.xml.NoOpNodeVisitor#endAttributes(org.w3c.dom.Element)
	 */
	public void endAttributes(Element elem) {
		// Passing the whole map at once lets the writer compare its size with the per-line limit;
		// for example, three attributes with a limit of two go one per line.
		writer.addAttribute(currentAttributes);
	}
	
	/**
	 * (non-Javadoc)
	 * @see org.cybetro.toolkit.tl.util.xml.NoOpNodeVisitor#start(org.w3c.dom.Document)
	 */
	public void start (Document document) {
		// addProInstr must come before startDocument, and both before any element, because the
		// writer throws once an element has been added.
		writer.addProInstr();
		DocumentType doctype = document.getDoctype();
		if (doctype != null) {
			writer.startDocument(doctype.getName(), doctype.getPublicId(), doctype.getSystemId());
		}
	}
	
	
	public void visit (Comment comment) {
		writer.addComment(comment.getData());
	}
		
	public void visit (CDATASection cdata) {
		writer.addCDATA(cdata.getData());
	}
	
	/**
	 * (non-Javadoc)
	 * @see org.cybetro.toolkit.tl.util.xml.NoOpNodeVisitor#visit(org.w3c.dom.Text)
	 */
	public void visit (Text text) {
		writer.addText(text.getData());
	}
	
	/**
	 * Reads the file named by the first argument and prints it to standard output; the writer
	 * flushes after every piece, so no final flush is needed.
	 */
	public static void main (String[] args) throws Exception {
		File f = new File(args[0]);
		System.out.println("Reading and writing file " + f);
		Document doc = TLDomUtils.instantiateDom(f);
		TLDomUtils.visitDom(doc, new NodeVisitorDOMWriter(new PrintWriter(System.out)));
	}
	
}
