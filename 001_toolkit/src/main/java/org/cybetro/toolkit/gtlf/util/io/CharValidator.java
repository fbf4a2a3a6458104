package org.cybetro.toolkit.gtlf.util.io;

/**
 * validate the char according to the spec during reading reader class
 */
public interface CharValidator {
    /**
     * Returns true if the character value ch passes this validator's rule.
     */
    boolean isValid(int ch);
}
