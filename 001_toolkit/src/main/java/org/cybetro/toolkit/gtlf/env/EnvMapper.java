/*
 * Maps raw environment descriptions (an OS string and JVM name, version and mode strings) to the
 * target names of a rule configuration and writes the four results as a properties file. The
 * constructor loads the rule configuration into an EnvConfigParser. checkMatch calls
 * getValidGTLFEnvs, which looks up one RuleList per environment type and records either the
 * matched target or an ERROR= marker under the gtlf.env.* keys, then stores the result. The
 * command-line entry point takes its inputs either from gtlf.in_* system properties (-m) or from
 * EnvChecker (-c).
 */
package org.cybetro.toolkit.gtlf.env;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

public class EnvMapper {

    /**
     * Parsed rule configuration shared by every lookup; it stays null if the constructor's parse
     * throws.
     */
    EnvConfigParser ecp;

	/* *************** GTLF ENV. SYSTEM PROPERTY KEYS */

	public static String SYSPROP_CONFIG_FILE = "gtlf.envxml";
	public static String SYSPROP_OUTPUT_FILE = "gtlf.output_file";
	public static String SYSPROP_HOSTNAME = "gtlf.hostname";
	public static String SYSPROP_EXECDATE = "gtlf.execdate";
	public static String SYSPROP_EXECACCOUNT = "gtlf.execaccount";
	/**
	 * SYSPROP_OS and the three SYSPROP_JVM_* keys are the property names getValidGTLFEnvs writes
	 * its results under, one per environment type.
	 */
	public static String SYSPROP_OS = "gtlf.env.OS";
	public static String SYSPROP_PRIMARY_CONFIG = "gtlf.env.Primary_Config";
	public static String SYSPROP_NATIVEIO = "gtlf.env.NativeIO";
	public static String SYSPROP_JVM_NAME = "gtlf.env.JVM_Name";
	public static String SYSPROP_JVM_VERSION = "gtlf.env.JVM_Version";
    public static String SYSPROP_JVM_MODE = "gtlf.env.JVM_Mode";

	    /* Keys to refer to input system properties. */
	public static String IN_SYSPROP_OS = "gtlf.in_os";
	public static String IN_SYSPROP_JVM_NAME = "gtlf.in_jvm_name";
	public static String IN_SYSPROP_JVM_VERSION = "gtlf.in_jvm_version";
	public static String IN_SYSPROP_JVM_MODE = "gtlf.in_jvm_mode";

	/*
	Usage: java -Dgtlf.output_file=<output_file> -Dgtlf.envxml=<xml_file> EnvMapper -c
	       java -Dgtlf.output_file=<output_file> -Dgtlf.envxml=<xml_file> -Dgtlf.in_os=<os_field> -Dgtlf.in_jvm_name=<jvm_name> -Dgtlf.in_jvm_version=<jvm_version> -Dgtlf.in_jvm_mode=<jvm_mode> EnvMapper -m
	-c  Check whether the current environment has a corresponding mapping
	    for all necessary environment types. Will print out the environment
	    values which are missing mappings to standard output.
	-m  Maps the environments specified on the command line to
	*/
	public static void main(String[] argv) {
		int i = 0;
		boolean vflag = false;
		String outputfile = "";
        // The configuration is parsed before the arguments are checked, so even a run that only
        // prints usage loads the XML named by gtlf.envxml.
        String config_file = System.getProperty(SYSPROP_CONFIG_FILE);
        EnvMapper em = new EnvMapper(config_file);

        if (argv.length == 0) {
            printUsage();
            return;
        }

        // In -m mode the four raw values come from the gtlf.in_* system properties, and
        // gtlf.output_file names the properties file to write.
        if ("-m".equals(argv[0])) {
            String dest_file = System.getProperty(SYSPROP_OUTPUT_FILE);

            String in_os = System.getProperty(IN_SYSPROP_OS);
            String in_jvm_name = System.getProperty(IN_SYSPROP_JVM_NAME);
            String in_jvm_version = System.getProperty(IN_SYSPROP_JVM_VERSION);
            String in_jvm_mode = System.getProperty(IN_SYSPROP_JVM_MODE);

            // If any one of the four inputs is missing, the usage text is printed and main returns
            // without writing a file.
            if (in_os == null ||
                in_jvm_name == null ||
                in_jvm_version == null ||
                in_jvm_mode == null) {
                printUsage();
                return;
            }

            em.checkMatch(dest_file, in_os, in_jvm_name, in_jvm_version, in_jvm_mode);
        }

        // In -c mode the same mapping runs on identifiers taken from EnvChecker, so no gtlf.in_*
        // properties are needed; any flag other than -m or -c does nothing.
        if ("-c".equals(argv[0])) {
            String dest_file = System.getProperty(SYSPROP_OUTPUT_FILE);
            String in_os = EnvChecker.getOSId();
            String in_jvm_name = EnvChecker.getJVMNameId();
            String in_jvm_version = EnvChecker.getJVMVersionId();
            String in_jvm_mode = EnvChecker.getJVMModeId();

            em.checkMatch(dest_file, in_os, in_jvm_name, in_jvm_version, in_jvm_mode);
        }
	}

