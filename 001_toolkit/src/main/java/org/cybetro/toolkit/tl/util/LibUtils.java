/*
 * Static helpers for timestamped logging to writers or streams, small Integer caching, building a
 * per-run identifier from host name, time and a random number, writing a string to a file, literal
 * search-and-replace, and shortening XML text to a length limit. Each logging method ends in
 * log(Object, PrintWriter) or logWithoutTime(Object, PrintWriter), both of which flush after every
 * message.
 */
package org.cybetro.toolkit.tl.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.cybetro.toolkit.gtlf.util.xml.XMLUtil;

/**
 * Static utility functions.
 */
public final class LibUtils {

    private final static 
    Date logdate = new Date();

    private final static 
    SimpleDateFormat logdateFmt = new SimpleDateFormat("HH:mm:ss:SSS");
    
    private final static 
    SimpleDateFormat uniqueRunIdFmt = new SimpleDateFormat("_yy_MMM_d_H_mm_ss_S");
    private final static 
    Random uniqueRunIdRand=new Random(); 
    
    public static void log(Object msg, PrintWriter pw){
        // The single Date object is reset to now and formatted as HH:mm:ss:SSS for the prefix.
        logdate.setTime(System.currentTimeMillis());
        pw.println("[" + logdateFmt.format(logdate) + "] " + msg);
        // A Throwable is printed once through toString in the prefixed line, and its stack trace
        // then follows after " --> ".
        if (msg instanceof Throwable){
            Throwable exc = (Throwable)msg;
            pw.print(" --> ");
            exc.printStackTrace(pw);
        }
        pw.flush();
      }

  public static void log(Object msg, PrintWriter pw, boolean stdoutput){
    log(msg, pw);
    if (stdoutput) logWithoutTime(msg, System.out);
  }
    
    public static void logWithoutTime(Object msg, PrintStream out){
        logWithoutTime(msg, new PrintWriter(out));
    }
    
    public static void logWithoutTime(Object msg, PrintWriter pw){
        pw.println(msg);
        if (msg instanceof Throwable){
            Throwable exc = (Throwable)msg;
            pw.print(" --> ");
            exc.printStackTrace(pw);
        }
        pw.flush();
    }
    
  public static void log(Object msg, OutputStream os, boolean stdoutput){
      // The writer is only flushed inside log, not closed, so the stream stays open for the
      // caller.
      PrintWriter pw = new PrintWriter(os);
      log(msg, pw);
      if (stdoutput) logWithoutTime(msg, System.out);
    }
    
  public static void log(Object msg, OutputStream os){
      PrintWriter pw = new PrintWriter(os);
      log(msg, pw);
    }
    
  public static void log(Object msg){
      log(msg, System.out);
    }
    
  private static 
  Integer[] INT_CACHE = null;
    
    /**
     * Values from -1 to 12 come from a lazily filled 14-slot array at index i + 1, so -1 sits in
     * slot 0 and 12 in slot 13; any other value gets a new Integer.
     */
    public static Integer asInteger(int i){
    if (INT_CACHE == null){
        INT_CACHE = new Integer[14];
      for(int j=0; j<INT_CACHE.length; j++){
            INT_CACHE[j] = new Integer(j-1);  
        } 
    }
    
    Integer rtnI = null;
    if (i >= -1 && i <=12){
        rtnI = INT_CACHE[i+1];
    }else{
        rtnI = new Integer(i);
    }
    return rtnI;
    }
    
    
    /**
     * Builds host + time + "_R" + random number. The host name is cut at its first dot and to at
     * most 15 characters, so "build01.lab" becomes "build01", and nextInt(999) adds a number from
     * 0 to 998. The method is synchronized because the formatter and the Random are shared
     * statics.
     */
    public static synchronized String getUniqueRunID() throws Exception{
        String hostid = InetAddress.getLocalHost().getHostName() ;
      int indexOfDot = hostid.indexOf(".");
        if (indexOfDot != -1){
            hostid = hostid.substring(0,indexOfDot);
        }
        
        if (hostid.length() > 15){
            hostid = hostid.substring(0,15);
        }  
         
        String time = uniqueRunIdFmt.format(new Date());
        StringBuffer importnum = new StringBuffer();
        importnum.append(hostid);
        importnum.append(time);
        importnum.append("_R");
        importnum.append(uniqueRunIdRand.nextInt(999));
    
      return importnum.toString();
    }
    
