package org.cybetro.toolkit.gtlf.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.launch.Locator;
import org.cybetro.toolkit.gtlf.util.xml.XMLUtil;

/**
 * GTLF utilities to support the library.
 */
public final class LibUtils {

	/**
	 * a common date object - every time log is called, date is reset to
	 * current.
	 */
	private static final Date logdate = new Date();

	/**
	 * Shared static formatter and date used by every log call.
	 */
	private static final SimpleDateFormat logdateFmt = new SimpleDateFormat(
			"HH:mm:ss:SSS");

	/**
	 * formatter for unique runids.
	 */
	private static final SimpleDateFormat uniqueRunIdFmt = new SimpleDateFormat(
			"_yy_MMM_d_H_mm_ss_S");

	private static final Random uniqueRunIdRand = new Random();

	private static final int DEFAULT_LENGTH_LIMIT = 20;

	/**
	 * Log the specified message to the given writer. This method adds [ts] to
	 * the beginning of the line
	 * 
	 */
	public static synchronized void log(Object msg, PrintWriter pw) {
		logdate.setTime(System.currentTimeMillis());

		// add [ts] timestamp to beginning of line
		pw
				.println("[" + logdateFmt.format(logdate) + "] " + msg);
		// For a Throwable, the message line is followed by " --> " and its stack trace.
		if (msg instanceof Throwable) {
			Throwable exc = (Throwable) msg;
			pw.print(" --> ");
			exc.printStackTrace(pw);
		}
		pw.flush();
	}

	/**
	 * Log the specified message to the given stream. This method adds [ts] to
	 * the beginning of the line
	 * 
	 */
	public static void log(Object msg, PrintStream ps) {
		// The wrapper is not closed, but log flushes it, so the text reaches ps.
		PrintWriter pw = new PrintWriter(ps);
		log(msg, pw);
	}

	/**
	 * log string to system.out.
	 */
	public static void log(Object msg) {
		log(msg, System.out);
	}

	/**
	 * Caches Integers with the numbers -1 to to 12. Using this method to
	 * construct new Integers caches lower number and those little numbers come
	 * out of the cache instead of heap. This saves garbage.
	 */
	private static volatile Integer[] INT_CACHE;

	/**
	 * Index is i + 1: -1 maps to slot 0 and 12 maps to slot 13. Values outside -1..12 get a new
	 * Integer.
	 */
	public static Integer asInteger(int i) {
		if (INT_CACHE == null) {
			// Filled before it is published, so no thread reads an empty slot.
			Integer[] cache = new Integer[14];
			for (int j = 0; j < cache.length; j++) {
				cache[j] = new Integer(j - 1);
			}
			INT_CACHE = cache;
		}

		Integer rtnI = null;
		if (i >= -1 && i <= 12) {
			rtnI = INT_CACHE[i + 1];
		} else {
			rtnI = new Integer(i);
		}
		return rtnI;

	}

	/**
	 * Return a unique ID by using the host name and time stamp. For example:
	 * myhost_06_Jun_15_2_49_59_R36
	 * 
	 * 
	 * @return a hostname+timestamp
	 * @throws Exception
	 *             if anything goes wrong.
	 */
	public static synchronized String getUniqueRunID() throws Exception {
		// get hostname and remove domain name
		InetAddress ihName = InetAddress.getLocalHost();
		String hostid = ihName.getHostName();

		// Keeps only the part before the first dot, so "build01.example.com" becomes "build01".
		int indexOfDot = hostid.indexOf(".");
		if (indexOfDot != -1) {
			hostid = hostid.substring(0, indexOfDot);
		}

		// host name can be a max of 15 characters
		if (hostid.length() > 15) {
			hostid = hostid.substring(0, 15);
		}

		// The shared formatter is only touched inside this synchronized method.
		String time = uniqueRunIdFmt.format(new Date());

		StringBuffer importnum = new StringBuffer();
		importnum.append(hostid);
		importnum.append(time);
		importnum.append("_R");
		// Appends a random suffix from 0 to 998. Together with the timestamp, for example
		// "myhost_06_Jun_15_2_49_59_R36".
		importnum.append(uniqueRunIdRand.nextInt(999));

		return importnum.toString();

	}

	/**
	 * write string to file.
	 */
	public static void writeToFile(String content, File f) throws IOException {
		PrintWriter pw = new PrintWriter(new BufferedOutputStream(
				new FileOutputStream(f)));
		pw.write(content);
		pw.close();
	}

