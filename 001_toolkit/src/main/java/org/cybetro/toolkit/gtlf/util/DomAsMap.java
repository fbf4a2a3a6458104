package org.cybetro.toolkit.gtlf.util;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Copies a DOM tree into a flat map. "#attr" is an attribute of the node, "child!k" the text of
 * its k-th child element named child (from 1), and deeper paths join these with ':', as in
 * "environment!1:env-attribute!3#name".
 */
public final class DomAsMap {

	private DomAsMap() {
	}

	/**
	 * @param n
	 *            the node to copy
	 * @param m
	 *            the map that receives the entries
	 */
	public static void load(Node n, Map m) {
		load(n, m, "");
	}

	private static void load(Node n, Map m, String path) {
		NamedNodeMap attrs = n.getAttributes();
		for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
			m.put(path + "#" + attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		Map counts = new HashMap();
		NodeList children = n.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = child.getNodeName();
			Integer k = (Integer) counts.get(name);
			k = k == null ? 1 : k + 1;
			counts.put(name, k);
			String key = (path.length() == 0 ? "" : path + ":") + name + "!" + k;
			m.put(key, getText(child));
			load(child, m, key);
		}
	}

	private static String getText(Node n) {
		StringBuffer sb = new StringBuffer();
		NodeList children = n.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Text) {
				sb.append(children.item(i).getNodeValue());
			}
		}
		return sb.toString();
	}

	/**
	 * @param m
	 *            a map filled by {@link #load(Node, Map)}
	 * @param entry
	 *            an element path without its index, as "environment!1:env-attribute"
	 * @return how many such elements there are
	 */
	public static int getSizeForEntry(Map m, String entry) {
		int size = 0;
		while (m.containsKey(entry + "!" + (size + 1))) {
			size++;
		}
		return size;
	}
}
