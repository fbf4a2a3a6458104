/*
 * Static helpers for test result records: stripping a root prefix from paths, collecting files by
 * name patterns, pulling name/value properties and an exectime entry out of text, and deciding and
 * merging duplicate results. areDuplicates runs a fixed chain of checks: test names equal on their
 * letters and digits, compatible statuses, an empty "sucdif" shortcut, how far apart the execution
 * times are and finally how close the durations are. mergeResult then folds an incoming duplicate
 * into the current one. Both thresholds come from JVM system properties read on every call,
 * falling back to the constants declared here, and no state is kept between calls.
 */
package org.cybetro.toolkit.tl.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybetro.toolkit.gtlf.GTLFTestResult;
import org.cybetro.toolkit.tl.TLConstants;
import org.cybetro.toolkit.tl.TLTestResult;

public class TLUtils implements TLConstants {

  /**
   * Default upper bound, 30 seconds, on how far apart two execution times may be for results to
   * still count as duplicates; used when the property below is absent or not a valid long.
   */
  public static final long DEFAULT_DUPLICATE_RESULTS_MAX_EXECTIME_DIFF_MILLIS = 30000; // in miliseconds

  /**
   * System property key overriding the exectime bound, e.g.
   * -Dduplicate.results.max.exectime.diff=60000; getExectimeMaxDiff reads it again on every call.
   */
  public static final String DIFF_EXECTIME_MILLIS_PARAM = "duplicate.results.max.exectime.diff";

  /**
   * Default largest allowed gap between two durations, applied by similarDuration only when both
   * durations exceed 20.
   */
  public static final long DEFAULT_DUPLICATE_RESULTS_MAX_DUR_DIFF_MILLIS = 3; // in miliseconds

  public static final String DIFF_DUR_MILLIS_PARAM = "duplicate.results.max.duration.diff";

  /**
   * Uses a single built-in root expression; the two-argument overload does the matching.
   */
  public static String convert2Relative(String path) {
    String root = "^/ade/.*/oracle/work/";
    return convert2Relative(root, path);
  }

  public static String convert2Relative(String root, String path) {
    // apply regular expression to the string
    // return absolute path of the given input string
    String ret = path;
    String[] exps = root.split(":");
    String matchedRoot = null;

    for (int i=0; i<exps.length; i++) {
      // Empty pieces come from leading, trailing or doubled colons and are skipped.
      if(exps[i].length()==0)
        continue;
      // construct regualr expression
      String regx = exps[i].startsWith("^")?
          exps[i]:"^" + exps[i];
      // A malformed expression only prints to stderr, and the loop moves on to the next piece.
      try {
        Pattern p = Pattern.compile(regx);
        Matcher m = p.matcher(path);
        if (m.find()) {
          // find match
          matchedRoot = path.substring(m.start(), m.end());
          // append "/" at the end
          matchedRoot = matchedRoot.endsWith("/")? matchedRoot:matchedRoot + "/";
          break;
        }
      } catch (Exception e) {
        System.err.println("Invalid Regx, " + exps[i] + e.getClass() + ", " + e.getMessage());
      }
    }
    // Pattern.quote turns the matched text into a literal, so regex characters inside the path are
    // not reinterpreted.
    if (matchedRoot != null)
      ret = path.replaceFirst(Pattern.quote(matchedRoot), "");
    return ret;

  }

  /**
   * Gets files which names match the pattern
   * 
   * @param dir
   * @return
   */
  public static List getSourceFiles(File dir, String patterns) {
    // Walks dir recursively, depth first, adding each regular file whose name matches one of the
    // patterns; a non-directory argument yields an empty list.
    List result = new ArrayList();

    if (dir.isDirectory()) {
      File files[] = dir.listFiles();
      // listFiles returns null on an I/O error, and such a directory contributes nothing.
      if (files != null) {
        for (int i = 0; i < files.length; ++i) {
          if (files[i].isFile()) {
            if (isMatch(files[i].getName(), patterns))
              result.add(files[i]);
          }
          else if (files[i].isDirectory()) {
            result.addAll(getSourceFiles(files[i], patterns));
          }
        }
      }
    }

    return result;
  }

