/*
 * Runs the merger Main over directories of GTLF logs and checks the merged GTLF log, plus the TL
 * log written when outputtl is set. Logs are built with a DOCTYPE and given distinct modification
 * times, and the tests expect a result found in several logs to come from the later log. They also
 * cover -D properties on the merged test-log and the ".gtlf.xml" suffix added to a bare -filename.
 * Further cases are the ".dup" name used when overwrite is off and the file already exists, and
 * the execdate kept in the TL log when the inputs have no environment.
 */
package org.cybetro.toolkit.gtlf.converters.merger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cybetro.toolkit.gtlf.GTLFDocument;
import org.cybetro.toolkit.gtlf.GTLFTestResult;
import org.cybetro.toolkit.tl.TLDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a log with a DOCTYPE, so that reading it validates; results are name:status:time. */
    public static File log(File dir, String name, long modified, String... results) throws Exception {
        // Every log has release 1.0 and an environment, and its checksum and resultcount stay at 0
        // regardless of the results.
        StringBuilder xml = new StringBuilder("<?xml version='1.0'?><!DOCTYPE test-log PUBLIC "
                + "'-//BEA Systems, Inc.//DTD GTLF 1.0//EN' "
                + "'http://gtlf-server.example/docs/downloads/gtlf-config-2-0.dtd'>"
                + "<test-log release='1.0' runid='r'><environment><env-attribute name='OS' value='lnx'/>"
                + "</environment><header-info execaccount='me' checksum='0' resultcount='0'/>");
        for (String r : results) {
            // The limit of 3 keeps the colons of the time in the third part, so "t1:SUCCESS:...
            // 10:00:00.000" splits into t1, SUCCESS and the whole time.
            String[] p = r.split(":", 3);
            xml.append("<test-result result='").append(p[1]).append("' exectime='").append(p[2])
                    .append("' isdone='TRUE' logicalname='u.").append(p[0]).append("' duration='5'>")
                    .append("<test-case testcasename='").append(p[0]).append("' testunit='u' testpath='p'/>")
                    .append("</test-result>");
        }
        File f = new File(dir, name);
        Files.write(f.toPath(), xml.append("</test-log>").toString().getBytes("UTF-8"));
        // This is set after writing, because writing the file replaces its modification time.
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void mergesLogsLetsLaterResultsWinAndWritesTheTlLog() throws Exception {
        File src = tmp.newFolder("src");
        // Modification times rise from a to c in steps of 100 seconds. t2 fails in a but passes in
        // the later b, and t3 appears in both b and c.
        log(src, "a.gtlf.xml", 1000000000000L, "t1:SUCCESS:2026-12-01 10:00:00.000",
                "t2:FAILURE:2026-12-01 10:00:01.000");
        log(src, "b.gtlf.xml", 1000000100000L, "t2:SUCCESS:2026-12-01 11:00:01.000",
                "t3:SUCCESS:2026-12-01 11:00:02.000");
        log(src, "c.gtlf.xml", 1000000200000L, "t3:SUCCESS:2026-12-01 11:00:02.000",
                "t4:SKIP:2026-12-01 11:00:03.000");
        File out = tmp.newFolder("out");
        // The -D properties are expected to replace the logs' release 1.0 and to add a phase.
        Main.main(new String[] {"-srcdir", src.getPath(), "-destdir", out.getPath(), "-Dgtlf.release=2.0",
                "-Dgtlf.phase=rc", "-param", "name=outputtl,value=true"});

        GTLFDocument doc = new GTLFDocument(new File(out, "testlogic.gtlf.xml"));
        assertEquals("2.0", doc.getTestLogAttributes().get("release"));
        assertEquals("rc", doc.getTestLogAttributes().get("phase"));
        // t1 to t4 are each kept once, so there are four results although the logs hold six.
        assertEquals("4", doc.getHeaderInfoAttributes().get("resultcount"));
        StringBuilder seen = new StringBuilder();
        for (Object o : doc.getGTLFResultObjects()) {
            seen.append(((GTLFTestResult) o).getTestCaseName()).append('=')
                    .append(((GTLFTestResult) o).getStatus()).append(' ');
        }
        // t2 is expected as SUCCESS, taken from b rather than from a's FAILURE.
        assertEquals("t1=SUCCESS t2=SUCCESS t3=SUCCESS t4=SKIP ", seen.toString());

        TLDocument tl = new TLDocument(new File(out, "testlogic.tl.xml"), false);
        assertEquals(4, tl.getTLResultObjects().size());
        assertEquals("2.0", tl.getTestLogAttributes().get("release"));
        assertEquals("rc", tl.getTestLogAttributes().get("phase"));

        // a name without the suffix gets it, and an existing file is kept when overwrite is off
        for (int run = 0; run < 2; run++) {
            // The first run writes named.gtlf.xml. With overwrite off, the second run finds that
            // file and writes named.dup.gtlf.xml instead.
            Main.main(new String[] {"-srcdir", src.getPath(), "-destdir", out.getPath(), "-filename", "named",
                    "-param", "name=overwrite,value=false"});
        }
        assertTrue(new File(out, "named.gtlf.xml").isFile());
        assertTrue(new File(out, "named.dup.gtlf.xml").isFile());
    }

    /** A log of one result without an environment, run at the given execdate. */
    private static void logAt(File dir, String name, long modified, String execdate) throws Exception {
        // Removes the environment element and adds execdate to header-info. The rewrite changes
        // the modification time, so it is set again afterwards.
        File f = log(dir, name, modified, "t:SUCCESS:2026-12-01 10:00:00.000");
        Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), "UTF-8")
                .replaceFirst("<environment>.*</environment>", "")
                .replace("execaccount='me'", "execaccount='me' execdate='" + execdate + "'").getBytes("UTF-8"));
        f.setLastModified(modified);
    }

    @Test
    public void tlLogKeepsTheEarliestExecdateOfLogsWithoutAnEnvironment() throws Exception {
        File src = tmp.newFolder("src");
        // a's execdate is 10:00 at +0500, which is 05:00 UTC. That is earlier than b's 08:00 UTC,
        // even though a's local clock reads later.
        logAt(src, "a.gtlf.xml", 1000000000000L, "2026-12-01 10:00:00 +0500");
        logAt(src, "b.gtlf.xml", 1000000100000L, "2026-12-01 08:00:00 +0000");
        File out = tmp.newFolder("out");
        Main.main(new String[] {"-srcdir", src.getPath(), "-destdir", out.getPath(), "-Dgtlf.release=3.0",
                "-param", "name=outputtl,value=true"});

        TLDocument tl = new TLDocument(new File(out, "testlogic.tl.xml"), false);
        assertEquals("3.0", tl.getTestLogAttributes().get("release"));
        // Both values are parsed to Date, so the expected instant matches whatever zone the TL log
        // writes the execdate in.
        Date execdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")
                .parse((String) tl.getHeaderInfoAttributes().get("execdate"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse("2026-12-01 05:00:00 +0000"), execdate);
    }
}