    public static void writeToFile(String content, File f)throws IOException{
        // FileOutputStream replaces any existing content, and close flushes the buffer.
        java.io.PrintWriter pw = new java.io.PrintWriter( new java.io.BufferedOutputStream(
      new java.io.FileOutputStream(f)));
        pw.write(content);
        pw.close();
    }
    
    public static String searchAndReplace(String original, String findthis, String replacewith){
    // A null original, or a null or empty search string, returns original unchanged; a null
    // replacement removes the matches.
    if (original == null || findthis == null || findthis.equals("")) return original;
    
        if (replacewith == null) replacewith = "";
        int offset=0;
        int pointer = -1;
        int findthislength=findthis.length();
        pointer=original.indexOf(findthis);
         
         if (pointer < 0) return original;

        StringBuffer replaced = new StringBuffer();
        String firstpart = "";
        // Each pass copies the text between the previous match end and the next match, then the
        // replacement, scanning left to right without overlap; "aXbXc" with "X" replaced by "--"
        // gives "a--b--c".
        while (pointer >= 0){
            firstpart = original.substring(offset,pointer);
            replaced.append(firstpart);
            replaced.append(replacewith);
            offset=pointer+findthislength;
            pointer = original.indexOf(findthis, offset);
        }
        String lastpart = original.substring(offset, original.length());            
        replaced.append(lastpart);
    return replaced.toString();
    }
    

  private final static int DEFAULT_LENGTH_LIMIT = 20;
  
  public static String shortenXmlString(String text){
    return shortenXmlString(text, DEFAULT_LENGTH_LIMIT, true);
  }

  public static String shortenXmlString(String text, boolean escaped){
    return shortenXmlString(text, DEFAULT_LENGTH_LIMIT, escaped);
  }

  public static String shortenXmlString(String text, int limit){
    return shortenXmlString(text, limit, true);
  }

  public static String shortenCDATAString(String text, int limit){
    return shortenXmlString(text, limit, false);
  }

  public static String shortenAndEscapeXmlString(String text, int limit, boolean escaped){
    return XMLUtil.escape(shortenXmlString(text, limit, escaped));
  }

  public static String shortenAndEscapeCDATAString(String text){
    return XMLUtil.escape(shortenCDATAString(text, DEFAULT_LENGTH_LIMIT));
  }
  
    public static String shortenXmlString(String text, int limit, boolean escaped){
        // Checked before the null test, so a limit below 3 throws even for empty text.
        if (limit < 3) throw new IllegalArgumentException("The length limit must be greater than 2.");
      if (text == null || text.length() == 0)
            return "";
        // Escaped text is unescaped and all whitespace is removed before the length is compared
        // with the limit.
        text = escaped ? XMLUtil.unEscapeIt(text) : text;
        text = StringUtils.deleteWhitespace(text);
        int len = text.length();
        if (len <= limit) return text;
      // keep the head and the tail, joined by '-', within the limit
      StringBuffer sb = new StringBuffer(limit);
        // Keeps limit/2 leading characters, a '-', and limit - limit/2 - 1 trailing ones, so the
        // result is exactly limit long; limit 20 and length 30 give 10 + 1 + 9 characters.
        sb.append(text.substring(0,limit/2)).append('-').append(text.substring(len -(limit-limit/2) + 1));
        return sb.toString();
    }
    
  public static void main(String[] argv){
    System.out.println("Nothing to run.");
  }

}
