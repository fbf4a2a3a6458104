package org.cybetro.toolkit.gtlf.util;

import java.util.LinkedHashMap;

/**
 * A map that keeps its keys in the order they were put.
 */
public class OrderedMap extends LinkedHashMap {
}
