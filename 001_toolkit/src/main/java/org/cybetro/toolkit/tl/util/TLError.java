/*
 * Error type that takes a message and a trace and passes both unchanged to GTLFError.
 */
package org.cybetro.toolkit.tl.util;

import org.cybetro.toolkit.gtlf.util.GTLFError;

public class TLError extends GTLFError {

  public TLError (String message, String trace){
    super(message, trace);
  }
}
