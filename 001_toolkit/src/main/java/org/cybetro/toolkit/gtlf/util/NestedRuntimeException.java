package org.cybetro.toolkit.gtlf.util;

/**
 * The unchecked counterpart of {@link NestedException}: wraps the throwable that caused it.
 */
public class NestedRuntimeException extends RuntimeException {

	/**
	 * NestedRuntimeException
	 * 
	 * @param in
	 *            the nested throwable
	 */
	public NestedRuntimeException(Throwable in) {
		super(in);
	}
}
