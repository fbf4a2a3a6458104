/*
 * Resolves DTD references while XML is parsed by swapping known remote DTD addresses for DTD files
 * bundled on the class path. A static table maps exact system ids to local resource names, and a
 * suffix check catches other addresses that end in the version 2.0 download path. resolveEntity
 * then loads the matched name through this class's own class loader.
 */
package org.cybetro.toolkit.gtlf.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class GTLFEntityResolver implements EntityResolver {
	public static String REMOTE_GTLF_DTD_V10 = "http://sapphire.beasys.com/docs/downloads/gtlf-config-1-0.dtd";
	public static String LOCAL_GTLF_DTD_V10 = "gtlf-config-1-0.dtd";

	public static String REMOTE_GTLF_DTD_V20 = "http://sapphire.beasys.com/docs/downloads/gtlf-config-2-0.dtd";
	public static String LOCAL_GTLF_DTD_V20 = "gtlf-config-2-0.dtd";

	public static String REMOTE_VALID_VALUES_DTD_V10 = "http://sapphire.beasys.com/docs/downloads/valid-values-1-0.dtd";
	public static String ORACLE_REMOTE_VALID_VALUES_DTD_V20 = "http://sapphire.us.oracle.com/docs/downloads/gtlf-config-2-0.dtd";
	public static String LOCAL_VALID_VALUES_DTD_V10 = "valid-values-1-0.dtd";

	/**
	 * Filled once in the static block; keys are full system ids, values are resource names looked
	 * up from the class-path root.
	 */
	private static Map mappings = new HashMap();

	static {
		mappings.put(REMOTE_GTLF_DTD_V10, LOCAL_GTLF_DTD_V10);
		mappings.put(REMOTE_GTLF_DTD_V20, LOCAL_GTLF_DTD_V20);
		mappings.put(ORACLE_REMOTE_VALID_VALUES_DTD_V20, LOCAL_GTLF_DTD_V20);

		mappings.put(REMOTE_VALID_VALUES_DTD_V10, LOCAL_VALID_VALUES_DTD_V10);
	}

	private boolean isResourceAvailable(String id) {

		InputStream in = null;
		try {
			URL url = new URL(id);
			in = url.openStream();
			if (in != null) {
				return true;
			} else {
				return false;
			}

		} catch (Throwable t) {
			return false;

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
				;
			}
		}
	}

	public InputSource resolveEntity(String publicId, String systemId) {

		// An exact match is tried first; the suffix test only runs when that fails, so a listed
		// address never falls through to it.
		String local = (String) mappings.get(systemId);
		// The addresses that the toolkit itself writes all end in the download path of the DTD.
		if (local == null && systemId != null && systemId.endsWith("/docs/downloads/" + LOCAL_GTLF_DTD_V20)) {
			local = LOCAL_GTLF_DTD_V20;
		}
		if (local == null) {
			// Returning null from a SAX resolver tells the parser to open the system id itself, so
			// unknown DTDs are fetched normally.
			return null;
		}

		// Change the current classLoader to load DTD files from current Jar
		ClassLoader curentContextLoader = Thread.currentThread()
				.getContextClassLoader();
		// The context loader is pointed at this class's loader so the DTD is found beside this
		// class even when the calling thread uses another loader; the finally block puts the
		// caller's loader back, even if the lookup throws.
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

		try {
			// Look up the local DTD
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			InputStream dtdInputStream = cl.getResourceAsStream(local);

			// If the resource is missing this also returns null, so the parser falls back to the
			// remote address.
			return dtdInputStream == null ? null : new InputSource(
					dtdInputStream);
		} finally {
			// Resetting the classloader
			Thread.currentThread().setContextClassLoader(curentContextLoader);
		}
	}

}
