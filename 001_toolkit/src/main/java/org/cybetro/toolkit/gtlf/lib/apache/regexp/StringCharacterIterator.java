package org.cybetro.toolkit.gtlf.lib.apache.regexp;

import org.apache.regexp.CharacterIterator;

/** Case-sensitive Character iterator for Strings. */
public final class StringCharacterIterator implements CharacterIterator {
	/**
	 * Null is not checked here, so each accessor throws NullPointerException when the source is
	 * null.
	 */
	private final String src; // Input source

	/**
	 * Construct StringCharacterIterator
	 * 
	 * @param src
	 *            input string
	 */
	public StringCharacterIterator(String src) {
		this.src = src;
	}

	/**
	 * Get substring from string
	 * 
	 * @param beginIndex
	 *            the beginning index, inclusive.
	 * @param endIndex
	 *            the ending index, exclusive.
	 * @return specified substring.
	 */
	public String substring(int beginIndex, int endIndex) {
		// Bounds are not checked here; out-of-range indexes throw StringIndexOutOfBoundsException
		// from String.
		return src.substring(beginIndex, endIndex);
	}

	/**
	 * Returns the substring of this string that begins at the specified {@code
	 * beginIndex} and extends to the end of the string.
	 * 
	 * @param beginIndex
	 *            the beginning index, inclusive.
	 * @return the specified substring.
	 */
	public String substring(int beginIndex) {
		return src.substring(beginIndex);
	}

	/**
	 * Returns the {@code char} value at the specified index. An index ranges
	 * from {@code 0} to {@code length() - 1}. The first {@code char} value of
	 * the sequence is at index {@code 0}, the next at index {@code 1}, and so
	 * on, as for array indexing.
	 * 
	 * @param index
	 *            the index of the {@code char} value.
	 * @return the {@code char} value at the specified index.
	 */
	public char charAt(int index) {
		// Any index outside 0..length()-1 throws instead of returning a sentinel, so callers test
		// isEnd first.
		return src.charAt(index);
	}

	/**
	 * Tests if index is end of the string.
	 * 
	 * @param index
	 *            the index value
	 * @return true if the argument index is end of string; false otherwise.
	 */
	public boolean isEnd(int index) {
		// Uses >= so every index at or past the end counts as end; negative indexes never do.
		return index >= src.length();
	}
}
