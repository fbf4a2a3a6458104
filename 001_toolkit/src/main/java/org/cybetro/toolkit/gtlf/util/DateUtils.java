package org.cybetro.toolkit.gtlf.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * <p>
 * GTLFDate is a class which bundles all the static methods for parsing and formatting GTLF timestamps.
 */
public class DateUtils {

	/**
	 * The timeZone ID at the genereating system.
	 */
	public static final String LOCAL_TIME_ZONE_ID;

	/**
	 * The timeZone at the genereating system.
	 */
	public static final TimeZone LOCAL_TIME_ZONE;

	/**
	 * Timestamp format with time zone.
	 */
	public static final String TL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";

	/**
	 * Timestamp format without time zone.
	 */
	public static final String GTLF_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	static {
		// Captured once at class load; later changes to the JVM default time zone are not
		// reflected here.
		Calendar now = Calendar.getInstance();
		LOCAL_TIME_ZONE = now.getTimeZone();
		LOCAL_TIME_ZONE_ID = LOCAL_TIME_ZONE.getID();
	}

	/**
	 * One map of formatters per thread, keyed by format string, so each SimpleDateFormat is only
	 * used by the thread that created it.
	 */
	private static final FormattersThreadLocal fmtCache = new FormattersThreadLocal();

	/**
	 * DateFormatters are not thread safe - for each format string keep a
	 * separate 'shelf'.
	 */
	private static class FormattersThreadLocal extends ThreadLocal {

		protected Object initialValue() {
			return new HashMap();
		}

		public SimpleDateFormat get(String formatString) {
			Map m = (Map) get();
			SimpleDateFormat sdf = (SimpleDateFormat) m.get(formatString);
			if (sdf == null) {
				// Created lazily on first use of a format string in this thread and reused
				// afterwards.
				sdf = new SimpleDateFormat(formatString);
				m.put(formatString, sdf);
			}
			return sdf;
		}

	}

	/**
	 * Parses a timestamp defined by a format.
	 */
	public static Date parse(String format, String date) throws ParseException {
		return fmtCache.get(format).parse(date);
	}

	/**
	 * Formats a Date into a timestamp given by a format.
	 */
	public static String format(String format, Date date) {
		return fmtCache.get(format).format(date);
	}

	/**
	 * Parses a GTLF timestamp without TimeZone.
	 */
	public static Date parseGtlfTime(String date) throws ParseException {
		return parse(GTLF_DATE_FORMAT, date);
	}

	/**
	 * Formats a date to a GTLF timestamp without TimeZone.
	 */
	public static String formatGtlfTime(Date date) {
		return format(GTLF_DATE_FORMAT, date);
	}

	/**
	 * Parses a GTLF timestamp with TimeZone.
	 */
	public static Date parseTlTime(String date) throws ParseException {
		return parse(TL_DATE_FORMAT, date);
	}

	/**
	 * Formats a date to a GTLF timestamp with TimeZone.
	 */
	public static String formatTlTime(Date date) {
		return format(TL_DATE_FORMAT, date);
	}

	/**
	 * Returns this thread's cached instance, so changes to it (for example setTimeZone) affect
	 * later parse and format calls on the same thread.
	 */
	public static SimpleDateFormat getGtlfDateFormat() {
		return fmtCache.get(GTLF_DATE_FORMAT);
	}

	public static SimpleDateFormat getTlDateFormat() {
		return fmtCache.get(TL_DATE_FORMAT);
	}
}
