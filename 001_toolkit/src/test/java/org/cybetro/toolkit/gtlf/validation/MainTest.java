/*
 * Writes a GTLF log with the toolkit's writer and runs the validation Main on it to write a second
 * file. The copy must keep the test-log and test-case elements, escape every ampersand and trim an
 * over-long output message to its head and tail.
 */
package org.cybetro.toolkit.gtlf.validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.cybetro.toolkit.gtlf.GTLFDocumentWriter;
import org.cybetro.toolkit.gtlf.GTLFHeader;
import org.cybetro.toolkit.gtlf.GTLFTestResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rewritesALogTheToolkitWroteAndTrimsLongOutput() throws Exception {
        File in = tmp.newFile("in.gtlf.xml");
        // Logs header, result and footer in that order and closes the writer before Main reads the
        // file.
        GTLFDocumentWriter w = new GTLFDocumentWriter(in);
        GTLFHeader header = new GTLFHeader();
        header.setBranch("R&D");
        w.setHeader(header);
        w.logHeader();
        GTLFTestResult r = new GTLFTestResult();
        r.setTestCaseName("long");
        r.setStatus("FAILURE");
        r.setExecTime("2026-12-01 10:00:00.000");
        StringBuilder output = new StringBuilder("START");
        // START, 3850 x and END <&> make 3862 characters, past the 3800 that the trimmed message
        // reports keeping.
        for (int i = 0; i < 3850; i++) {
            output.append('x');
        }
        r.setOutputMessage(output.append("END <&>").toString());
        w.logResult(r);
        w.logFooter();
        w.close();

        File out = new File(tmp.getRoot(), "out.gtlf.xml");
        Main.main(new String[] {in.getPath(), out.getPath()});
        String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue(text.contains("<test-log "));
        assertTrue(text, text.contains("branch=\"R&amp;D\""));
        // Fails on any & that does not begin one of the five predefined XML entities.
        assertFalse(text, text.matches("(?s).*&(?!amp;|lt;|gt;|quot;|apos;).*"));
        assertTrue(text.contains("<test-case "));
        assertTrue(text.contains("testcasename=\"long\""));
        assertTrue(text.contains("keeping only head and tail (3800 chars)"));
        assertTrue(text.contains("START"));
        assertTrue(text.contains("END"));
        assertTrue(text.chars().filter(c -> c == 'x').count() < 3800);
    }
}
