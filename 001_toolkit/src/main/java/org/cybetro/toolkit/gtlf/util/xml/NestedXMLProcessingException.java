package org.cybetro.toolkit.gtlf.util.xml;

import org.cybetro.toolkit.gtlf.util.NestedException;

/**
 * Class representing an XML processing exception.
 */
public class NestedXMLProcessingException extends NestedException {
    /**
     * Constructor.
     * @param nestedException enclosed exception.
     */
    public NestedXMLProcessingException (Exception nestedException) {
        // Wraps the cause so that parsing, I/O and configuration failures share one checked type.
        super(nestedException);
    }
}
