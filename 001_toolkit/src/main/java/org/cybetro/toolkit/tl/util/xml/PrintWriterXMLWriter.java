/*
 * Writes XML text incrementally to a PrintWriter, keeping a stack of open element names so closing
 * tags and indentation follow from call order alone. After addElement the start tag is left open
 * so attributes can be appended; the next element, text, comment or CDATA call finishes it with
 * ">", while closeElement finishes it with "/>". Indentation is stack depth times indent spaces,
 * and an element whose first attribute batch exceeds maxAttrsOnSameLine gets one attribute per
 * line. Each piece is flushed right after printing.
 */
package org.cybetro.toolkit.tl.util.xml;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import java.util.Stack;

import org.cybetro.toolkit.gtlf.util.xml.XMLUtil;

/**
 * 
 * Class: PrintWriterXMLWriter
 * 
 * Description: Implementor for the XML Writer interface - uses regular jdk  
 * 				print writer utils 
 * 
 */

public class PrintWriterXMLWriter implements XMLWriter {
		
	/**
	 * Pieces are written separator first, so each one starts a new line and the last line of
	 * output has no trailing separator.
	 */
	protected static final String sep = System.getProperty("line.separator");
	
	private static final int DEFAULT_INDENT = 2;
	private static final int DEFAULT_MAX_ATTRS_ON_SAME_LINE = 2;
	
	private boolean escapeText = true;
	private boolean hasElements = false;
	/**
	 * True from addElement until its start tag is finished; attributes may only be added while it
	 * is set.
	 */
	private boolean incompleteOpenTag = false;
	private boolean hasAttributes = false;	
	/**
	 * Chosen once per element from its first attribute batch; when set, each attribute, the ">"
	 * and the "/>" go on their own lines.
	 */
	private boolean closeElementOnNewLine = false;
	
	private Stack elementStack = new Stack();
	/**
	 * Writes to standard output until setPrintWriter replaces the target.
	 */
	private PrintWriterHolder pw = new PrintWriterHolder(System.out);
	
	private int indent = DEFAULT_INDENT;
	private int maxAttrsOnSameLine = DEFAULT_MAX_ATTRS_ON_SAME_LINE;
	
	public PrintWriterXMLWriter () {
		this (DEFAULT_INDENT);
	}
	
	public PrintWriterXMLWriter (int inIndent) {
		this (inIndent, DEFAULT_MAX_ATTRS_ON_SAME_LINE);
	}
	
	public PrintWriterXMLWriter (int inIndent, int inMaxAttrsOnSameLine) {
		indent = inIndent;
		maxAttrsOnSameLine = inMaxAttrsOnSameLine;
	}
	
	public void setEscape (boolean in) {
		escapeText = in;
	}
	
