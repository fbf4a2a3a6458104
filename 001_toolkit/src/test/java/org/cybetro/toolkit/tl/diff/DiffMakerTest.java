/*
 * Drives TlDiffMaker on two GTLF logs built from name:status:time strings and reduces its report
 * to the side and name of each result printed. A < marks a result only in the left log and a > one
 * only in the right. Results with the same name match unless strict mode also requires the same
 * exec time.
 */
package org.cybetro.toolkit.tl.diff;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybetro.toolkit.gtlf.GTLFDocument;
import org.cybetro.toolkit.gtlf.converters.merger.MainTest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiffMakerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Diffs two logs of results name:status:time as Main does; returns each name printed after its side. */
    private String diff(boolean strict, String[] left, String[] right) throws Exception {
        StringWriter out = new StringWriter();
        DiffMaker diffMaker = new TlDiffMaker();
        diffMaker.setWriter(new PrintWriter(out));
        diffMaker.setStrict(strict);
        diffMaker.diff(new GTLFDocument(MainTest.log(tmp.getRoot(), "l.gtlf.xml", 0, left)),
                new GTLFDocument(MainTest.log(tmp.getRoot(), "r.gtlf.xml", 0, right)));
        // A run of 15 markers starts each block; group 1 holds the last marker, and the lazy gap
        // stops at the first testcasename after it.
        Matcher m = Pattern.compile("([<>]){15}[^<>]*?testcasename: (\\w+)").matcher(out.toString());
        StringBuilder printed = new StringBuilder();
        while (m.find()) {
            printed.append(m.group(1)).append(m.group(2)).append(' ');
        }
        return printed.toString();
    }

    @Test
    public void reportsEveryResultOnOneSideOnly() throws Exception {
        assertEquals(">t3 ", diff(false, new String[] {"t1:SUCCESS:2026-12-01 10:00:00.000",
            "t2:SUCCESS:2026-12-01 10:00:01.000"}, new String[] {"t1:SUCCESS:2026-12-01 10:00:00.000",
            "t2:SUCCESS:2026-12-01 10:00:01.000", "t3:FAILURE:2026-12-01 10:00:02.000"}));
        // Right-only results print before left-only ones.
        assertEquals(">b <a ", diff(false, new String[] {"a:SUCCESS:2026-12-01 10:00:00.000"},
                new String[] {"b:SUCCESS:2026-12-01 10:00:00.000"}));
    }

    @Test
    public void aLogWithNoResultsMissesEveryResultOfTheOther() throws Exception {
        String[] one = {"a:SUCCESS:2026-12-01 10:00:00.000"};
        assertEquals(">a ", diff(false, new String[0], one));
        assertEquals("<a ", diff(false, one, new String[0]));
        // Two empty logs print no block at all.
        assertEquals("", diff(false, new String[0], new String[0]));
    }

    @Test
    public void strictModeNeedsTheSameExecTime() throws Exception {
        String[] left = {"a:SUCCESS:2026-12-01 10:00:00.000"};
        String[] right = {"a:SUCCESS:2026-12-01 10:00:00.500"};
        assertEquals("", diff(false, left, right));
        // The exec times are 500 ms apart, so strict mode reports a on both sides instead of
        // matching it.
        assertEquals("<a >a ", diff(true, left, right));
        assertEquals("", diff(true, left, left));
    }
}
