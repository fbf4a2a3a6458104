package org.cybetro.toolkit.gtlf.util.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * NodeVisitor implementation that does nothing for each method.
 */
public class NoOpNodeVisitor implements NodeVisitor {
    /**
     * Simple constructor for the NoOpNodeVisitor.
     */
    public NoOpNodeVisitor() {
        // Subclasses override only the callbacks they need. Every callback here ignores its
        // argument, so visitDom walks the tree with no effect.
        super();
    }

    /**
     * Do nothing
     *
     * @param element
     *            incoming element node
     */
    public void start(Element element) {
    }

    /**
     * DO nothing
     *
     * @param element
     */
    public void endAttributes(Element element) {
    }

    /**
     * Do nothing
     *
     * @param element
     *            incoming element node
     */
    public void end(Element element) {
    }

    /**
     * Do nothing
     *
     * @param attribute
     */
    public void visit(Attr attribute) {
    }

    /**
     * Do nothing
     *
     * @param document
     *            incoming document node
     */
    public void start(Document document) {
    }

    /**
     * Do nothing.
     *
     * @param document
     *            incoming document node
     */
    public void end(Document document) {
    }

    /**
     * Do nothing
     *
     * @param comment
     */
    public void visit(Comment comment) {
    }

    /**
     * Do nothing.
     *
     * @param cdata
     */
    public void visit(CDATASection cdata) {
    }

    /**
     * Do nothing
     *
     * @param text
     */
    public void visit(Text text) {
    }
}
