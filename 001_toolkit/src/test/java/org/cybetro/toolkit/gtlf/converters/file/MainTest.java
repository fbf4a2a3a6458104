/*
 * Runs the file converter Main over directories of .suc and .dif files and reads the written GTLF
 * and TL logs back. The first test covers start and end times under both key spellings, a duration
 * key, and -D properties that land in test-log attributes and in the environment. It also covers a
 * -param that maps a regex group of each file to a status, and checks that a file name with an
 * ampersand survives into the TL log. The second test checks how the GTLF and TL comparators order
 * results.
 */
package org.cybetro.toolkit.gtlf.converters.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.cybetro.toolkit.gtlf.GTLFDocument;
import org.cybetro.toolkit.gtlf.GTLFTestResult;
import org.cybetro.toolkit.gtlf.util.GTLFTestResultComparator;
import org.cybetro.toolkit.tl.TLDocument;
import org.cybetro.toolkit.tl.util.TLTestResultComparator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates any missing parent directories, so callers can pass nested paths such as
     * "src/sub/b.suc".
     */
    public static File write(File root, String path, String text) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void convertsSucAndDifFilesWithTimesAndAResultParam() throws Exception {
        // File a gives start.time and end.time five seconds apart, expected as duration 5000. File
        // b gives starttime with duration=3000 instead.
        write(tmp.getRoot(), "src/a.suc", "start.time=2026-12-01 10:00:00.000 +0000\nend.time=2026-12-01 10:00:05.000 +0000\nEXIT_STATUS=0\n");
        write(tmp.getRoot(), "src/sub/b.suc", "starttime=2026-12-01 10:01:00.000 +0000\nduration=3000\nEXIT_STATUS=0\n");
        // File c pairs start.time with endtime nine seconds later, expected as 9000. File d has
        // only an end time, and for it the test expects 50999.
        write(tmp.getRoot(), "src/c.dif", "start.time=2026-12-01 10:02:00.000 +0000\n"
                + "endtime=2026-12-01 10:02:09.000 +0000\nEXIT_STATUS=known diff\n");
        write(tmp.getRoot(), "src/d.dif", "end.time=2026-12-01 10:03:00.000 +0000\nEXIT_STATUS=diff\n");
        File out = tmp.newFolder("out");
        // The mapping turns group 1 of "EXIT_STATUS=(.*)" into a status: 0 and known become
        // SUCCESS, and diff becomes FAILURE. File c's "known diff" is expected as SUCCESS even
        // though it also contains diff.
        Main.main(new String[] {"-srcdir", tmp.getRoot() + "/src", "-destdir", out.getPath(),
                "-Dgtlf.release=1.0", "-Dgtlf.phase=beta", "-Dgtlf.env.Path=R&D", "-param",
                "name=result,token=content,regx=EXIT_STATUS=(.*),group=1,mapping=0:SUCCESS/known:SUCCESS/diff:FAILURE"});

        GTLFDocument doc = new GTLFDocument(new File(out, "testlogic.gtlf.xml"));
        assertEquals("1.0", doc.getTestLogAttributes().get("release"));
        assertEquals("beta", doc.getTestLogAttributes().get("phase"));
        assertEquals("R&D", doc.getEnvironment().get("Path"));
        // Four files give four results, and the checksum is expected to match the count here.
        assertEquals("4", doc.getHeaderInfoAttributes().get("resultcount"));
        assertEquals("4", doc.getHeaderInfoAttributes().get("checksum"));
        List results = doc.getGTLFResultObjects();
        StringBuilder seen = new StringBuilder();
        for (Object o : results) {
            GTLFTestResult r = (GTLFTestResult) o;
            seen.append(r.getTestCaseName()).append('=').append(r.getStatus()).append('/')
                    .append(r.getDuration()).append(' ');
        }
        assertEquals("a=SUCCESS/5000 b=SUCCESS/3000 c=SUCCESS/9000 d=FAILURE/50999 ", seen.toString());

        write(tmp.getRoot(), "amp/x&y.suc", "EXIT_STATUS=0\n");
        // outputtl=true also writes a TL log, named after -filename with ".tl.xml" in place of
        // ".gtlf.xml".
        Main.main(new String[] {"-srcdir", tmp.getRoot() + "/amp", "-destdir", out.getPath(), "-filename",
                "amp.gtlf.xml", "-param", "name=outputtl,value=true"});
        TLDocument tl = new TLDocument(new File(out, "amp.tl.xml"), false);
        assertEquals("x&y", ((GTLFTestResult) tl.getTLResultObjects().get(0)).getTestCaseName());
    }

    private static GTLFTestResult result(String execTime, String logicalName) {
        GTLFTestResult r = new GTLFTestResult();
        if (execTime != null) {
            r.setExecTime(execTime);
        }
        r.setLogicalName(logicalName);
        return r;
    }

    @Test
    public void resultsSortInOneOrderWhicheverWayTheyAreCompared() {
        GTLFTestResult a = result("2026-12-01 10:00:00.000 +0000", "z");
        GTLFTestResult twin = result("2026-12-01 10:00:00.000 +0000", "z");
        GTLFTestResult untimed = result(null, "m");
        GTLFTestResult later = result("2026-12-01 11:00:00.000 +0000", "a");
        GTLFTestResultComparator gtlf = new GTLFTestResultComparator();
        // Two results with the same time and name must still compare unequal, and swapping the
        // arguments must flip the sign.
        assertTrue(gtlf.compare(a, twin) != 0);
        assertEquals(Integer.signum(gtlf.compare(a, twin)), -Integer.signum(gtlf.compare(twin, a)));
        TLTestResultComparator tl = new TLTestResultComparator();
        // The TL comparator is expected to put a result without an exec time before timed ones,
        // and to order timed results by time.
        assertTrue(tl.compare(untimed, a) < 0);
        assertTrue(tl.compare(untimed, later) < 0);
        assertTrue(tl.compare(a, later) < 0);
    }
}