    public static void printUsage() {
        System.out.println("Usage: java -Dgtlf.output_file=<output_file> -Dgtlf.envxml=<xml_file> EnvMapper -c");
        System.out.println("       java -Dgtlf.output_file=<output_file> -Dgtlf.envxml=<xml_file> -Dgtlf.in_os=<os_field> -Dgtlf.in_jvm_name=<jvm_name> -Dgtlf.in_jvm_version=<jvm_version> -Dgtlf.in_jvm_mode=<jvm_mode> EnvMapper -m");
        System.out.println("-c  Check whether the current environment has a corresponding mapping");
        System.out.println("    for all necessary environment types. Will print out the environment");
        System.out.println("    values which are missing mappings to standard output.");
        System.out.println("-m  Maps the environments specified on the command line to ");
    }


    /**
     * Loads the rules from a named XML file. If parsing throws, a message and stack trace are
     * printed and ecp is left null rather than the exception propagating.
     */
    public EnvMapper(String file_name) {

        try {
            ecp = EnvConfigParser.getEnvParserInstance(file_name, false, true);
        } catch (Exception ex) {
            System.out.println("Error parsing XML file.");
            ex.printStackTrace();
        }
    }

    /**
     * Same as the file constructor, but reads the configuration from a stream.
     */
    public EnvMapper(InputStream config) {

        try {
            ecp = EnvConfigParser.getEnvParserInstance(config, false, true);
        } catch (Exception ex) {
            System.out.println("Error parsing XML file from InputStream.");
            ex.printStackTrace();
        }
    }

    /**
     * Maps each raw field against the rule list for its type (OS, JVM_Name, JVM_Version,
     * JVM_Mode). The result always holds all four gtlf.env.* keys, and an OK or FAIL line is
     * logged to standard output per field.
     */
    public Properties getValidGTLFEnvs(String os_field, String jvm_name_field, String jvm_version_field, String jvm_mode_field) {
        Properties props = new Properties();

        RuleList valid_rulelist;

        // OS.
        valid_rulelist = ecp.getValidRuleList("OS");
		// getMatchedTarget returns the target of the first rule whose expression matches or whose
		// target equals the text ignoring case, and null for null text. For example, an unmapped
		// OS string "FooOS" is stored as "ERROR=FooOS", so the output shows which raw value lacked
		// a mapping.
		String matched_os = valid_rulelist.getMatchedTarget(os_field);
		if (matched_os != null) {
			System.out.println("EnvMapper - OK - OS: \"" + os_field + "\" MATCHED: " + matched_os);
            props.setProperty(SYSPROP_OS, matched_os);
		} else {
			System.out.println("EnvMapper - FAIL - OS: \"" + os_field + "\" did NOT match a target");
            props.setProperty(SYSPROP_OS, "ERROR=" + os_field);
        }

		// JVM_Name.
		valid_rulelist = ecp.getValidRuleList("JVM_Name");
		String matched_jvm_name = valid_rulelist.getMatchedTarget(jvm_name_field);
		if (matched_jvm_name != null) {
			System.out.println("EnvMapper - OK - JVM Name: \"" + jvm_name_field + "\" MATCHED: " + matched_jvm_name);
            props.setProperty(SYSPROP_JVM_NAME, matched_jvm_name);
		} else {
			System.out.println("EnvMapper - FAIL - JVM Name: \"" + jvm_name_field + "\" did NOT match a target");
            props.setProperty(SYSPROP_JVM_NAME, "ERROR=" + jvm_name_field);
        }

		// JVM_Version.
		valid_rulelist = ecp.getValidRuleList("JVM_Version");
		String matched_jvm_version = valid_rulelist.getMatchedTarget(jvm_version_field);
		if (matched_jvm_version != null) {
			System.out.println("EnvMapper - OK - JVM Version: \"" + jvm_version_field + "\" MATCHED: " + matched_jvm_version);
            props.setProperty(SYSPROP_JVM_VERSION, matched_jvm_version);
		} else {
			System.out.println("EnvMapper - FAIL - JVM Version: \"" + jvm_version_field + "\" did NOT match a target");
            props.setProperty(SYSPROP_JVM_VERSION, "ERROR=" + jvm_version_field);
        }

		// JVM Mode.
		valid_rulelist = ecp.getValidRuleList("JVM_Mode");
		String matched_jvm_mode = valid_rulelist.getMatchedTarget(jvm_mode_field);
		if (matched_jvm_mode != null) {
			System.out.println("EnvMapper - OK - JVM Mode: \"" + jvm_mode_field + "\" MATCHED: " + matched_jvm_mode);
            props.setProperty(SYSPROP_JVM_MODE, matched_jvm_mode);
		} else {
			System.out.println("EnvMapper - FAIL - JVM Mode: \"" + jvm_mode_field + "\" did NOT match a target");
            props.setProperty(SYSPROP_JVM_MODE, "ERROR=" + jvm_mode_field);
        }

        return props;
    }

    /**
     * Writes the mapped properties in java.util.Properties text format to dest_file, replacing any
     * existing content. A null or unwritable path, or a failing store, only prints a stack trace,
     * and the method returns normally.
     */
    public void checkMatch(String dest_file, String os_field, String jvm_name_field, String jvm_version_field, String jvm_mode_field) {

        Properties props = getValidGTLFEnvs(os_field, jvm_name_field, jvm_version_field, jvm_mode_field);

        try (FileOutputStream out = new FileOutputStream(dest_file)) {
            props.store(out, "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Not implemented; always returns false.
     **/
    public boolean validateEnvValue(String env_type, String env_value) {

        return false;
    }
}
