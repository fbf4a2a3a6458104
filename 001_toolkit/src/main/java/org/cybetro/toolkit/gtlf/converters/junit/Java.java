/*
 * Command-line entry point that converts JUnit XML reports into one GTLF file. It parses options
 * with Commons CLI and gathers matching files recursively under srcdir. It then builds GTLF
 * headers from the detected environment, an optional property file and -D options, in that order,
 * so later sources overwrite earlier keys. Each -param expression becomes a Parameter bean, and a
 * JUnitTransformer is configured with all of this and run. The process exits with -1 on bad
 * options, when no files match, or when the transform throws.
 */
package org.cybetro.toolkit.gtlf.converters.junit;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.cybetro.toolkit.gtlf.converters.Parameter;
import org.cybetro.toolkit.gtlf.env.EnvDetector;
import org.apache.commons.beanutils.ConvertingWrapDynaBean;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Java {
	public static void main(String[] args) {
		Options opts = createOpts();
		CommandLineParser parser = new GnuParser();
		CommandLine line = null;
		Parameter testUnitParam = null;

		List parameters = new ArrayList();

		try {
			line = parser.parse(opts, args);
		} catch (ParseException exp) {
			// oops, something went wrong
			System.err.println("Parsing failed.  Reason: " + exp.getMessage());
			printHelp(opts);
			// Exiting here guarantees that line is non-null from this point on.
			System.exit(-1);
		}

		// destdir is marked required in createOpts, so parsing already fails without it.
		String destDir = line.getOptionValue("destdir");

		String filename = line.getOptionValue("filename", "testlogic.gtlf.xml");
		String srcDir = line.getOptionValue("srcdir", ".");
		// The default regex matches names ending in .xml; several patterns can be given, separated
		// by '/'.
		String includes = line.getOptionValue("includes", ".*\\.xml");

		String propertyfile = null;
		Properties headers = new Properties();

		boolean verbose = false;
		if (line.hasOption("verbose")) {
			verbose = true;
		}

		File srcDirFile = new File(srcDir);
		File destDirFile = new File(destDir);

		if (verbose) {
			System.out.println("srcDir= " + srcDirFile.getAbsolutePath());
			System.out.println("destDir= " + destDir);
			System.out.println("filename= " + filename);
			System.out.println("includes= " + includes);

		}
		Vector found = getSourceFiles(srcDirFile, includes);
		File[] sourceFiles = (File[]) found.toArray(new File[0]);
		//if there is no source files specified, just exit.
		if (sourceFiles == null || sourceFiles.length == 0) {

			System.err.println("[Warning]No files will be converted, giving up.");
			System.exit(-1);
			
		}
		// Environment values go in first so that the property file and -D options can override
		// them.
		Properties props = EnvDetector.getGTLFEnvs(true, new Properties());
		headers.putAll(props);

		if (line.hasOption("propertyfile")) {
			propertyfile = line.getOptionValue("propertyfile");
			Properties headerFile = loadProperties(propertyfile);
			headers.putAll(headerFile);
		}
		Properties properties = line.getOptionProperties("D");
		if (!properties.isEmpty()) {
			// With a value separator each -Dkey=value yields the entry key=value, and a bare -Dkey
			// yields key=true.
			for (String name : properties.stringPropertyNames()) {

				if (verbose) {
					System.out.println("gtlf header: " + name + "="
							+ properties.getProperty(name));
				}

				// Only keys with the gtlf. prefix become headers; other -D entries are merely
				// echoed in verbose mode.
				if (name.startsWith("gtlf.")) {
					headers.put(name, properties.getProperty(name));
				}
			}
		}

		String[] params = line.getOptionValues("param");

		if (params != null && params.length > 0) {
			for (int i = 0; i < params.length; i++) {
				if (verbose) {
					System.out.println("parameter: " + params[i]);
				}
				Parameter p = configureParameter(params[i], verbose);
				// A null Parameter means setting a property failed, so that expression is dropped.
				if (p != null)
					parameters.add(p);
			}
		}

		JUnitTransformer transformer = new JUnitTransformer();

		// All configuration must be in place before transform() is called.
		transformer.setDest(destDirFile, filename);
		transformer.setSourceFiles(sourceFiles);
		transformer.setGTLFHeaders(headers);
		transformer.addParams(parameters);
		transformer.setSourceDirs(new File[] { srcDirFile });

		try {
			transformer.transform();
		} catch (Exception e) {

			e.printStackTrace();
			System.exit(-1);
		}

		System.out.println("\r\nThe result GTLF is "
				+ destDirFile.getAbsolutePath() + File.separatorChar + filename);
	}

	private static Parameter configureParameter(String expression,
			boolean verbose) {
		// Each comma-separated token is split at its first '=', so "a=1,b=x=y" sets a to "1" and b
		// to "x=y". Tokens without '=' or with an empty key are skipped, and are reported only in
		// verbose mode.
		String tokens[] = expression.split(",");
		Parameter p = new Parameter();

		for (int i = 0; i < tokens.length; i++) {
			int index = tokens[i].indexOf("=");
			if (index <= 0) {
				if (verbose) {
					System.err.println("invalid parameter expression: " + tokens[i]);

					continue;
				}
			} else {
				String left = tokens[i].substring(0, index);
				String right = tokens[i].substring(index + 1, tokens[i]
						.length());

				try {
					setParameter(p, left, right);
				} catch (Exception e) {

					e.printStackTrace();
					return null;
				}

			}
		}
		if (verbose)
			System.out.println("Got parameter: "
					+ p.toString() + " from String: " + expression);

		return p;
	}

	private static void setParameter(Parameter p, String left, String right)
			throws Exception {

		// ConvertingWrapDynaBean sets the named bean property on the wrapped Parameter, converting
		// the string to the property's type; an unknown property name throws.
		ConvertingWrapDynaBean bean = new ConvertingWrapDynaBean(p);
		bean.set(left, right);
	}

	private static Properties loadProperties(String propertyfile) {
		Properties p = new Properties();
		// try-with-resources closes the stream. On any failure the error is printed and an empty
		// or partly loaded Properties is returned, so the run continues.
		try (FileInputStream fin = new FileInputStream(propertyfile)) {
			p.load(fin);
		} catch (Exception e) {
			System.err.println("cannot load proprty file: " + propertyfile
					+ ", due to " + e.getClass().getName() + ": " + e.getMessage());
		}
		return p;
	}

	/**
	 * Recurses depth-first through subdirectories and matches on the file name alone; a path that
	 * is not a directory yields an empty result.
	 */
	private static Vector getSourceFiles(File dir, String patterns) {
		Vector result = new Vector();
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						if (isMatch(files[i].getName(), patterns)) {
							result.add(files[i]);
						}
					} else if (files[i].isDirectory()) {
						result.addAll(getSourceFiles(files[i], patterns));
					}
				}
			}
		}
		return result;
	}

	private static boolean isMatch(String name, String patterns) {
		String matchers[] = patterns.split("/");
		for (int i = 0; i < matchers.length; i++) {

			// String.matches requires the whole name to match, so ".*\\.xml" accepts "a.xml" but
			// not "a.xml.bak".
			if (name.matches(matchers[i]))
				return true;
		}
		return false;
	}

	private static void printHelp(Options opts) {

		// automatically generate the help statement
		HelpFormatter formatter = new HelpFormatter();

		formatter
				.printHelp(
						"java -classpath ${tlt-gtlfutils.dir}/lib/gtlfutils-core.jar org.cybetro.toolkit.gtlf.converters.junit.Java",
						opts);

	}

	private static Options createOpts() {
		Options options = new Options();

		OptionBuilder
				.withArgName("destdir");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("The destination directory where GTLF xml is created.");
		Option destdir = OptionBuilder.create("destdir");
		// Making destdir required causes parse to throw ParseException when it is missing.
		destdir.setRequired(true);
		OptionBuilder.withArgName("srcdir");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("The directory where testcase files are locating, default is current directory.");
		Option srcdir = OptionBuilder.create("srcdir");

		OptionBuilder.withArgName("filename");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("The file name for GTLF xml, default is testlogic.gtlf.xml.");
		Option filename = OptionBuilder.create("filename");

		OptionBuilder.withArgName("includes");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("The regx Pattern for matching incoming files, each pattern is separated by \'/\', default is .*\\.xml");
		Option includes = OptionBuilder.create("includes");

		OptionBuilder.withArgName("propertyfile");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("The optional property file which contains GTLF headers.");
		Option propertyfile = OptionBuilder.create("propertyfile");

		OptionBuilder.withArgName("param");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("The optional parameters for GTLF transformer");
		Option param = OptionBuilder.create("param");

		// Raises the limit so a single -param option can take up to 100 values.
		param.setArgs(100);

		OptionBuilder.withArgName("property=value");
		OptionBuilder.hasArgs();
		// The value separator, '=' by default, splits each -Dkey=value into a key and a value for
		// getOptionProperties.
		OptionBuilder.withValueSeparator();
		OptionBuilder.withDescription("use value for a given GTLF header");
		Option property = OptionBuilder.create("D");

		Option verbose = new Option("verbose", "be extra verbose");

		options.addOption(destdir);
		options.addOption(srcdir);
		options.addOption(filename);
		options.addOption(includes);
		options.addOption(verbose);
		options.addOption(propertyfile);
		options.addOption(property);
		options.addOption(param);
		return options;
	}
}
