/*
 * Converts JUnit XML reports with the Java converter and checks the statuses, names and output in
 * the written GTLF log. One report is indented and holds a failure and an error. The other is
 * flat, holds several suites under testsuites, and has a testcase whose first child element is
 * system-out. Results are looked up by test case name, which the test expects to be the testcase
 * classname and name joined by a dot.
 */
package org.cybetro.toolkit.gtlf.converters.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.cybetro.toolkit.gtlf.GTLFDocument;
import org.cybetro.toolkit.gtlf.GTLFTestResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertsPassFailureAndErrorWithTheirTraces() throws Exception {
        File src = tmp.newFolder("src");
        // indented, as Ant and Maven write their reports
        Files.write(new File(src, "TEST-demo.MathTest.xml").toPath(), ("<testsuite name='demo.MathTest'>"
                + "<testcase classname='demo.MathTest' name='testAdd' time='0.010'/>"
                + "<testcase classname='demo.MathTest' name='testSub' time='0.012'>\n  "
                + "<failure message='expected 1' type='junit.framework.AssertionFailedError'>"
                + "junit.framework.AssertionFailedError: expected 1\n\tat demo.MathTest.testSub(MathTest.java:12)"
                + "</failure></testcase>"
                + "<testcase classname='demo.MathTest' name='testDiv' time='0.008'>\n  "
                + "<error message='/ by zero' type='java.lang.ArithmeticException'>"
                + "java.lang.ArithmeticException: / by zero\n\tat demo.MathTest.testDiv(MathTest.java:16)"
                + "</error></testcase></testsuite>").getBytes("UTF-8"));
        // not indented, several suites, and a testcase whose first element is its output
        Files.write(new File(src, "TEST-flat.xml").toPath(), ("<testsuites><testsuite name='A'>"
                + "<testcase classname='A' name='t1' time='0.1'/></testsuite><testsuite name='B'>"
                + "<testcase classname='B' name='t2' time='0.1'><failure message='boom' type='X'>trace</failure></testcase>"
                + "<testcase classname='c.B' name='t3' time='0.1'>\n  <system-out>hi</system-out>\n</testcase>"
                + "</testsuite></testsuites>").getBytes("UTF-8"));
        File out = tmp.newFolder("out");
        // Only the source and destination are given, so the log is written under the default name
        // testlogic.gtlf.xml that the test reads.
        Java.main(new String[] {"-srcdir", src.getPath(), "-destdir", out.getPath()});

        GTLFDocument doc = new GTLFDocument(new File(out, "testlogic.gtlf.xml"));
        // Three testcases in each report make six results.
        assertEquals("6", doc.getHeaderInfoAttributes().get("resultcount"));
        Map<String, GTLFTestResult> byName = new HashMap<>();
        for (Object o : doc.getGTLFResultObjects()) {
            byName.put(((GTLFTestResult) o).getTestCaseName(), (GTLFTestResult) o);
        }
        // Names come from the testcase classname, so the third testcase of suite B is found as
        // "c.B.t3".
        GTLFTestResult add = byName.get("demo.MathTest.testAdd");
        GTLFTestResult sub = byName.get("demo.MathTest.testSub");
        GTLFTestResult div = byName.get("demo.MathTest.testDiv");
        assertEquals("SUCCESS", add.getStatus());
        assertEquals("FAILURE", sub.getStatus());
        // A testcase with an error element is expected as SKIP, one with a failure element as
        // FAILURE, and one with only system-out as SUCCESS.
        assertEquals("SKIP", div.getStatus());
        assertEquals("SUCCESS", byName.get("A.t1").getStatus());
        assertEquals("FAILURE", byName.get("B.t2").getStatus());
        assertEquals("SUCCESS", byName.get("c.B.t3").getStatus());
        // In the indented report, the whitespace before the failure element must not be taken as
        // the failure. The output must not contain a DOM text node's printed form, such as
        // "[#text".
        assertFalse(sub.getOutputMessage(), sub.getOutputMessage().contains("[#text"));
        // The failure body keeps its newline and tab, so the stack trace text appears as it was
        // written in the report.
        assertTrue(sub.getOutputMessage(), sub.getOutputMessage()
                .contains("junit.framework.AssertionFailedError: expected 1\n\tat demo.MathTest.testSub"));
        assertTrue(div.getOutputMessage(), div.getOutputMessage().contains("java.lang.ArithmeticException: / by zero"));
    }
}
