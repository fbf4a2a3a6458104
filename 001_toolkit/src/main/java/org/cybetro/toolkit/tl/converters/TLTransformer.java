/*
 * Extends Transformer with setters for TL-specific settings: a header map, a base file or base
 * file name, GTLF output, a default time zone, an excludes directory, and a result-properties
 * regex with its multiline flag.
 */
package org.cybetro.toolkit.tl.converters;

import java.io.File;
import java.util.Map;
import java.util.TimeZone;

import org.cybetro.toolkit.gtlf.converters.Transformer;

public interface TLTransformer extends Transformer {
  public void setTLHeaders(final Map headers);
  public void setBaseFile(final File basefile);
  public void setBaseFilename(final String basefile);
  public void setOutputGtlf(final boolean outputGtlf);
  public void setDefaultTimezone(final TimeZone defaultTimezone);
  public void setExcludesDir(final File excludesDir);
  public void setResultPropertiesRegex(final String regex);
  public void setMultiline(final boolean multiline);
}
