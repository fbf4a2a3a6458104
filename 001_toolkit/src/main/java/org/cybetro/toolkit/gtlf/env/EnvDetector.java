package org.cybetro.toolkit.gtlf.env;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * <p>
 * The <code>EnvDetector</code> provides a set of methods to automatically
 * retrieve the environment information during the test execution.  This
 * information can be retrieved using the following methods: getHostName(),
 * getExecDate().
 * </p>
 *
 * @see EnvChecker
 * @see EnvMapper
 */

public class EnvDetector {

	/**
     * Retrieve the name of the local host.
     *
     * @return the host name, or "Unknown" if it cannot be resolved
     */
    public static String getHostName() {
		try {
			InetAddress addr = InetAddress.getLocalHost();
			String hostname = addr.getHostName();
			return hostname;
       	}          
       	catch (UnknownHostException e) {
		}
		return "Unknown";
    }

	/**
	 * Builds "os.jvm.nativeIO". Inputs "RHLinux4.0AS", "sun", "server" and true give
	 * "lnx4.sun.on". An unlisted os or jvm leaves "invalid" in that field. os, jvm and jvm_mode
	 * must be non-null.
	 */
	public static String getPrimaryConfig(String os, String jvm, String jvm_mode, boolean nativeIO) {
		String primary_config_os     = "invalid";
		String primary_config_jvm    = "invalid";
		String primary_config_nativeIO = "off";

		if( os.equalsIgnoreCase("Windows_NT") )
        {
    		primary_config_os = "wnt";
		}
        else if( os.equalsIgnoreCase("Windows_2000") )
        {
			primary_config_os = "w2k";
        }
        else if( os.equalsIgnoreCase("Windows_2003") ||
                os.equalsIgnoreCase("Windows32_2003") )
        {
			primary_config_os = "w2k3";
        }
		else if( os.equalsIgnoreCase("Windows64_2003") )
		{
			primary_config_os = "w2k3_64";
		}
		else if( os.equalsIgnoreCase("SunOS") || os.equalsIgnoreCase("sun-os") )
		{
			primary_config_os = "sunos";
		}
		else if( os.equalsIgnoreCase("Solaris7") )
		{
			primary_config_os = "sol7";
		}
		else if( os.equalsIgnoreCase("Solaris8") )
		{
			primary_config_os = "sol8";
		}
		else if( os.equalsIgnoreCase("Solaris9") )
		{
			primary_config_os = "sol9";
		}
		else if( os.equalsIgnoreCase("Solaris10") )
		{
			primary_config_os = "sol10";
		}
		else if( os.equalsIgnoreCase("RHLinux2.1AS") || os.equalsIgnoreCase("RHLinuxAS2.1") )
		{
			primary_config_os = "lnx21";
		}
		else if( os.equalsIgnoreCase("RHLinux3.0AS") )
		{
			primary_config_os = "lnx3";
		}
		else if( os.equalsIgnoreCase("RHLinux3.0AS64") )
		{
			primary_config_os = "lnx364";
		}
		else if( os.equalsIgnoreCase("RHLinux4.0AS") )
		{
			primary_config_os = "lnx4";
		}
		else if( os.equalsIgnoreCase("RHLinux4.0AS64") )
		{
			primary_config_os = "lnx464";
		}
		else if( os.equalsIgnoreCase("RHLinux5.0AS") )
		{
			primary_config_os = "lnx5";
		}
		else if( os.equalsIgnoreCase("RHLinux5.1AS") )
		{
			primary_config_os = "lnx51";
		}
		else if( os.equalsIgnoreCase("RHLinux5.0AS64") )
		
		{
			primary_config_os = "lnx564";
		}
		else if( os.equalsIgnoreCase("HP-UX") || os.equalsIgnoreCase("HP11") )
		{
			primary_config_os = "hp";
		}
        else if( os.equalsIgnoreCase("Windows32_2008") )
        {
			primary_config_os = "w2k8";
        }

		// Only "sun" ignores case. The other vendors are case-sensitive substrings checked in this
		// order, so a name containing both "ibm" and "hp" maps to ibm. A sun JVM with any other
		// mode stays "invalid".
		if( jvm.equalsIgnoreCase("sun") ) {
			if( jvm_mode.equalsIgnoreCase("server") || jvm_mode.equalsIgnoreCase("hotspot") || jvm_mode.equalsIgnoreCase("Hotspot") ) {
				primary_config_jvm = "sun";
			}
			else if( jvm_mode.equalsIgnoreCase("client") ) {
				primary_config_jvm = "client";
			}
		}
	  	else if( jvm.indexOf("jrockit") >= 0)
		{
			primary_config_jvm = "jr";
		}
	  	else if( jvm.indexOf("ibm") >= 0)
		{
			primary_config_jvm = "ibm";
		}
	  	else if( jvm.indexOf("hp") >= 0)
		{
			// For the hp JVM, any mode other than server maps to client.
			if( jvm_mode.equalsIgnoreCase("server") ) {
				primary_config_jvm = "hp";
			}
			else {
				primary_config_jvm = "client";
			}
		}

		if( nativeIO )
		{
			primary_config_nativeIO = "on";
		}

		String primary_Config = primary_config_os + "." + primary_config_jvm + "." + primary_config_nativeIO;

		return primary_Config;
	}


    /**
     * Retrieve the current date.
     * The format is YYYY-MM-DD HH:mm:SS
     *
     * @return the current date in the system
     */
    public static String getExecDate() {
	   DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	   return dateFormatter.format(new Date());
    }


    /**
     * Retrieve the current account executing this job.
     *
     * @return the current account name
     */
    public static String getAccount() {
	return System.getProperty("user.name");
    }