	public void setPrintWriter (PrintWriter in) {
		pw.setPrintWriter(in);
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see org.cybetro.toolkit.tl.util.xml.XMLWriter#startDocument(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void startDocument(String doctypeName, String publicID, String systemID) {
		if (hasElements) throw new MalformedXMLRuntimeException("Cannot init document after elements have been added");
		StringBuffer dtdString = new StringBuffer();
		dtdString.append("<!DOCTYPE ").append(doctypeName);
		// A null public or system id leaves out that part of the declaration. A system id alone
		// takes the SYSTEM keyword.
		if (publicID != null) {
			dtdString.append(" ").append("PUBLIC \"").append(publicID).append("\"");
		}
		if (systemID != null) {
			dtdString.append(publicID == null ? " SYSTEM" : "").append(" \"").append(systemID).append("\""); 
		}
		// For name root, a null public id and system id r.dtd the result is <!DOCTYPE root SYSTEM
		// "r.dtd"> followed by a separator.
		dtdString.append(">" + sep);
		writeGeneric (dtdString.toString());
	}
	
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see org.cybetro.toolkit.tl.util.xml.XMLWriter#addProInstr()
	 */
	public void addProInstr() {
		if (hasElements) throw new MalformedXMLRuntimeException("Cannot init document after elements have been added");
		StringBuffer prIntrStr = new StringBuffer();
		// The declaration does not begin with a separator, so the holder later drops the root
		// element's leading separator and the root starts on the next line.
		prIntrStr.append("<?xml version=\"1.0\"?>").append(sep);
		writeGeneric(prIntrStr.toString());	
	}
	
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see org.cybetro.toolkit.tl.util.xml.XMLWriter#addComment(java.lang.String) 
	 */
	public void addComment(String comment) {
		// A comment inside an open start tag first closes it with ">", then sits one level inside
		// the enclosing element.
		finishIncompleteTag();
		writeGeneric (sep + getIndent() + "<!--" + comment + "-->");
	}
	
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see org.cybetro.toolkit.tl.util.xml.XMLWriter#addAttribute(java.lang.String, 
	 * 															  java.lang.String) 
	 */
	public void addAttribute(String name, String value) {
		// Throws once any child, text, comment or CDATA has been written for the current element.
		if (!incompleteOpenTag) throw new MalformedXMLRuntimeException("Illegal call to addAttribute");
		hasAttributes = true;
		if (closeElementOnNewLine) {
			// The stack already holds this element, so each attribute is indented one level deeper
			// than its tag.
			pw.print(sep + getIndent());
		} else {
			pw.print(" ");
		}
		// Values always pass through XMLUtil.escape, whatever setEscape was given.
		pw.print(name + "=\"" + XMLUtil.escape(value) + "\"");
		pw.flush();
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see org.cybetro.toolkit.tl.util.xml.XMLWriter#addAttribute(java.util.Map) 
	 */
	public void addAttribute(Map attributes) {
		// Flattens the map into name, value pairs in its iteration order; keys and values must be
		// Strings or the casts throw ClassCastException.
		String [] attributesArray = new String [attributes.size() * 2];
		int index = 0;
		for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			attributesArray[index] = (String) entry.getKey();
			attributesArray[index + 1] = (String) entry.getValue();
			index += 2;
		}
		addAttribute (attributesArray);
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see org.cybetro.toolkit.tl.util.xml.XMLWriter#addAttribute(String[] attributes) 
	 */
	public void addAttribute (String [] attributes) {
		// Layout is decided only before the element's first attribute; later batches keep it. With
		// limit 2, an array of length 10 holds five attributes and 5 > 2 selects one per line,
		// while two attributes stay inline.
		if (!hasAttributes && attributes.length / 2 > maxAttrsOnSameLine) {
			closeElementOnNewLine = true;
		}
		
		// Expects name, value pairs; an odd length makes attributes[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < attributes.length; i += 2) {
			String key = attributes[i];
			String value = attributes[i + 1];
			addAttribute(key, value);
		}
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see org.cybetro.toolkit.tl.util.xml.XMLWriter#addNestedElements(java.lang.String[])
	 */
	public PrintWriterXMLWriter addNestedElements(String[] elementNames) {
		for (int i = 0; i < elementNames.length; i++) {
			addElement(elementNames[i]);
		}
		return this;
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see org.cybetro.toolkit.tl.util.xml.XMLWriter#addEmptyElements(java.lang.String[])
	 */	
	public PrintWriterXMLWriter addEmptyElements(String[] elementNames) {
		for (int i = 0; i < elementNames.length; i++) {
			addEmptyElement(elementNames[i]);
		}
		return this;
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see org.cybetro.toolkit.tl.util.xml.XMLWriter#addEmptyElement(java.lang.String)
	 */
	public PrintWriterXMLWriter addEmptyElement(String elementName) {
		// Nothing is written in between, so closeElement still sees the open tag and emits the
		// short form, as in <br/>.
		addElement(elementName);
		closeElement();
		return this;
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see org.cybetro.toolkit.tl.util.xml.XMLWriter#addElement(java.lang.String)
	 */
	public PrintWriterXMLWriter addElement(String elementName) {
		// From here on addProInstr and startDocument throw.
		hasElements = true;
		finishIncompleteTag();
		// Indent uses the depth before the push, so the root starts at column zero and its
		// children at indent spaces.
		pw.print(sep + getIndent() + "<" + elementName);
		pw.flush();
		elementStack.push(elementName);
		incompleteOpenTag = true;
		hasAttributes = false;
		closeElementOnNewLine = false;
		return this;
	}
	
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see org.cybetro.toolkit.tl.util.xml.XMLWriter#addElement(java.lang.String, java.lang.String[])
	 */
	public PrintWriterXMLWriter addElement(String elementName, String[] attributes) {
		addElement(elementName);
		addAttribute (attributes);
		return this;
	}
	
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see org.cybetro.toolkit.tl.util.xml.XMLWriter#closeElement()
	 */
	public PrintWriterXMLWriter closeElement() {
		if (elementStack.isEmpty()) throw new MalformedXMLRuntimeException("Illegal call to closeElement");
		// Popping before indenting puts the closing tag at the same depth as its opening tag.
		String element = (String) elementStack.pop();
		if (incompleteOpenTag) {
			if (closeElementOnNewLine) {
				pw.print(sep + getIndent() + "/>");
			} else {
				pw.print("/>");
			}
			incompleteOpenTag = false;
		} else {
			pw.print(sep + getIndent() + "</" + element + ">");
		}
		pw.flush();
		// Reset so the next attribute layout decision is not influenced by this element.
		hasAttributes = false;
		return this;
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see org.cybetro.toolkit.tl.util.xml.XMLWriter#addText(java.lang.String)
	 */
	public PrintWriterXMLWriter addText(String in) {
		// Whitespace-only text is skipped and other text trimmed, so source indentation is
		// replaced by this writer's own.
		if (in.trim().length() == 0) return this;
		finishIncompleteTag();
		pw.print(sep);
		pw.print(getIndent());
		if (escapeText) {
			pw.print(XMLUtil.escape(in).trim());
		} else {
			pw.print(in.trim());
		}
		pw.flush();
		return this;
	}
	
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see org.cybetro.toolkit.tl.util.xml.XMLWriter#addCDATA(java.lang.String)
	 */
	public PrintWriterXMLWriter addCDATA(String in) {
		if (in.trim().length() == 0) return this;
		finishIncompleteTag();
		StringBuffer sb = new StringBuffer(500);
		sb.append(sep).append(getIndent()).append("<![CDATA[");
		String data = in.trim();
		data = XMLUtil.escapeCDATATag(in);
		// StringTokenizer treats each separator character as a delimiter and skips empty tokens,
		// so blank lines vanish and each remaining line is trimmed and indented one unit past the
		// markers.
		StringTokenizer st = new StringTokenizer(data, sep);
		
		while (st.hasMoreTokens()) {
			sb.append(sep).append(getIndent()).append(getIndentUnit()).append(st.nextToken().trim());	
		}
		sb.append(sep).append(getIndent()).append("]]>");
		writeGeneric(sb.toString());
		return this;
	}
	
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see org.cybetro.toolkit.tl.util.xml.XMLWriter#closeAll()
	 */
	public void closeAll() {
		// Closes innermost first, so a pending start tag becomes "/>" and the rest get closing
		// tags.
		while (!elementStack.isEmpty()) {
			closeElement();
		}
	}
	
	private void finishIncompleteTag() {
		if (incompleteOpenTag) {
			if (closeElementOnNewLine) {
				// Depth minus one is the element's own level, so the ">" aligns with its "<".
				pw.print(sep + getIndent(getStackSize() - 1) + ">");
			} else {
				pw.print(">");
			}
			incompleteOpenTag = false;
		}
	}
	
	private PrintWriterXMLWriter writeGeneric (String in) {
		pw.print(in);
		pw.flush();
		return this;
	}
		
	private String getIndent () {
		return getIndent (getStackSize());
	}
	
	private String getIndent (int numUnits) {
		StringBuffer indentString = new StringBuffer();
		// For example, indent 2 at depth 3 gives six spaces.
		int max = numUnits * indent;
		for (int i = 0; i < max; i++) {
			indentString.append(" ");
		}
		return indentString.toString();
	}
	
	private String getIndentUnit () {
		StringBuffer indentString = new StringBuffer();
		for (int i = 0; i < indent; i++) {
			indentString.append(" ");
		}
		return indentString.toString();
	}
	
	private int getStackSize () {
		return elementStack.size();
	}
	
	
	/**
	 * 
	 * Wraps the print writer and swallows the first line separator that is
	 * printed, so the output does not begin with an empty line.
	 *
	 */
	private class PrintWriterHolder {
		
		private PrintWriter pw = null;
		private boolean gotFirstSep = false;
		private boolean swallowFirstSep = true;
		
		
		public PrintWriterHolder (OutputStream out) {
			pw = new PrintWriter(out);
		}
		
		public void setPrintWriter (PrintWriter in) {
			pw = in;
		}
		
		public PrintWriterHolder print (String in) {
			// Only a separator at the very start of a string is removed, and only once; after a
			// prolog this is the root element's leading separator.
			if (swallowFirstSep && !gotFirstSep && in.startsWith(sep)) {
				gotFirstSep = true;
				in = in.substring(sep.length()); 
			}
			pw.print(in);
			return this;
		}
		
		public void flush () {
			pw.flush();
		}
	}
	
	
	private class MalformedXMLRuntimeException extends RuntimeException {
		public MalformedXMLRuntimeException (String message) {
			super(message);
		}
	}
	
	
}
