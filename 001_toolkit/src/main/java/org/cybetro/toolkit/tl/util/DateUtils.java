/*
 * Date parsing and formatting helpers that keep one SimpleDateFormat per pattern per thread, with
 * fixed patterns for TL times, which include a zone offset, and GTLF times, which do not.
 */
package org.cybetro.toolkit.tl.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class DateUtils {

  public static final String LOCAL_TIME_ZONE_ID;
  public static final TimeZone LOCAL_TIME_ZONE;
 
  static {
    // Captured once at class load, so a later change to the default time zone is not reflected
    // here.
    Calendar now = Calendar.getInstance();
    LOCAL_TIME_ZONE = now.getTimeZone();
    LOCAL_TIME_ZONE_ID = LOCAL_TIME_ZONE.getID();
  }
 
  // one formatter cache per thread, since SimpleDateFormat is not thread-safe
  private static class FormattersThreadLocal extends ThreadLocal {
    protected Object initialValue()  {
      return new HashMap();
    }

    /**
     * Looks the pattern up in this thread's map and builds and stores a formatter on first use, so
     * each thread reuses its own instance per pattern.
     */
    public SimpleDateFormat get(String formatString) {
      Map m = (Map) get();
      SimpleDateFormat sdf = (SimpleDateFormat) m.get(formatString);
      if (null == sdf) {
        sdf = new SimpleDateFormat(formatString);
        m.put(formatString, sdf);
      }
      return sdf;
    }
  }

  public static final String TL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";
  /**
   * Has no zone field, so text is read in the formatter's time zone, which is the JVM default
   * unless changed.
   */
  public static final String GTLF_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
  private static final FormattersThreadLocal fmtCache = new FormattersThreadLocal();

  public static Date parse(String format, String date) throws ParseException {
    return fmtCache.get(format).parse(date);
  }
  
  public static String format(String format, Date date) {
    return fmtCache.get(format).format(date);
  }
  
  public static Date parseGtlfTime(String date) throws ParseException {
    return parse(GTLF_DATE_FORMAT, date);
  }
  
  public static String formatGtlfTime(Date date) {
    return format(GTLF_DATE_FORMAT, date);
  }
  
  public static Date parseTlTime(String date) throws ParseException {
    return parse(TL_DATE_FORMAT, date);
  }
  
  public static String formatTlTime(Date date) {
    return format(TL_DATE_FORMAT, date);
  }
  
  /**
   * Returns the cached instance itself, so changing it, for example its time zone, affects later
   * parseGtlfTime and formatGtlfTime calls on the same thread.
   */
  public static SimpleDateFormat getGtlfDateFormat() {
    return fmtCache.get(GTLF_DATE_FORMAT);
  }

  public static SimpleDateFormat getTlDateFormat() {
    return fmtCache.get(TL_DATE_FORMAT);
  }
}
