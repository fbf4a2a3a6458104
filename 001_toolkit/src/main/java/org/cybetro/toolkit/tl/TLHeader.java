package org.cybetro.toolkit.tl;

import java.util.Map;

import org.cybetro.toolkit.gtlf.GTLFHeader;

/**
 * This class defines Header of GTLF as two sub-sections.
 * HeaderInfo and Header
 */
public class TLHeader extends GTLFHeader implements TLConstants {
    /**
     * Create and empty TL Header
     */
    public TLHeader(){
        super();
    }
    
    /**
     * Create TL Header with input logs
     * 
     * @param testLogAttributes Map containing Test Log Info
     * @param headerInfoAttributes Map containing Header Info
     * @param environment Map containing Environment
     */
    public TLHeader(Map testLogAttributes, Map headerInfoAttributes, Map environment){
        // Keys match the attribute names logHeader writes, including "phase". Each
        // value must be a String or null.
        if(testLogAttributes!= null){
            super.setAnalyzer((String) testLogAttributes.get("analyzer"));
            super.setBranch((String) testLogAttributes.get("branch"));
            super.setChangeNumber((String)testLogAttributes.get("changenumber"));
            super.setHostname((String)testLogAttributes.get("hostname"));
            super.setLoad((String)testLogAttributes.get("load"));
            super.setPhase((String)testLogAttributes.get("phase"));
            super.setRelease((String)testLogAttributes.get("release"));
            super.setRunId((String)testLogAttributes.get("runid"));
            super.setRunModifier((String)testLogAttributes.get("runmodifier"));
            super.setTestType((String)testLogAttributes.get("testtype"));
            super.setTopTestFile((String)testLogAttributes.get("toptestfile"));
        }
        
        // A null map leaves these header-info fields unset, as with the test-log attributes above.
        if(headerInfoAttributes!= null){
            super.setChecksum((String) headerInfoAttributes.get("checksum"));
            super.setExecAccount((String) headerInfoAttributes.get("execaccount"));
            super.setExecDate((String) headerInfoAttributes.get("execdate"));
            super.setHarnessType((String) headerInfoAttributes.get("harnesstype"));
            super.setImportInfo((String) headerInfoAttributes.get("importinfo"));
            super.setReferencedPrimaryRunId((String) headerInfoAttributes.get("referencedPrimaryRunId"));
            super.setResultCount((String) headerInfoAttributes.get("resultcount"));
            super.setTestRunType((String) headerInfoAttributes.get("testruntype"));
        }
        
        // The environment map is passed on as given, including null.
        super.setGlobalEnvironment(environment);
    }
}
