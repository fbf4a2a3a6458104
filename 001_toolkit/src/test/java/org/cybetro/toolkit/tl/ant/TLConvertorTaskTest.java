/*
 * Runs targets of a test build file in a real Ant project over a folder holding unitA/a.suc and
 * unitA/b.dif, then reads back the TL logs the convertor task writes. results renders a log as its
 * release followed by unit/name=status per result, so one string checks headers, units and
 * statuses.
 */
package org.cybetro.toolkit.tl.ant;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.cybetro.toolkit.tl.TLDocument;
import org.cybetro.toolkit.tl.TLTestResult;
import org.cybetro.toolkit.tl.converters.file.TestcaseFileTransformer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TLConvertorTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by ant and read by results, so ant must run first.
     */
    private File out;

    /** Runs the targets of the test build file in a real Ant project. */
    private void ant(String... targets) throws Exception {
        // newFolder creates src/unitA, and its parent src is the folder handed to the build.
        File src = tmp.newFolder("src", "unitA").getParentFile();
        Files.write(new File(src, "unitA/a.suc").toPath(), "end.time=2026-12-01 10:00:05.000 +0000\n".getBytes());
        Files.write(new File(src, "unitA/b.dif").toPath(), "end.time=2026-12-01 10:01:05.000 +0000\n".getBytes());
        out = tmp.newFolder("out");
        Project p = new Project();
        p.init();
        p.setUserProperty("src", src.getPath());
        p.setUserProperty("out", out.getPath());
        // Path of the folder or jar holding the compiled transformer classes, passed to the build
        // as classes.
        p.setUserProperty("classes", TestcaseFileTransformer.class.getProtectionDomain().getCodeSource()
                .getLocation().getPath());
        ProjectHelper.configureProject(p, new File(getClass().getResource("/tlconvert.xml").toURI()));
        for (String target : targets) {
            p.executeTarget(target);
        }
    }

    private String results(String name) throws Exception {
        TLDocument doc = new TLDocument(new File(out, name), false);
        StringBuilder seen = new StringBuilder(doc.getTestLogAttributes().get("release") + ":");
        for (Object o : doc.getTLResultObjects()) {
            TLTestResult r = (TLTestResult) o;
            seen.append(' ').append(r.getTestUnitName()).append('/').append(r.getLogicalName()).append('=')
                    .append(r.getStatus());
        }
        return seen.toString();
    }

    @Test
    public void writesAFilesetWithHeadersParamsAndATransformerOnItsClasspath() throws Exception {
        ant("fileset");
        // a.suc gives SUCCESS and b.dif FAILURE, under release 3.1 and unit myunit rather than the
        // folder name unitA.
        assertEquals("3.1: myunit/a=SUCCESS myunit/b=FAILURE", results("run.tl.xml"));
    }

    @Test
    public void takesAnInputFileAloneWithAnEmptyTestUnit() throws Exception {
        ant("inputfile");
        assertEquals(": /a=SUCCESS", results("single.tl.xml"));
    }

    @Test
    public void writesADuplicateWhenNotToOverwrite() throws Exception {
        // After fileset, no-overwrite leaves run.tl.xml as it was and writes run.dup.tl.xml, which
        // holds only b, under unitA and with no release.
        ant("fileset", "no-overwrite");
        assertEquals("3.1: myunit/a=SUCCESS myunit/b=FAILURE", results("run.tl.xml"));
        assertEquals(": unitA/b=FAILURE", results("run.dup.tl.xml"));
    }
}
