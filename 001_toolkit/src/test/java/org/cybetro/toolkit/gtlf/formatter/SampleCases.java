package org.cybetro.toolkit.gtlf.formatter;

import junit.framework.TestCase;

/** The tests that GtlfFormatterTest runs in Ant's junit task; not run by Surefire itself. */
public class SampleCases extends TestCase {

    public void testPass() {
        assertEquals(2, 1 + 1);
    }

    public void testFail() {
        assertEquals(3, 1 + 1);
    }

    public void testError() {
        throw new IllegalStateException("boom");
    }
}
