package org.cybetro.toolkit.gtlf.env;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * <p>
 * The <code>EnvChecker</code> is used for identification of the
 * environment in which a Java test case is run.  It provides methods to retrieve
 * platform data such as the Operating System type and the JVM.  It
 * is used by the GTLF package to retrieve defined environments in Java code.
 * </p>
 *
 * @see EnvDetector
 * @see EnvMapper
 */

public class EnvChecker {

    /**
     * Get JVM name field from system properties (vendor and JRockit version)
     * @return a String represent JVM name field
     */
    public static String getJVMNameId() {
	// Returns "vendor,jrockitVersion". Both fields are always present, so callers can split on the
	// comma.
	String java_vendor = System.getProperty("java.vm.vendor");
	String jrockit_version = System.getProperty("jrockit.version");
        // Only JRockit sets this property. Blanking it keeps the second field empty instead of the
        // text "null", e.g. "vendor,".
        if ( jrockit_version == null ) jrockit_version = "";

	return java_vendor+","+jrockit_version;
    }


    /**
     * Get JVM version from system property
     * @return a String represent JVM version
     */
    public static String getJVMVersionId() {
	String java_version = System.getProperty("java.version");

	return java_version;
    }


    /**
     * Get JVM mode from system property
     * @return a String represent JVM mode
     */
    public static String getJVMModeId() {
	String java_vm_name = System.getProperty("java.vm.name");

	return java_vm_name;
    }


    /**
     * Get OS from system property
     * @return a String represent OS
     */
    public static String getOSId() {
	String os_name = System.getProperty("os.name");
	String os_version = System.getProperty("os.version");
	String os_arch = System.getProperty("os.arch");
        // Stays empty unless the OS is Linux and the release text matches, so the fourth field is
        // then blank.
        String redhat_release = "";
	if ( os_name != null && ExprMatcher.checkMatch(os_name, "[Ll][Ii][Nn][Uu][Xx]") ) {
            StringBuffer sb = null;
            RE r = null;
            // captures the release number from the redhat-release text
            try {
                // Whitespace is needed on both sides of the number. Text "release 4.0 x" yields
                // "4.0". With the greedy leading .* the last such number wins.
                r = new RE(".*\\s(\\d+\\.\\d+[^ ]*)\\s.*");
            } catch (RESyntaxException e) {
                System.out.println("Bad RE syntax.");
            }
            try {
		sb = new StringBuffer();
                // A missing or unreadable file is ignored. sb then holds what was read, possibly
                // nothing, and the release stays blank.
                FileReader fr = new FileReader("/etc/redhat-release");
                int c;
                while ((c = fr.read()) != -1) {
		    sb.append((char)c);
                }
		fr.close();
            } catch (FileNotFoundException fnfx) {
            } catch (IOException iox) {
            }
            if ( r.match(sb.toString()) ) {
                redhat_release = r.getParen(1);
            }
        }

	// Four comma-separated fields: name, version, arch, release.
	return os_name+","+os_version+","+os_arch+","+redhat_release;
    }
}
