/*
 * Command-line entry point that compares two test log files. main parses options with commons-cli,
 * requires exactly two positional file arguments, loads each through createLogDocument, picks the
 * output writer and hands both documents to a TlDiffMaker. A bad argument, an unreadable file or
 * an unsupported suffix prints a reason to standard error and exits with status -1.
 */
package org.cybetro.toolkit.tl.diff;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.TimeZone;

import org.cybetro.toolkit.gtlf.GTLFDocument;
import org.cybetro.toolkit.gtlf.LogDocument;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.cybetro.toolkit.tl.TLDocument;

public final class Main {

	/**
	 * The diffutils main program.
	 * 
	 * @param args
	 *            The command line arguments: two files to compare etc.
	 */
	public static void main(String[] args) {
		Options opts = createOpts();
		CommandLineParser parser = new GnuParser();
		CommandLine line = null;
		try {
			// parse the command line arguments
			line = parser.parse(opts, args);
		} catch (ParseException exp) {
			System.err.println("Parsing failed. Reason: " + exp.getMessage());
			printHelp(opts);
			// System.exit does not return normally, so line is never null past this point.
			System.exit(-1);
		}

		String[] inputFiles = line.getArgs();
		if (inputFiles.length != 2) {
			System.err
					.println("Illegal arguments. You must specify two files as input. ");
			printHelp(opts);
			System.exit(-1);
		}

		// create the two log documents
		String timezone1 = line.getOptionValue("tz1");
		File file1 = new File(inputFiles[0]);
		LogDocument log1 = createLogDocument(file1, timezone1);

		String timezone2 = line.getOptionValue("tz2");
		File file2 = new File(inputFiles[1]);
		LogDocument log2 = createLogDocument(file2, timezone2);

		String out = line.getOptionValue("outfile");
		PrintWriter pw = null;
		if (out != null) {
			try {
				// PrintWriter(String) creates the file, or truncates an existing one.
				pw = new PrintWriter(out);
			} catch (FileNotFoundException e) {
				System.err
						.println("Failed to create output file. Reason: "
								+ e.getMessage());
				System.exit(-1);
			}
		}

		
		boolean strict = false;
		if (line.hasOption("strict")) {
			strict = true;
		}
		
		DiffMaker diffMaker = new TlDiffMaker();
		// Without -outfile the report goes to standard output; the "Running result diff" header is
		// printed by diff straight to System.out in either case.
		if (pw == null) {
			diffMaker.setWriter(new PrintWriter(System.out));
		} else {
			diffMaker.setWriter(pw);
		}

		// Without -strict, results match when TLUtils.areDuplicates reports duplicates; with it,
		// test unit, logical name, test case name, status and execution time must all agree.
		diffMaker.setStrict(strict);
		diffMaker.diff(log1, log2);
	}

	private static LogDocument createLogDocument(File file, String timezone) {
		LogDocument log = null;
		if (!file.isFile()) {
			System.err.println("File " + file.getAbsolutePath()
					+ " does not exist or is not a file. ");
			System.exit(-1);
		} else if (file.getAbsolutePath().endsWith(".gtlf.xml")) {
			try {
				log = new GTLFDocument(file);
			} catch (Exception e) {
				System.err.println("Parsing file " + file.getAbsolutePath()
						+ " failed. Reason: " + e.getMessage());
				System.exit(-1);
			}

			if (timezone != null) {
				// TimeZone.getTimeZone falls back to GMT for an unrecognised ID, so a misspelt
				// -tz1 or -tz2 becomes GMT without an error.
				TimeZone tz = TimeZone.getTimeZone(timezone);
				log.setTimezone(tz);
			}
		} else if (file.getAbsolutePath().endsWith(".tl.xml")) {
			try {
				// The time zone argument is not applied to TL documents.
				log = new TLDocument(file, false);
			} catch (Exception e) {
				System.err.println("Parsing file " + file.getAbsolutePath()
						+ " failed. Reason: " + e.getMessage());
				System.exit(-1);
			}
		} else {
			System.err.println("Unsupported file format: "
					+ file.getAbsolutePath());
			System.exit(-1);
		}
		return log;
	}

	private static void printHelp(Options opts) {
		HelpFormatter formatter = new HelpFormatter();
		formatter
				.printHelp(
						"java -classpath ${tlt-gtlfutils.dir}/lib/gtlfutils-core.jar org.cybetro.toolkit.tl.diff.Main file1 file2",
						opts);
	}

	private static Options createOpts() {
		Options options = new Options();
		// OptionBuilder keeps its settings in static state that create() consumes and resets, so
		// each option's calls must end with create before the next option's calls begin.
		OptionBuilder.withArgName("outfile");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("The file name where the output should write to. The output will print to stdout if outfile is not set.");
		Option outfile = OptionBuilder.create("outfile");

		OptionBuilder.withArgName("tz1");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("The optional timezone where the first input log document was created.");
		Option tz1 = OptionBuilder.create("tz1");

		OptionBuilder.withArgName("tz2");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("The optional timezone where the second input log document was created.");
		Option tz2 = OptionBuilder.create("tz2");

		// A plain flag with no argument; main only checks whether it is present.
		Option strict = new Option("strict", "compare in strict mode. In this mode, testunit, "
				+ "logicalname, testcasename, exectime and result must be all the same if two nodes are the same. " +
						"Default is false, i.e. we only report results to be different if they are not duplicates.");
		
		options.addOption(outfile);
		options.addOption(tz1);
		options.addOption(tz2);
		options.addOption(strict);
		return options;
	}

}
