package org.cybetro.toolkit.gtlf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the files that the DOM utilities parse.
 */
public final class ResourceLoader {

	private ResourceLoader() {
	}

	/**
	 * @param dir
	 *            directory of the file
	 * @param name
	 *            name of the file in dir
	 * @return a stream on the file
	 * @throws IOException
	 *             when the file can not be opened
	 */
	public static InputStream getInputStream(String dir, String name)
			throws IOException {
		return new FileInputStream(new File(dir, name));
	}
}
