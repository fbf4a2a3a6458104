/*
 * Writes a small XML file with a DOCTYPE, attributes, escaped text and an empty element, then runs
 * NodeVisitorDOMWriter.main on it with System.out captured. The printout must keep the DOCTYPE and
 * use double quotes. It must also re-escape & and < and write the empty element as <e/>.
 */
package org.cybetro.toolkit.tl.util.xml;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NodeVisitorDOMWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainPrintsTheFileBack() throws Exception {
        File f = tmp.newFile("small.xml");
        // The DTD sits beside the file and is named by a file URI, so the parser can load it
        // locally.
        File dtd = new File(tmp.getRoot(), "small.dtd");
        Files.write(dtd.toPath(), "<!ELEMENT root ANY>".getBytes("UTF-8"));
        Files.write(f.toPath(), ("<!DOCTYPE root SYSTEM '" + dtd.toURI() + "'><root a='1' b='x&amp;y'><child>t &lt; u</child><e/></root>").getBytes("UTF-8"));
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            NodeVisitorDOMWriter.main(new String[] {f.getPath()});
        } finally {
            // Restores System.out even if main throws.
            System.setOut(out);
        }
        String printed = bytes.toString("UTF-8");
        assertTrue(printed, printed.contains("<!DOCTYPE root SYSTEM \""));
        assertTrue(printed, printed.contains("<root a=\"1\" b=\"x&amp;y\">"));
        assertTrue(printed, printed.contains("t &lt; u"));
        assertTrue(printed, printed.contains("<e/>"));
        assertTrue(printed, printed.trim().endsWith("</root>"));
    }
}
