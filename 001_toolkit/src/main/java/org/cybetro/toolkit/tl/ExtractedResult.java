package org.cybetro.toolkit.tl;

import org.cybetro.toolkit.gtlf.GTLFTestResult;

/**
 * A result read from a log file, with the path of that file and its type ("gtlf" or "tl").
 */
public class ExtractedResult {

    private final GTLFTestResult result;

    private final String sourcePath;

    private String type;

    public ExtractedResult(GTLFTestResult result, String sourcePath) {
        this.result = result;
        this.sourcePath = sourcePath;
    }

    public GTLFTestResult getResult() {
        return result;
    }

    /**
     * @return path of the log file the result was read from
     */
    public String getSource() {
        return sourcePath;
    }

    /**
     * @return the logical name of the result
     */
    public String getName() {
        return result.getLogicalName();
    }

    /**
     * @param type "gtlf" or "tl"
     */
    public void setType(String type) {
        this.type = type;
    }
}
