package org.cybetro.toolkit.gtlf.formatter;

import java.util.Properties;

import org.apache.tools.ant.taskdefs.optional.junit.JUnitTest;

/**
 * The test suite that Ant's &lt;junit&gt; task hands to the formatter.
 */
public class JUnitTestAdapter {

    private final JUnitTest suite;

    public JUnitTestAdapter(JUnitTest suite) {
        this.suite = suite;
    }

    /**
     * @return the Ant properties of the run
     */
    public Properties getProperties() {
        return suite.getProperties();
    }

    public String getOutfile() {
        return suite.getOutfile();
    }

    public String getName() {
        return suite.getName();
    }

    public String getTodir() {
        return suite.getTodir();
    }
}
