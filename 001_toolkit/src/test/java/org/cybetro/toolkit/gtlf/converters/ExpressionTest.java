/*
 * Evaluates %{...} expressions over a file's content and name: a regex group with a quoted or
 * slash-delimited pattern, and the base name of the file.
 */
package org.cybetro.toolkit.gtlf.converters;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExpressionTest {

    @Test
    public void quotedAndSlashedPatternsAreUnwrapped() {
        Expression e = new Expression();
        e.setContent("HOSTNAME=h\nEXIT_STATUS=SUCCESS\n");
        e.setFileName("testConfig.suc");
        assertEquals("SUCCESS", e.valueOf("%{regx(content(),'EXIT_STATUS=(.*)',1) }"));
        assertEquals("SUCCESS", e.valueOf("%{regx(content(),/EXIT_STATUS=(.*)/,1) }"));
        // basename strips the ".suc" extension from "testConfig.suc".
        assertEquals("testConfig", e.valueOf("%{basename(filename())}"));
    }
}