	/**
	 * Keys are matched ignoring case and must be Strings. The first match in map iteration order
	 * wins. A null map gives the default.
	 */
	private static String getValue( String key, Map props, String def ){
		if ( props == null ) return def;

		Iterator keys = props.keySet().iterator();
		while ( keys.hasNext() ) {
		    String env = (String)keys.next();
			if ( env.equalsIgnoreCase(key) ) {
		    	return (String)props.get(env);
			}
		}

		return def;
	}

	static Class envDetectorClass;

    /**
     * Retrieve the set of values for GTLF envs. An env mapping file is required to locate
     * when envMapping is set.
     *
     * @param envMapping whether to map the detected values through the env mapping file
     * @param props preset values overriding the detected ones
     * @return the GTLF env values
     */
    public static Properties getGTLFEnvs(boolean envMapping, Map props) {
		Properties envs = new Properties();

		// A preset in props overrides the detected value. Detection still runs, since the default
		// is evaluated before the lookup.
		String in_os 					= EnvDetector.getValue(EnvMapper.SYSPROP_OS, props, EnvChecker.getOSId() );
		String in_jvm_name 				= EnvDetector.getValue(EnvMapper.SYSPROP_JVM_NAME, props, EnvChecker.getJVMNameId() );
		String in_jvm_version 			= EnvDetector.getValue(EnvMapper.SYSPROP_JVM_VERSION, props, EnvChecker.getJVMVersionId() );
		String in_jvm_mode 				= EnvDetector.getValue(EnvMapper.SYSPROP_JVM_MODE, props, EnvChecker.getJVMModeId() );

		if ( envMapping ) {
    		// The leading slash looks the file up at the classpath root. The Class is loaded once
    		// and cached in envDetectorClass.
    		InputStream config = ((envDetectorClass == null) ? (envDetectorClass = EnvDetector.classForName("org.cybetro.toolkit.gtlf.env.EnvDetector")) : envDetectorClass).getResourceAsStream("/"+EnvMapper.SYSPROP_CONFIG_FILE);
			if ( config != null ) {
		    	EnvMapper mapper = new EnvMapper(config);
		    	// Only the mapper's result is kept here; the raw detected values are not added.
		    	envs = mapper.getValidGTLFEnvs( in_os, in_jvm_name, in_jvm_version, in_jvm_mode);
			}
			else {
				System.err.println("can not locate mapping file: " + EnvMapper.SYSPROP_CONFIG_FILE );
			}
		}
		else {
	    	envs.setProperty(EnvMapper.SYSPROP_OS, in_os );
	    	envs.setProperty(EnvMapper.SYSPROP_JVM_NAME, in_jvm_name );
	    	envs.setProperty(EnvMapper.SYSPROP_JVM_VERSION, in_jvm_version );
	    	envs.setProperty(EnvMapper.SYSPROP_JVM_MODE, in_jvm_mode );
		}

		envs.put(EnvMapper.SYSPROP_EXECACCOUNT, EnvDetector.getValue(EnvMapper.SYSPROP_EXECACCOUNT, props, EnvDetector.getAccount() ) );
		envs.put(EnvMapper.SYSPROP_HOSTNAME, EnvDetector.getValue(EnvMapper.SYSPROP_HOSTNAME, props, EnvDetector.getHostName() ) );
		envs.put(EnvMapper.SYSPROP_EXECDATE, EnvDetector.getValue(EnvMapper.SYSPROP_EXECDATE, props, EnvDetector.getExecDate() ) );

		boolean nativeIO = false;
		// Unlike the other keys, this lookup is case-sensitive. Only "true" or "on", in any case,
		// turn it on. A null props or a non-String value falls into the catch and leaves "false".
		String nativeIO_str = "false";;
		try {
		    String temp = (String)props.get(EnvMapper.SYSPROP_NATIVEIO);
			if ( temp != null && (temp.equalsIgnoreCase("true") || temp.equalsIgnoreCase("on")) ) {
		    	nativeIO_str = "true";
				nativeIO = true;
			}
		} catch ( Exception e ) {
		}

		envs.put(EnvMapper.SYSPROP_NATIVEIO, nativeIO_str);

		// check if primary config has been preset
		String presetPrimaryConfig = null;
		// Here the last matching key wins, unlike getValue, which returns the first.
		if ( props != null ) {
			Iterator it = props.keySet().iterator();
			while ( it.hasNext() ) {
			    String propKey = (String)it.next();
				if ( propKey.equalsIgnoreCase(EnvMapper.SYSPROP_PRIMARY_CONFIG) ) {
			    	presetPrimaryConfig = (String)props.get(propKey);
				}
			}
		}

		// A non-empty preset skips the computation and leaves the key out of envs. An empty preset
		// counts as absent.
		if ( presetPrimaryConfig != null && presetPrimaryConfig.length() > 0 )
		    	return envs;
	
		// Uses the values in envs, so mapped values are used when mapping is on. Without a mapping
		// file the detected values stand in.
		String pri_config = EnvDetector.getPrimaryConfig( envs.getProperty(EnvMapper.SYSPROP_OS, in_os), envs.getProperty(EnvMapper.SYSPROP_JVM_NAME, in_jvm_name), envs.getProperty(EnvMapper.SYSPROP_JVM_MODE, in_jvm_mode), nativeIO);
		envs.put(EnvMapper.SYSPROP_PRIMARY_CONFIG, pri_config);

		return envs;
    }

	public static void main(String a[]) {
		System.out.println( "hostname=" + EnvDetector.getHostName() );
		System.out.println( "execDate=" + EnvDetector.getExecDate() );
	}

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch ( ClassNotFoundException notFound) {
            // The ClassNotFoundException is kept as the cause of the error.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(notFound);
        }
    }
}
