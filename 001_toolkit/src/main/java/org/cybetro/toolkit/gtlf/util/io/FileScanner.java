package org.cybetro.toolkit.gtlf.util.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches a file line by line, so that a file too big to be read into memory can be scanned.
 */
public class FileScanner {

	private final BufferedReader reader;

	public FileScanner(File f) throws IOException {
		reader = new BufferedReader(new FileReader(f));
	}

	/**
	 * @param pattern
	 *            the pattern to look for in each line
	 * @param group
	 *            the group to return
	 * @return the given group of the first match, or null
	 */
	public String find(Pattern pattern, int group) throws IOException {
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			Matcher m = pattern.matcher(line);
			if (m.find()) {
				return m.group(group);
			}
		}
		return null;
	}

	public void close() throws IOException {
		reader.close();
	}

	/**
	 * @return whether any line of the file contains the text
	 */
	public static boolean containsInLine(File f, String text) throws IOException {
		FileScanner scanner = new FileScanner(f);
		try {
			return scanner.find(Pattern.compile(Pattern.quote(text)), 0) != null;
		} finally {
			scanner.close();
		}
	}
}
