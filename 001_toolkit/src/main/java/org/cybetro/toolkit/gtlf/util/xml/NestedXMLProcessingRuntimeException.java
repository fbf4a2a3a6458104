package org.cybetro.toolkit.gtlf.util.xml;

import org.cybetro.toolkit.gtlf.util.NestedRuntimeException;

/**
 * Class representing an XML processing exception.
 */
public class NestedXMLProcessingRuntimeException
        extends NestedRuntimeException {
    /**
     * Constructor.
     * @param nestedException enclosed exception.
     */
    public NestedXMLProcessingRuntimeException (Throwable nestedException) {
        // Unchecked wrapper that accepts any Throwable, errors included, as the cause.
        super(nestedException);
    }
}
