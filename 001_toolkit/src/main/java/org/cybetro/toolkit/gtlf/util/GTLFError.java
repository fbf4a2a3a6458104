/*
 * Defines an Error that carries a stack trace as ready-made text. The printStackTrace overrides
 * print the message and then that saved text, not the frames of this object.
 */
package org.cybetro.toolkit.gtlf.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * GTLFError is a subclass of <tt>Error</tt> that adds support
 * to include exception stack traces.
 *
 */

public class GTLFError extends Error {

    private static final String NEWLINE = System.getProperty("line.separator");
    String trace;

    /**
     * Constructs an exception with the error message of type string
     *
     */
    public GTLFError(String msg, String trace) {
        super(msg);
        this.trace = trace;
    }

    /**
     * Get the saved stack trace string
     *
     */
    public String getSTrace() {
        return trace;
    }


    public void printStackTrace(PrintStream s) {
        synchronized (s) {
            s.println(this);

            if (trace != null) {
                // Splitting uses the platform line separator, so text built with other line
                // endings stays one element; lines are trimmed, and blank lines are dropped before
                // tab indenting.
                String[] traceElement = trace.split(NEWLINE);
                for (int i = 0; i < traceElement.length; i++) {
                    String e = traceElement[i].trim();
                    if (e.length() > 0) {
                        s.println("\t" + e);
                    }
                }
            } else {
                // Uses print, not println, so no line break follows.
                s.print("Unknown source");
            }

        }
    }

    public void printStackTrace(PrintWriter s) {
        synchronized (s) {
            s.println(this);

            if (trace != null) {
                String[] traceElement = trace.split(NEWLINE);
                for (int i = 0; i < traceElement.length; i++) {
                    String e = traceElement[i].trim();
                    if (e.length() > 0) {
                        s.println("\t" + e);
                    }
                }
            } else {
                s.print("Unknown source");
            }

        }
    }


    /**
     * Only the message is returned, so the first printed line has no class name, and a null
     * message prints "null".
     */
    public String toString() {
        return getMessage();
    }

}
