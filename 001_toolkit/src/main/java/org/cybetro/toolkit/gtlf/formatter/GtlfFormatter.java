/*
 * Plugs the GTLF report logic into Ant's junit task as a JUnitResultFormatter. Each callback
 * forwards to AbstractGtlfFormatter, and test class and method names come from Ant's
 * JUnitVersionHelper.
 */
package org.cybetro.toolkit.gtlf.formatter;

import java.io.OutputStream;

import junit.framework.AssertionFailedError;
import junit.framework.Test;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitResultFormatter;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTest;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitVersionHelper;

public class GtlfFormatter extends AbstractGtlfFormatter implements JUnitResultFormatter {

    public void setOutput(OutputStream out) {
        super.setOutput(out);
    }

    public void setSystemOutput(String out) {
        super.setSystemOutput(out);
    }

    public void setSystemError(String out) {
        super.setSystemError(out);
    }

    /**
     * The suite must be wrapped into currSuite before the superclass starts it, since header
     * creation and output file naming both read currSuite.
     */
    public void startTestSuite(JUnitTest suite) {
        currSuite = new JUnitTestAdapter(suite);
        super.startTestSuite();
    }

    /**
     * The suite recorded at start, still held in currSuite, decides which output file gets its
     * result count updated.
     */
    public void endTestSuite(JUnitTest suite) throws BuildException {
        super.endTestSuite();
    }

    public void startTest(Test t) {
        super.startTest(t);
    }

    public void endTest(Test test) {
        super.endTest(test);
    }

    public void addFailure(Test test, Throwable t) {
        super.addFailure(test, t);
    }

    public void addFailure(Test test, AssertionFailedError t) {
        super.addFailure(test, t);
    }

    public void addError(Test test, Throwable t) {
        super.addError(test, t);
    }

    /**
     * These two lookups feed the package, class and method split in createGtlfResult.
     */
    protected String getFullClassName(Test test) {
        return JUnitVersionHelper.getTestCaseClassName(test);
    }

    protected String getMethodName(Test test) {
        return JUnitVersionHelper.getTestCaseName(test);
    }
}
