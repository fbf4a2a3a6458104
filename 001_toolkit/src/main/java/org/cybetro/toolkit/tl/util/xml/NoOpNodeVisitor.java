package org.cybetro.toolkit.tl.util.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * 
 * Class:       NoOpNodeVisitor
 *  
 * Description: Convenience implementation for a node visitor.
 *
 */
public class NoOpNodeVisitor implements NodeVisitor {

	/**
	 * (non-Javadoc)
	 * @see org.cybetro.toolkit.tl.util.xml.NodeVisitor#start(org.w3c.dom.Element)
	 */	
	public void start (Element element) {
	}

	/**
	 * (non-Javadoc)
	 * @see org.cybetro.toolkit.tl.util.xml.NodeVisitor#endAttributes(org.w3c.dom.Element)
	 */	
	public void endAttributes(Element elem) {
	}

	/**
	 * (non-Javadoc)
	 * @see org.cybetro.toolkit.tl.util.xml.NodeVisitor#end(org.w3c.dom.Element)
	 */	
	public void end (Element element) {

	}

	/**
	 * (non-Javadoc)
	 * @see org.cybetro.toolkit.tl.util.xml.NodeVisitor#visit(org.w3c.dom.Attr)
	 */
	public void visit (Attr attribute) {

	}

	/**
	 * (non-Javadoc)
	 * @see org.cybetro.toolkit.tl.util.xml.NodeVisitor#start(org.w3c.dom.Document)
	 */
	public void start (Document doccument) {

	}

	/**
	 * (non-Javadoc)
	 * @see org.cybetro.toolkit.tl.util.xml.NodeVisitor#end(org.w3c.dom.Document)
	 */
	public void end (Document doccument) {

	}

	/**
	 * (non-Javadoc)
	 * @see org.cybetro.toolkit.tl.util.xml.NodeVisitor#visit(org.w3c.dom.Comment)
	 */
	public void visit (Comment comment) {

	}

	/**
	 * (non-Javadoc)
	 * @see org.cybetro.toolkit.tl.util.xml.NodeVisitor#visit(org.w3c.dom.CDATASection)
	 */
	public void visit (CDATASection cdata) {

	}

	/**
	 * (non-Javadoc)
	 * @see org.cybetro.toolkit.tl.util.xml.NodeVisitor#visit(org.w3c.dom.Text)
	 */
	public void visit (Text text) {

	}

}