  /**
   * Verifies whether the string matches one of the patterns
   * 
   * @param str
   * @return
   */
  private static boolean isMatch(String str, String patterns) {
    // Patterns are separated by "/", e.g. ".*\\.java/.*\\.xml", and String.matches requires a
    // pattern to match the whole name.
    String[] matchers = patterns.split("/");
    for (int i = 0; i < matchers.length; i++) {
      if (str.matches(matchers[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Extracts result properties with the given pattern
   * 
   * @param content
   * @param pattern
   * @return
   */
  public static Map extractResultProperties(String content, Pattern pattern) {
    // Returns null rather than an empty map for null or empty content or a null pattern. The
    // pattern needs at least two groups: group 1 is the name and group 2 the value. A name matched
    // again overwrites its earlier value, so the last occurrence wins. A match where either group
    // took no part is dropped.
    if ((content == null) || (content.length() == 0)) {
      return null;
    }
    if (pattern == null)
      return null;

    Map props = new HashMap();
    Matcher matcher = pattern.matcher(content);
    while (matcher.find()) {
      String name = matcher.group(1);
      String values = matcher.group(2);
      if ((name != null) && (values != null)) {
        props.put(name, values);
      }
    }
    return props;
  }

  /**
   * Tests whether two results are duplicates, the verdict is not verbose
   * 
   * @param result1
   * @param result2
   * @return
   */
  public static boolean areDuplicates(GTLFTestResult result1,
      GTLFTestResult result2) {
    return areDuplicates(result1, result2, false);
  }

  /**
   * Tests whether two results are duplicates
   * 
   * @param result1
   * @param result2
   * @param verbose
   *          if the verdict process is verbose
   * @return
   */
  public static boolean areDuplicates(GTLFTestResult result1,
      GTLFTestResult result2, boolean verbose) {
    // The checks below run in order and the first decisive one returns.
    String name1 = result1.getTestCaseName();
    String name2 = result2.getTestCaseName();

    if (!similarTestName(name1, name2)) {
      return false;
    }

    String r1 = result1.getStatus();
    String r2 = result2.getStatus();

    if (!similarTestResult(r1, r2)) {
      return false;
    }

    // A zero, null or blank duration counts as 0 here.
    if (isFromEmptySucdif(result1) || isFromEmptySucdif(result2)) { // when result is
      // sucdif operation
      // with
      // sucdif-gtlf details
      // and duration is 0,
      // this must be a duplicate
      return true;
    }

    long t1 = getTimeFromString(result1.getExecTime(), result1.getTimeFormat());
    long t2 = getTimeFromString(result2.getExecTime(), result2.getTimeFormat());
    // Two null exec times both map to 0 and so are equal.
    if (t1 == t2) {
      return true;
    }
    // -1 means a time failed to parse, so an unreadable time never separates two results that
    // already agree on name and status.
    if (t1 == -1 || t2 == -1) {
      return true;
    }
    // Worked example with the 30000 default: times 5000 ms apart pass this bound but exceed the
    // one-second band, so durations decide. "120" and "122" differ by 2, which is within 3, so
    // they are duplicates; "120" and "125" are not.
    long diff = getExectimeMaxDiff(verbose);
    long delta = Math.abs(t1 - t2);

    if (delta > diff) {
      if (verbose)
        LibUtils
            .log("[WARNING] the two results of test " + name1 + " are not regarded as duplicates, " +
                "their exectimes difference exceed the max value: " 
                + diff + "ms.");
      return false;
    }
    // Exec times within one second make the results duplicates whatever their durations.
    if (delta <= 1000) {
      return true;
    }
    else {
      if (similarDuration(result1.getDuration(), result2.getDuration())) {
        if (verbose)
          LibUtils.log("[WARNING] the two results of test " + name1 + " are detected to be duplicates.");
        return true;
      }
      else {
        if (verbose)
          LibUtils
              .log("[WARNING] the two results of test " + name1 + " have close exectime, but different duration. " +
                  "They were not considered as duplicates.");
        return false;
      }
    }
  }

  /**
   * Merges two duplicate results. Updates currResult with the corresponding
   * fields of inResult
   * 
   * @param currResult
   * @param inResult
   */
  public static void mergeResult(TLTestResult currResult, TLTestResult inResult) {
    // Fields are copied only in the cases below; otherwise currResult keeps its own fields, and
    // only the properties and possibly the logical name change.
    LibUtils.log("Merging duplicates ... " + inResult.getTestCaseName());

    // An incoming "sucdif" result with a positive duration replaces the current data only when the
    // current type details are null, "gtlf" or "sucdif-gtlf".
    if ("sucdif".equals(inResult.getTypeDetails()) && getDurationFromString(inResult.getDuration()) > 0) {
      String currTypeDetails = currResult.getTypeDetails();
      if (currTypeDetails == null || "gtlf".equals(currTypeDetails) || "sucdif-gtlf".equals(currTypeDetails)) {
        copyToResult(currResult, inResult);

      }
    }
    else if ((getDurationFromString(currResult.getDuration()) <= 0 && getDurationFromString(inResult.getDuration()) > 0)) {
      // Otherwise, a current result with no positive duration (0, null, blank or unparsable -1)
      // takes everything from an incoming one that has a positive duration.
      copyToResult(currResult, inResult);
    }

    // Incoming properties go in first and current ones second, so on a shared key the current
    // value wins.
    Map props = new HashMap();
    Map srcProps = inResult.getResultProperties();
    if (srcProps != null)
      props.putAll(srcProps);

    Map tgtProps = currResult.getResultProperties();
    if (tgtProps != null)
      props.putAll(tgtProps);

    currResult.setResultProperties(props);
    // Read after any copy above, so the harness type may already come from inResult's attributes.
    if (currResult.getHeaderInfoAttributes() != null)
    {
      String currHarnessType = (String)currResult.getHeaderInfoAttributes().get("harnesstype");
      if ("JUnit".equals(currHarnessType))
      {
        currResult.setLogicalName(inResult.getLogicalName());
      }
    }
    // Whatever type details currResult holds at this point, "junitxml" triggers a full overwrite
    // from inResult. The merged property map survives because copyToResult does not set result
    // properties.
    if ("junitxml".equals(currResult.getTypeDetails()))
    {
      copyToResult(currResult, inResult);
    }
  }

  /**
   * Copies all the fields of source to target.
   * 
   * @param source
   * @param target
   */
  private static void copyToResult(TLTestResult target, TLTestResult source) {
    // target comes first in the signature. The header attribute map and other values are handed to
    // the setters exactly as the getters return them.
    target.setBugId(source.getBugId());
    target.setCmdLine(source.getCmdLine());
    target.setComments(source.getComments());
    target.setDetails(source.getDetails());
    target.setDuration(source.getDuration());
    target.setErrorName(source.getErrorName());
    target.setExecTime(source.getExecTime());
    target.setLogicalName(source.getLogicalName());
    target.setHeaderInfoAttributes(source.getHeaderInfoAttributes());
    target.setOutcomeResult(source.getOutcomeResult());
    target.setOutputMessage(source.getOutputMessage());
    target.setReplicationInfo(source.getReplicationInfo());
    target.setResultInfo(source.getResultInfo());
    target.setReviewState(source.getReviewState());
    target.setSourcePath(source.getSourcePath());
    target.setStackTrace(source.getStackTrace());
    target.setStatus(source.getStatus());
    target.setTestCaseName(source.getTestCaseName());
    target.setTestEnvironment(source.getTestEnvironment());
    target.setTestParameters(source.getTestParameters());
    target.setTestUnitName(source.getTestUnitName());
    target.setThrowable(source.getThrowable());
    target.setTimeFormat(source.getTimeFormat());
    target.setType(source.getType());
    target.setTypeDetails(source.getTypeDetails());
    target.setWinCmdLine(source.getWinCmdLine());
  }

  /**
   * Parses the system property on each call. An unparsable value keeps the 30000 default and is
   * logged only when verbose.
   */
  public static long getExectimeMaxDiff(boolean verbose)
  {
    long diff = DEFAULT_DUPLICATE_RESULTS_MAX_EXECTIME_DIFF_MILLIS;
    try
    {
      diff = Long.parseLong(System.getProperty(DIFF_EXECTIME_MILLIS_PARAM, 
          Long.toString(DEFAULT_DUPLICATE_RESULTS_MAX_EXECTIME_DIFF_MILLIS)));
    }
    catch(Exception e)
    {
      if (verbose)
        LibUtils.log("Duplicate results max time diff value is invalid.");
    }
    return diff;
  }

  /**
   * True for "sucdif" or "sucdif-gtlf" type details whose duration parses as 0, which includes a
   * null or blank duration.
   */
  private static boolean isFromEmptySucdif(GTLFTestResult result) {
    return (getDurationFromString(result.getDuration()) == 0 && ("sucdif"
        .equals(result.getTypeDetails()) || "sucdif-gtlf".equals(result
        .getTypeDetails())));
  }

  private static boolean similarTestResult(String r1, String r2) {
    // Both null or both empty count as similar, but an empty and a null status do not.
    if ((r1 == null && r2 == null) || ("".equals(r1) && "".equals(r2))) {
      return true;
    }
    else if (r1 == null || r2 == null) {
      return false;
    }
    // Only SUCCESS must match exactly (ignoring case); any two other non-null statuses, e.g.
    // "FAIL" and "ERROR" or "" and "FAIL", are treated as similar.
    if (r1.equalsIgnoreCase("SUCCESS") || r2.equalsIgnoreCase("SUCCESS")) {
      return r1.equalsIgnoreCase(r2);
    }
    return true;
  }

  /**
   * Compares only letters and digits, in order and case-sensitively, which gives the same verdict
   * as comparing normalizeName of each name. "test_one-1" and "testone.1" are similar; "TestOne"
   * and "testone" are not.
   */
  private static boolean similarTestName(String name1, String name2) {
    if (name1 == null && name2 == null) {
      return true;
    }
    else if (name1 == null || name2 == null) {
      return false;
    }

    int iL, iR = 0;
    char c, cR;

    for (iL = 0; iL < name1.length(); iL++) {
      c = name1.charAt(iL);
      if (!(Character.isLetter(c) || Character.isDigit(c))) {
        continue;
      }

      // iR keeps its value across iterations and advances past separators in name2 to the next
      // letter or digit, which is paired with c.
      for (; iR < name2.length(); iR++) {
        cR = name2.charAt(iR);
        if ((Character.isLetter(cR) || Character.isDigit(cR))) {
          break;
        }
      }

      // name2 has run out of letters and digits while name1 still has one.
      if (iR == name2.length()) {
        return false;
      }

      if (c != name2.charAt(iR)) {
        return false;
      }
      else {
        iR++;
      }
    }

    // Any letter or digit left in name2 after name1 is used up means name2 is longer, so the names
    // differ.
    for (; iR < name2.length(); iR++) {
      cR = name2.charAt(iR);
      if (Character.isLetter(cR) || Character.isDigit(cR)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Normalize the name
   * 
   * @param name
   * @return
   */
  public static String normalizeName(String name) {
    // Keeps letters and digits with their case, so "a_b-1" becomes "ab1"; name must be non-null.
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (Character.isLetter(ch) || Character.isDigit(ch)) {
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  public static boolean similarDuration(String durStr1, String durStr2) {
    // When both durations exceed 20, they must not differ by more than
    // the configured max duration difference
    long dur1 = getDurationFromString(durStr1);
    long dur2 = getDurationFromString(durStr2);

    // Durations of 20 or less, and unparsable ones (-1), are always similar. The property is read
    // on each call, and an invalid value is logged whether or not the caller is verbose.
    if (dur1 > 20 && dur2 > 20) {
      long durdiff = DEFAULT_DUPLICATE_RESULTS_MAX_DUR_DIFF_MILLIS;
      try {
        durdiff = Long.parseLong(System.getProperty(DIFF_DUR_MILLIS_PARAM,
            Long.toString(DEFAULT_DUPLICATE_RESULTS_MAX_DUR_DIFF_MILLIS)));
      }
      catch (Exception e) {
        LibUtils.log("Duplicate results max duration diff value is invalid.");
      }

      if (Math.abs(dur1 - dur2) > durdiff) {
        return false;
      }
    }

    return true;
  }

  public static long getTimeFromString(String timeStr, DateFormat f) {
    // Null maps to 0, and any parse failure, including one from a null format, maps to -1, which
    // areDuplicates treats as unknown. Otherwise the result is milliseconds since the epoch.
    if (timeStr == null) {
      return 0;
    }

    try {
      Date time = f.parse(timeStr);
      return time.getTime();
    }
    catch (Exception e) {
    }

    return -1;
  }

  public static long getDurationFromString(String timeStr) {
    // Null or blank gives 0, and anything Long.parseLong rejects gives -1. The string is not
    // trimmed before parsing, so " 5" or "12.5" yield -1.
    if (timeStr == null || timeStr.trim().length() == 0) {
      return 0;
    }

    try {
      return Long.parseLong(timeStr);
    }
    catch (Exception e) {
    }

    return -1;
  }

  public static String extractExectime(String content) {
    if ((content == null) || (content.length() == 0)) {
      return null;
    }

    // Returns the value from the first line that contains "gtlf.exectime", splits on "=" into
    // exactly two parts once trimmed, and has a value DateUtils.parseTlTime accepts; returns null
    // if none. The value itself is not trimmed, so "gtlf.exectime = x" yields " x".
    BufferedReader reader = new BufferedReader(new StringReader(content));
    String key = "gtlf.exectime";
    String value = null;
    String line = null;

    try
    {
      while ((line = reader.readLine()) != null)
      {
        if (line.contains(key))
        {
          String items[] = line.trim().split("=");
          // A value containing "=" splits into more than two parts, and the line is skipped.
          if (items.length == 2)
          {
            value = items[1];
            try{
              DateUtils.parseTlTime(value);
            }catch (Exception e)
            {
              LibUtils.log("[Warning] Failed to parse gtlf.exectime in line: "+line);
              value = null;
              // A value that fails to parse is discarded, and scanning continues with later lines.
              continue;
            }
            break;
          }
        }
      }
    }
    catch (IOException io) {
      io.printStackTrace();
    }
    return value;
  }

  /**
   * Unlike areDuplicates, this requires exact, case-sensitive equality of seven string fields,
   * with null equal only to null.
   */
  public static boolean isIdenticalResult(GTLFTestResult r1, GTLFTestResult r2) {
    return (areEqual(r1.getTestCaseName(), r2.getTestCaseName())
        && areEqual(r1.getTestUnitName(), r2.getTestUnitName())
        && areEqual(r1.getLogicalName(), r2.getLogicalName())
        && areEqual(r1.getStatus(), r2.getStatus())
        && areEqual(r1.getDuration(), r2.getDuration())
        && areEqual(r1.getSourcePath(), r2.getSourcePath())
        && areEqual(r1.getErrorName(), r2.getErrorName()));
  }

  private static boolean areEqual(String s1, String s2) {
    if (s1 != null && s2 != null) {
      return s1.equals(s2);
    }

    if (s1 == null && s2 == null) {
      return true;
    }
    else {
      return false;
    }
  }
}
