/*
 * Runs a real Ant build whose junit target uses the GTLF formatter on SampleCases, then checks the
 * log it writes. resultcount and checksum must both be three, and each source path must end in the
 * build file. Pass, fail and error must map to SUCCESS, FAILURE and SKIP.
 */
package org.cybetro.toolkit.gtlf.formatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.cybetro.toolkit.gtlf.GTLFDocument;
import org.cybetro.toolkit.gtlf.GTLFTestResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GtlfFormatterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void antJunitWritesAValidGtlfLogWithCounts() throws Exception {
        File out = tmp.newFolder("reports");
        Project p = new Project();
        p.init();
        p.setUserProperty("out", out.getPath());
        p.setUserProperty("cp", System.getProperty("java.class.path"));
        // the build file's path, which the ant command sets, becomes each result's testpath
        File build = new File(tmp.newFolder("R&D"), "build.xml");
        Files.copy(new File(getClass().getResource("/gtlf-formatter.xml").toURI()).toPath(), build.toPath());
        p.setUserProperty("ant.file", build.getPath());
        ProjectHelper.configureProject(p, build);
        p.executeTarget("junit");

        GTLFDocument doc = new GTLFDocument(new File(out, "TEST-" + SampleCases.class.getName() + ".gtlf.xml"));
        assertEquals("3", doc.getHeaderInfoAttributes().get("checksum"));
        assertEquals("3", doc.getHeaderInfoAttributes().get("resultcount"));
        Set<String> seen = new TreeSet<>();
        for (Object o : doc.getGTLFResultObjects()) {
            GTLFTestResult r = (GTLFTestResult) o;
            // The folder name R&D checks that the ampersand survives into the path.
            assertTrue(r.getSourcePath(), r.getSourcePath().endsWith("R&D" + File.separator + "build.xml"));
            // Strips the class prefix and collects into a TreeSet, so the expected string is in
            // sorted order whatever order the tests ran in.
            seen.add(r.getLogicalName().replace(SampleCases.class.getName() + ".", "") + "=" + r.getStatus());
        }
        // testError throws instead of failing an assert, and is logged as SKIP.
        assertEquals("[testError=SKIP, testFail=FAILURE, testPass=SUCCESS]", seen.toString());
    }
}
