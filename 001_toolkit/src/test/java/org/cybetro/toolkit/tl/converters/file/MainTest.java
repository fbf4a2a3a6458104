/*
 * Runs the file converter twice over one source tree. The first run turns .suc files into SUCCESS
 * and .dif files into FAILURE, including one in a subfolder. It takes log attributes and
 * environment from -D options and result properties from a regex. The second run adds a GTLF log
 * and a JUnit XML report and drops results also found in the exclude folder. It also writes a GTLF
 * copy, whose result count is checked.
 */
package org.cybetro.toolkit.tl.converters.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.cybetro.toolkit.gtlf.converters.file.MainTest.write;

import java.io.File;

import org.cybetro.toolkit.gtlf.GTLFDocument;
import org.cybetro.toolkit.tl.TLDocument;
import org.cybetro.toolkit.tl.TLTestResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One name=status per result, plus the property map when it has entries, each followed by a
     * space.
     */
    private static String results(TLDocument doc) {
        StringBuilder seen = new StringBuilder();
        for (Object o : doc.getTLResultObjects()) {
            TLTestResult r = (TLTestResult) o;
            seen.append(r.getLogicalName()).append('=').append(r.getStatus())
                    .append(r.getResultProperties().isEmpty() ? "" : r.getResultProperties().toString()).append(' ');
        }
        return seen.toString();
    }

    @Test
    public void convertsSucDifAndGtlfFilesLessTheExcludedOnes() throws Exception {
        write(tmp.getRoot(), "src/a.suc", "end.time=2026-12-01 10:00:05.000 +0000\nmetric: speed=12\n");
        write(tmp.getRoot(), "src/sub/b.suc", "end.time=2026-12-01 10:01:00.000 +0000\n");
        write(tmp.getRoot(), "src/c.dif", "end.time=2026-12-01 10:02:00.000 +0000\nexpected 1 got 2\n");
        File out = tmp.newFolder("out");
        // The regex's first group becomes the property name and its second the value, so metric:
        // speed=12 in a.suc gives {speed=12}.
        String[] args = {"-srcdir", tmp.getRoot() + "/src", "-destdir", out.getPath(), "-Dtl.release=9.9",
            "-Dtl.hostname=tlhost", "-Dtl.env.OS=MyOS", "-Dtl.phase=beta", "-Dtl.env.Path=R&D", "-Dtl.bare",
            "-resultPropertiesRegex", "metric: (\\w+)=(\\d+)"};
        Main.main(args);
        TLDocument tl = new TLDocument(new File(out, "testlogic.tl.xml"), false);
        assertEquals("9.9", tl.getTestLogAttributes().get("release"));
        assertEquals("tlhost", tl.getTestLogAttributes().get("hostname"));
        assertEquals("MyOS", tl.getEnvironment().get("OS"));
        // R&D checks that an ampersand in an environment value reads back unchanged.
        assertEquals("R&D", tl.getEnvironment().get("Path"));
        assertEquals("beta", tl.getTestLogAttributes().get("phase"));
        assertEquals("a=SUCCESS{speed=12} b=SUCCESS c=FAILURE ", results(tl));

        org.cybetro.toolkit.gtlf.converters.merger.MainTest.log(new File(tmp.getRoot(), "src"), "g.gtlf.xml",
                1000000000000L, "t2:SUCCESS:2026-12-01 11:00:01.000", "t3:FAILURE:2026-12-01 11:00:02.000");
        // t3 with the same status and time sits in the exclude folder, so t3 is missing from the
        // merged log.
        org.cybetro.toolkit.gtlf.converters.merger.MainTest.log(tmp.newFolder("done"), "d.gtlf.xml",
                1000000000000L, "t3:FAILURE:2026-12-01 11:00:02.000");
        write(tmp.getRoot(), "src/TEST-demo.xml", "<testsuite name='demo.T'><testcase classname='demo.T' name='f'>\n"
                + "<failure message='m' type='E'>E: m\n\tat demo.T.f(T.java:3)</failure></testcase>"
                + "<testcase classname='demo.T' name='g'><failure message='n' type='E'>E: n</failure></testcase></testsuite>");
        // -includes joins four regexes with /; the name all.tl.xml leaves the first run's
        // testlogic.tl.xml in place, and -outputgtlf writes all.gtlf.xml beside it.
        Main.main(new String[] {"-srcdir", tmp.getRoot() + "/src", "-destdir", out.getPath(), "-outputgtlf",
            "true", "-excludesdir", tmp.getRoot() + "/done", "-filename", "all.tl.xml",
            "-includes", ".*\\.suc/.*\\.dif/.*\\.gtlf\\.xml/TEST-.*\\.xml"});
        tl = new TLDocument(new File(out, "all.tl.xml"), false);
        String merged = results(tl);
        assertTrue(merged, merged.startsWith("u.t2=SUCCESS a=SUCCESS b=SUCCESS c=FAILURE"));
        assertTrue(merged, merged.contains("demo.T.f=FAILURE"));
        assertTrue(merged, merged.contains("demo.T.g=FAILURE"));
        assertFalse(merged, merged.contains("t3"));
        for (Object o : tl.getTLResultObjects()) {
            String output = ((TLTestResult) o).getOutputMessage();
            // No output message may hold a DOM node's string form such as [#text.
            assertFalse(output, output != null && output.contains("[#text"));
        }
        GTLFDocument gtlf = new GTLFDocument(new File(out, "all.gtlf.xml"));
        // a, b, c, t2 and the JUnit cases f and g make 6 results.
        assertEquals("6", gtlf.getHeaderInfoAttributes().get("resultcount"));
    }
}
