package org.cybetro.toolkit.gtlf.formatter.xml;

/**
 * Marker interface of the formatter's XML report writers; it declares no constants.
 */
public interface XMLConstants {
}
