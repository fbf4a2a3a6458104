package org.cybetro.toolkit.tl.util.xml;

/**
 * Class: NodeVisitor
 * 
 * Description: An interface used to visit the node structure which itself represents a DOM document
 * 
 */

public interface NodeVisitor extends org.cybetro.toolkit.gtlf.util.xml.NodeVisitor {	
}