	public static String searchAndReplace(String original, String findthis,
			String replacewith) {
		// A null or empty search string returns the input unchanged, which keeps the loop below
		// from spinning on empty matches.
		if (original == null || findthis == null || findthis.equals(""))
			return original;

		// A null replacement deletes every match.
		if (replacewith == null)
			replacewith = "";
		int offset = 0;
		int pointer = original.indexOf(findthis);
		int findthislength = findthis.length();

		String firstpart = "";
		String lastpart = "";
		StringBuffer replaced = new StringBuffer();

		if (pointer < 0)
			return original;

		while (pointer >= 0) {
			firstpart = original.substring(offset, pointer);
			replaced.append(firstpart);
			replaced.append(replacewith);
			// Continues after the whole match, so matches never overlap: "aaa" with "aa" to "b"
			// gives "ba".
			offset = pointer + findthislength;
			pointer = original.indexOf(findthis, offset);
		}

		lastpart = original.substring(offset, original.length());
		replaced.append(lastpart);
		return replaced.toString();
	}

	public static File getResourceSource(ClassLoader classLoader,
			String resource) {
		// A null loader falls back to this class's loader.
		if (classLoader == null) {
			classLoader = LibUtils.class.getClassLoader();
		}
		return Locator.getResourceSource(classLoader, resource);
	}

	/**
	 * Entry point; there is nothing to run.
	 */
	public static void main(String[] args) {
		System.out.println("Nothing to run.");
	}

	/**
	 * @return DEFAULT_LENGTH_LIMIT={@value}
	 */
	public static String shortenXmlString(String text) {
		return shortenXmlString(text, DEFAULT_LENGTH_LIMIT, true);
	}

	/**
	 * @param text
	 * @param escaped
	 * @return shortenXmlString(text, DEFAULT_LENGTH_LIMIT, escaped)
	 */
	public static String shortenXmlString(String text, boolean escaped) {
		return shortenXmlString(text, DEFAULT_LENGTH_LIMIT, escaped);
	}

	/**
	 * @param text
	 * @param limit
	 * @return shortenXmlString(text, limit, true)
	 */
	public static String shortenXmlString(String text, int limit) {
		return shortenXmlString(text, limit, true);
	}

	/**
	 * @param text
	 * @param limit
	 * @return shortenXmlString(text, limit, false)
	 */
	public static String shortenCDATAString(String text, int limit) {
		return shortenXmlString(text, limit, false);
	}

	/**
	 * @param text
	 * @param limit
	 * @param escaped
	 * @return XMLUtil#escape(shortenXmlString(text, limit, escaped))
	 */
	public static String shortenAndEscapeXmlString(String text, int limit,
			boolean escaped) {
		return XMLUtil.escape(shortenXmlString(text, limit, escaped));
	}

	/**
	 * @param text
	 * @return XMLUtil#escape(shortenCDATAString(text, DEFAULT_LENGTH_LIMIT))
	 */
	public static String shortenAndEscapeCDATAString(String text) {
		return XMLUtil.escape(shortenCDATAString(text, DEFAULT_LENGTH_LIMIT));
	}

	/**
	 * @param text
	 *            to operate on.
	 * @param limit
	 *            maximum length of the returned string - must be greater than
	 *            2.
	 * @param escaped
	 * @return The passed in text shortened to length limit by eliding the
	 *         middle. If escaped unescape the text.
	 */
	public static String shortenXmlString(String text, int limit,
			boolean escaped) {
		// Below 3 there is no room for a head, the '-' and a tail.
		if (limit < 3) {
			throw new IllegalArgumentException(
					"The length limit must be greater than 2.");
		}
		if (text == null || text.length() == 0) {
			return "";
		}
		// Whitespace is removed after unescaping, so the limit applies to the compacted, unescaped
		// text.
		text = StringUtils.deleteWhitespace(escaped ? XMLUtil.unEscapeIt(text)
				: text);
		final int len = text.length();
		if (len <= limit) {
			return text;
		} else {
			StringBuffer sb = new StringBuffer(limit);
			// The head is limit/2 characters and the tail is limit - limit/2 - 1. For limit 20 and
			// length 30 this gives substring(0,10) + "-" + substring(21), which is 10+1+9 = 20
			// characters.
			return sb
					.append(text.substring(0, limit / 2))
					.append('-')
					.append(
							text.substring((len - (limit - (limit / 2)) + 1)
									/* inclusive */)).toString();
		}
	}
}
