/*
 * Checks environment detection and mapping. Detection from the running JVM must give server mode,
 * the name sun and a primary config without invalid in it. The mapper, fed through system
 * properties, must map known OS, JVM name and mode values and must prefix an unmatched version
 * with ERROR=.
 */
package org.cybetro.toolkit.gtlf.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnvTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void detectedEnvsAreMappedToAValidPrimaryConfig() {
        Properties envs = EnvDetector.getGTLFEnvs(true, new HashMap());
        assertEquals("server", envs.getProperty("gtlf.env.JVM_Mode"));
        assertEquals("sun", envs.getProperty("gtlf.env.JVM_Name"));
        String primary = envs.getProperty("gtlf.env.Primary_Config");
        assertFalse(primary, primary.contains("invalid"));
    }

    @Test
    public void mapperMapsTheGivenValuesAndMarksUnmatchedOnes() throws Exception {
        File out = new File(tmp.getRoot(), "envs.properties");
        // The envxml path is relative, so it resolves against the working directory, which must be
        // the module root.
        String[][] props = {{"gtlf.envxml", new File("src/main/resources/gtlf.envxml").getPath()},
                {"gtlf.output_file", out.getPath()}, {"gtlf.in_os", "Linux,6.1,amd64,"},
                {"gtlf.in_jvm_name", "Oracle Corporation,"}, {"gtlf.in_jvm_version", "1.4.2"},
                {"gtlf.in_jvm_mode", "Java HotSpot(TM) Client VM"}};
        for (String[] p : props) {
            System.setProperty(p[0], p[1]);
        }
        try {
            EnvMapper.main(new String[] {"-m"});
        } finally {
            for (String[] p : props) {
                System.clearProperty(p[0]);
            }
        }
        Properties mapped = new Properties();
        try (FileInputStream in = new FileInputStream(out)) {
            mapped.load(in);
        }
        assertEquals("RHLinux5.0AS64", mapped.getProperty("gtlf.env.OS"));
        assertEquals("sun", mapped.getProperty("gtlf.env.JVM_Name"));
        assertEquals("client", mapped.getProperty("gtlf.env.JVM_Mode"));
        // 1.4.2 matches no entry, so it is kept after ERROR=.
        assertEquals("ERROR=1.4.2", mapped.getProperty("gtlf.env.JVM_Version"));
    }
}
