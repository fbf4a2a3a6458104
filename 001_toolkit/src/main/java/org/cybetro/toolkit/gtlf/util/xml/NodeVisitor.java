package org.cybetro.toolkit.gtlf.util.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * The callback interface that allows to visit a document tree.
 */
public interface NodeVisitor {
    /**
     * Visit an element start tag.
     * @param element an element node.
     */
    void start(Element element);

    /**
     * Mark the end of an element attributes.
     * @param element an element node.
     */
    void endAttributes(Element element);

    /**
     * Mark the end of an element.
     * @param element an element node.
     */
    void end(Element element);

    /**
     * Visit an attribute node.
     * @param attribute an attribute node.
     */
    void visit(Attr attribute);

    /**
     * Visit the start of a document.
     * @param document a document node.
     */

    void start(Document document);

    /**
     * Mark the end of a document.
     * @param document an document node.
     */
    void end(Document document);

    /**
     * Visit a comment node.
     * @param comment a comment node.
     */
    void visit(Comment comment);

    /**
     * Visit a CDATA node.
     * @param cdata a CDATA node.
     */
    void visit(CDATASection cdata);

    /**
     * Visit a text node.
     * @param text a text node.
     */
    void visit(Text text);
}
