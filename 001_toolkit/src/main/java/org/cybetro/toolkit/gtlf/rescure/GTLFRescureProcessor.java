package org.cybetro.toolkit.gtlf.rescure;

import java.io.File;

/**
 * Contract for producing a result file from an input file and an output file argument.
 */
public interface GTLFRescureProcessor {

	/**
	 * Processes the input file and returns the resulting file.
	 * 
	 * @param inputFile
	 * @param output
	 * @return the resulting file
	 */
	public File rescure(File inputFile, File output);

}
