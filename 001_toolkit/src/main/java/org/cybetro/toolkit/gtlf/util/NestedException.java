package org.cybetro.toolkit.gtlf.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * NestedException
 * 
 */
public class NestedException extends Exception {

	private Throwable th = null;

	/**
	 * NestedException
	 * 
	 * @param inMessage
	 */
	public NestedException(String inMessage) {
		super(inMessage);
	}

	/**
	 * NestedException
	 * 
	 * @param in
	 */
	public NestedException(Throwable in) {
		// No own message here, so getMessage returns the nested message alone.
		th = in;
	}

	/**
	 * NestedException
	 * 
	 * @param inTh
	 * @param inMessage
	 */
	public NestedException(Throwable inTh, String inMessage) {
		super(inMessage);
		th = inTh;
	}

	/**
	 * NestedException
	 * 
	 */
	protected NestedException() {
		// Can only be used by subclasses
	}

	/**
	 * getMessageHook - overridable method in order to query super's message
	 * 
	 * @return String
	 */
	protected String getMessageHook() {
		return super.getMessage();
	}

	/**
	 * getMessage
	 * 
	 * @return String
	 */
	public final String getMessage() {
		// Joins the own and nested messages with ": ", or with only " " if the own message already
		// ends in ':'. For example "Load failed" and "no file" give "Load failed: no file".
		// Returns "" when neither message exists.
		StringBuffer sb = new StringBuffer();
		// getMessage is final, so subclasses change the leading text through this hook.
		String message = getMessageHook();
		if (message != null) {
			sb.append(message);
		}
		if (th != null && th.getMessage() != null) {
			if (message != null) {
				if (!message.endsWith(":")) {
					sb.append(":");
				}
				sb.append(" ");
			}
			sb.append(th.getMessage());
		}
		return sb.toString();
	}

	/**
	 * printStackTrace
	 */
	public void printStackTrace() {
		// The own trace comes first, then the header line, then the nested trace, on the same
		// stream. The stream form of super does not call back into the override below.
		super.printStackTrace(System.err);
		if (th != null) {
			System.err.print(getHeader());
			th.printStackTrace();
		}
	}

	/**
	 * getNestedThrowable
	 * 
	 * @return Throwable
	 */
	public Throwable getNestedThrowable() {
		return th;
	}

	/**
	 * setNestedThrowable
	 * 
	 * @param in
	 */
	public void setNestedThrowable(Throwable in) {
		th = in;
	}

	/**
	 * printStackTrace
	 * 
	 * @param pw
	 */
	public void printStackTrace(PrintWriter pw) {
		super.printStackTrace(pw);
		if (th != null) {
			pw.print(getHeader());
			th.printStackTrace(pw);
		}
	}

	/**
	 * printStackTrace
	 * 
	 * @param ps
	 */
	public void printStackTrace(PrintStream ps) {
		super.printStackTrace(ps);
		if (th != null) {
			ps.print(getHeader());
			th.printStackTrace(ps);
		}
	}

	/**
	 * getHeader
	 * 
	 * @return String
	 */
	private String getHeader() {
		return "\n\nNested stacktrace follows:\n\n";
	}

}
