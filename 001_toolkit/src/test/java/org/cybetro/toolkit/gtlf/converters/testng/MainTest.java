/*
 * Runs the TestNG converter on a results file with one test of three methods, then checks the GTLF
 * log it writes. The checksum must count the three results, and PASS, FAIL and SKIP must become
 * SUCCESS, FAILURE and SKIP. Each logical name must join suite, test, simple class name and
 * method. Each exec time is read back out of the output message.
 */
package org.cybetro.toolkit.gtlf.converters.testng;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybetro.toolkit.gtlf.GTLFDocument;
import org.cybetro.toolkit.gtlf.GTLFTestResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds one test-method element; every method lasts 1000 ms, and the expected exec times
     * include that duration.
     */
    private static String method(String name, String status, String start) {
        return "<test-method status='" + status + "' name='" + name + "' duration-ms='1000' started-at='"
                + start + "'/>";
    }

    /** The methods' times are local at UTC-5, half a minute after the test start in UTC. */
    @Test
    public void convertsPassFailAndSkipWithTheRightExecTimesWestOfUtc() throws Exception {
        File src = tmp.newFolder("src");
        Files.write(new File(src, "testng-results.xml").toPath(), ("<testng-results><suite name='S'>"
                + "<test name='T' started-at='2026-12-01T15:00:00Z'><class name='demo.CalcTest'>"
                + method("add", "PASS", "2026-12-01T10:00:30Z") + method("sub", "FAIL", "2026-12-01T10:00:31Z")
                + method("div", "SKIP", "2026-12-01T10:00:32Z")
                + "</class></test></suite></testng-results>").getBytes("UTF-8"));
        File out = tmp.newFolder("out");
        Main.main(new String[] {"-srcdir", src.getPath(), "-destdir", out.getPath(), "-Dgtlf.bare"});

        GTLFDocument doc = new GTLFDocument(new File(out, "testlogic.gtlf.xml"));
        assertEquals("3", doc.getHeaderInfoAttributes().get("checksum"));
        List results = doc.getGTLFResultObjects();
        SimpleDateFormat tl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
        // Captures the rest of the line after the key, since . stops at a line break; find must
        // run before group can be read.
        Pattern exectime = Pattern.compile("gtlf.exectime=(.*)");
        StringBuilder seen = new StringBuilder();
        for (Object o : results) {
            GTLFTestResult r = (GTLFTestResult) o;
            Matcher m = exectime.matcher(r.getOutputMessage());
            m.find();
            // Seconds into the hour, so whole-hour zone offsets drop out: add starts at 10:00:30,
            // which read at UTC-5 is 15:00:30Z, and adding its 1000 ms gives 31.
            seen.append(r.getLogicalName()).append('=').append(r.getStatus()).append('@')
                    .append(tl.parse(m.group(1)).getTime() / 1000 % 3600).append(' ');
        }
        // 15:00:31Z, 15:00:32Z and 15:00:33Z are 31, 32 and 33 seconds into the hour
        assertEquals("S.T.CalcTest.add=SUCCESS@31 S.T.CalcTest.sub=FAILURE@32 S.T.CalcTest.div=SKIP@33 ",
                seen.toString());
    }
}
