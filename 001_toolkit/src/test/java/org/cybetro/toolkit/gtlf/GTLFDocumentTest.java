/*
 * Writes logs with GTLFDocumentWriter, reads them back through GTLFDocument, and checks the header
 * attributes, the environment, the results in written order, and text that needed escaping.
 * ParamValidator checks are run against the read header and results. GTLFInternalTestResult is
 * filled directly from a parsed test-result element. The last test checks that merge drops the
 * listed results of the receiving log and appends the other log's results.
 */
package org.cybetro.toolkit.gtlf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cybetro.toolkit.gtlf.util.ParamValidator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class GTLFDocumentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fills every field the writer uses. The logical name is "unit." plus the given name, and the
     * output may be null.
     */
    private static GTLFTestResult result(String name, String status, String output) {
        GTLFTestResult r = new GTLFTestResult();
        r.setTestCaseName(name);
        r.setTestUnitName("unit");
        r.setLogicalName("unit." + name);
        r.setSourcePath("src/" + name);
        r.setStatus(status);
        r.setExecTime("2026-12-01 10:00:00.000");
        r.setDuration("5");
        r.setOutputMessage(output);
        return r;
    }

    /** Writes a log with a header, an environment and the given results, as the converters do. */
    static File writeLog(File f, GTLFTestResult... results) {
        GTLFHeader h = new GTLFHeader();
        h.setRelease("1.0");
        // The ampersand and quotes in the branch must be escaped when written, and the test
        // expects them to read back unchanged.
        h.setBranch("R&D \"main\"");
        h.setExecAccount("tester");
        h.setGlobalEnvironment(Collections.singletonMap("gtlf.env.OS", "RHLinux5.0AS64"));
        GTLFDocumentWriter w = new GTLFDocumentWriter(f);
        w.setHeader(h);
        // setHeader must come before logHeader, and results go between logHeader and logFooter.
        // close finishes the file before the tests read it.
        w.logHeader();
        for (GTLFTestResult r : results) {
            w.logResult(r);
        }
        w.logFooter();
        w.close();
        return f;
    }

    @Test
    public void writtenLogReadsBackValidatedWithEscapedOutput() throws Exception {
        GTLFTestResult two = result("two", "FAILURE", null);
        two.setResultInfo("said \"no\" & <left>");
        // The output holds XML special characters and an ESC before "[31m". The test expects the
        // special characters back as written and the ESC gone, since XML 1.0 does not allow that
        // character.
        File f = writeLog(tmp.newFile("a.gtlf.xml"), result("one", "SUCCESS", "a <&> b \u001b[31mred"), two);
        GTLFDocument doc = new GTLFDocument(f);
        assertEquals("1.0", doc.getTestLogAttributes().get("release"));
        assertEquals("R&D \"main\"", doc.getTestLogAttributes().get("branch"));
        assertEquals("RHLinux5.0AS64", doc.getEnvironment().get("gtlf.env.OS"));
        List results = doc.getGTLFResultObjects();
        assertEquals(2, results.size());
        GTLFTestResult one = (GTLFTestResult) results.get(0);
        assertEquals("unit.one", one.getLogicalName());
        assertTrue(one.getOutputMessage(), one.getOutputMessage().contains("a <&> b [31mred"));
        assertEquals("FAILURE", ((GTLFTestResult) results.get(1)).getStatus());
        // resultinfo is read from the raw DOM attribute rather than the result object, so this
        // assertion checks what the writer put in the file.
        assertEquals("said \"no\" & <left>",
                ((Element) doc.getRoot().getElementsByTagName("test-result").item(1)).getAttribute("resultinfo"));

        ParamValidator release = new ParamValidator();
        release.addValidValue("release", "1.0");
        assertTrue(doc.validateHeader(release));
        ParamValidator passed = new ParamValidator();
        passed.addValidValue("result", "SUCCESS");
        // This fails because the second result is FAILURE, which is not yet an accepted value for
        // result. Once FAILURE is added, both results pass.
        assertFalse(doc.validateResults(passed));
        passed.addValidValue("result", "FAILURE");
        assertTrue(doc.validateResults(passed));
    }

    @Test
    public void validatorNeedsDeclaredTagsOnlyWhenAskedTo() throws Exception {
        File f = tmp.newFile("plain.gtlf.xml");
        Files.write(f.toPath(), ("<test-log release='2.0'><header-info execaccount='me'/>"
                + "<test-result result='SUCCESS'><test-case testcasename='t'/></test-result>"
                + "</test-log>").getBytes("UTF-8"));
        // A hand-written log with no DOCTYPE and with only execaccount in header-info.
        GTLFDocument doc = new GTLFDocument(f, false);
        ParamValidator v = new ParamValidator();
        v.addValidValue("release", "1.0");
        // The log's release is 2.0, so a validator that accepts only 1.0 fails, and adding 2.0
        // makes it pass.
        assertFalse(doc.validateHeader(v));
        v.addValidValue("release", "2.0");
        assertTrue(doc.validateHeader(v));
        v.addValidValue("branch", "main");
        // The log has no branch attribute, and the test expects the header check to fail once
        // branch is declared.
        assertFalse(doc.validateHeader(v));

        Map tags = new HashMap();
        tags.put("release", "2.0");
        tags.put("branch", null);
        tags.put("other", "x");
        // Tracing validate: release 2.0 is accepted. branch maps to null, which is skipped when
        // failOnUndeclaredParams is false. other is not declared and is never looked at. With
        // true, the null branch fails the check.
        assertTrue(v.validate(tags, false));
        assertFalse(v.validate(tags, true));
    }

    @Test
    public void resultIsReadFromItsDomNode() throws Exception {
        String xml = "<test-result result='FAILURE' exectime='2026-12-01 10:00:00.000' duration='12s'"
                + " logicalname='u.t'><test-case testcasename='t' testunit='u' testpath='p'/>"
                + "<environment><env-attribute name='OS' value='lnx'/><env-attribute name='JVM' value='sun'/>"
                + "</environment><test-parameters>\nb=2\na=1=x\n</test-parameters>"
                + "<execution-output errorname='E'><output-details><![CDATA[boom]]></output-details>"
                + "</execution-output></test-result>";
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
        GTLFInternalTestResult r = new GTLFInternalTestResult();
        r.init(d.getDocumentElement());
        assertEquals("FAILURE", r.getStatus());
        // duration '12s' is not a plain number, and the test expects it to read as "-1".
        assertEquals("-1", r.getDuration());
        assertEquals("t", r.getTestCaseName());
        assertEquals("u", r.getTestUnitName());
        assertEquals("p", r.getSourcePath());
        assertEquals("boom", r.getOutputMessage());
        assertEquals("E", r.getErrorName());
        assertEquals("lnx", r.getTestEnvironment().get("OS"));
        assertEquals("sun", r.getTestEnvironment().get("JVM"));
        // Each text line is split at its first '=', so "a=1=x" keeps "1=x" as its value. The
        // expected string lists a before b, although the text gives b first.
        assertEquals("{a=1=x, b=2}", r.getTestParameters().toString());
    }

    @Test
    public void mergeDropsTheExcludedResultsOfThisLogAndKeepsTheRest() throws Exception {
        GTLFDocument doc = new GTLFDocument(writeLog(tmp.newFile("a.gtlf.xml"),
                result("one", "SUCCESS", null), result("two", "SUCCESS", null)));
        GTLFDocument in = new GTLFDocument(writeLog(tmp.newFile("b.gtlf.xml"), result("three", "SUCCESS", null)));
        // The excluded set holds doc's own first result, "one". That leaves "two", followed by
        // in's "three".
        doc.merge(in, Collections.singleton(doc.getGTLFResultObjects().get(0)));
        StringBuilder seen = new StringBuilder();
        for (Object o : doc.getGTLFResultObjects()) {
            seen.append(((GTLFTestResult) o).getTestCaseName()).append(' ');
        }
        assertEquals("two three ", seen.toString());
    }
}
