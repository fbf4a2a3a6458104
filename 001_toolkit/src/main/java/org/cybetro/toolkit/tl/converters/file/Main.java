/*
 * Command-line entry point that turns testcase result files into one TL xml file. It parses
 * options with Commons CLI and collects source files under srcdir that match the include patterns.
 * It merges headers in a fixed order: detected environment values first, then the optional
 * property file, then -D entries, so later sources replace earlier keys. It also builds Parameter
 * objects from -testunit and -param. It then configures a TestcaseFileTransformer and runs it. A
 * parse failure, an empty file set or a transform error ends the process with exit code -1.
 */
package org.cybetro.toolkit.tl.converters.file;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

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
import org.cybetro.toolkit.tl.util.TLUtils;

public class Main
{

    public static void main(String[] args)
    {
        // destdir is marked required, so parsing fails without it and never reaches the
        // getOptionValue calls with a missing value.
        Options opts = createOpts();

        CommandLineParser parser = new GnuParser();
        CommandLine line = null;
        Parameter testUnitParam = null;
        // Holds the testunit Parameter first, if given, and then the -param entries in
        // command-line order.
        List parameters = new ArrayList();

        try
        {
            // parse the command line arguments
            line = parser.parse(opts, args);
        }
        catch (ParseException exp)
        {
            // oops, something went wrong
            System.err.println("Parsing failed.  Reason: " + exp.getMessage());
            printHelp(opts);
            // The exit matters: line is still null here, and the code below would fail on it.
            System.exit(-1);
        }

        String destDir = line.getOptionValue("destdir");
        
        String filename = line.getOptionValue("filename", "testlogic.tl.xml");
        // The suffix is added only when it is missing, so "results" becomes "results.tl.xml" and
        // "a.xml" becomes "a.xml.tl.xml".
        if (!filename.endsWith(".tl.xml")){
          filename = filename + ".tl.xml";
        }
        
        String srcDir = line.getOptionValue("srcdir", ".");

        
        String outputgtlfOpt = line.getOptionValue("outputgtlf", "false");
        // Only "true" or "yes" in any case enables GTLF output, so "YES" gives true while "1" or
        // "on" gives false.
        boolean outputgtlf = (outputgtlfOpt.equalsIgnoreCase("true")||
                              outputgtlfOpt.equalsIgnoreCase("yes"));

        String testunit = null;
        // The testunit value is passed on as a Parameter named "testunit", not as a header.
        if (line.hasOption("testunit"))
        {
            testunit = line.getOptionValue("testunit");
            testUnitParam = new Parameter();
            testUnitParam.setName("testunit");
            testUnitParam.setValue(testunit);
            parameters.add(testUnitParam);
        }
        // The default is three regexes joined by '/', following the option's help text, and covers
        // names ending in .suc, .dif and .gtlf.xml.
        String includes = line.getOptionValue("includes", ".*\\.suc/.*\\.dif/.*\\.gtlf\\.xml");

        String propertyfile = null;

        Properties headers = new Properties();

        String basefile = null;
        String baseFilename = null;

        boolean verbose = false;
        if (line.hasOption("verbose"))
        {
            verbose = true;
        }
        
        TimeZone defaultTimezone=null;
        if (line.hasOption("defaulttimezone")){
          // TimeZone.getTimeZone returns GMT for an ID it does not recognize, so a misspelt zone
          // silently becomes GMT rather than an error.
          defaultTimezone = TimeZone.getTimeZone(line.getOptionValue("defaulttimezone"));
        }

        String resultPropertiesRegex = null;
        // multiline is read only when resultPropertiesRegex is present, so -multiline on its own
        // has no effect and the transformer keeps its own default.
        boolean multiline = true;
        if (line.hasOption("resultPropertiesRegex")){
          resultPropertiesRegex = line.getOptionValue("resultPropertiesRegex");
          String multilineOpt = line.getOptionValue("multiline", "true");
          multiline = (multilineOpt.equalsIgnoreCase("true") ||
                       multilineOpt.equalsIgnoreCase("yes"));
        }
        
        File excludesDirFile = null;
        if (line.hasOption("excludesdir")){
          excludesDirFile = new File(line.getOptionValue("excludesdir"));
        }
        
        File srcDirFile = new File(srcDir);
        File destDirFile = new File(destDir);


        if (verbose)
        {
            System.out.println("srcDir= " + srcDirFile.getAbsolutePath());
            System.out.println("destDir= " + destDir);
            System.out.println("filename= " + filename);
            System.out.println("testunit= " + testunit);
            System.out.println("includes= " + includes);
            if (excludesDirFile != null){
              System.out.println("excludes= " + excludesDirFile.getAbsolutePath());
            }
        }

        // Source files are gathered before any headers are loaded, so an empty match exits before
        // the property file is read.
        List cl = TLUtils.getSourceFiles(srcDirFile, includes);

        File[] sourceFiles = (File[]) cl.toArray(new File[0]);

        // An empty match ends the run with -1 and no output file is created.
        if (sourceFiles == null || sourceFiles.length == 0)
        {
            System.err.println("[Warning]No files will be converted, giving up.");
            System.exit( -1);
        }

        // Environment headers go in first so that the property file and -D values can override
        // them.
        Properties props = EnvDetector.getGTLFEnvs(true, new Properties());
        headers.putAll(props);

        if (line.hasOption("propertyfile"))
        {
            propertyfile = line.getOptionValue("propertyfile");
            // loadProperties only prints a message when the file cannot be read, so a bad path
            // adds no headers and the run continues.
            Properties headerFile = loadProperties(propertyfile);
            headers.putAll(headerFile);
        }

        if (line.hasOption("basefile")){
          basefile = line.getOptionValue("basefile");
        }
        
        if (line.hasOption("basefilename")){
          baseFilename = line.getOptionValue("basefilename");
        }
        
        // With the value separator, each value arrives as a name and a value. For example,
        // -Dgtlf.a=b gives gtlf.a=b, and a bare -Dgtlf.a gives gtlf.a=true.
        Properties properties = line.getOptionProperties("D");
        if (!properties.isEmpty())
        {
            for (String name : properties.stringPropertyNames())
            {
                if (verbose)
                {
                    System.out.println("tl header: " + name + "=" + properties.getProperty(name));
                }
                // Only names starting with "gtlf." or "tl." become headers; for example -Dfoo=1 is
                // echoed in verbose mode but otherwise dropped.
                if (name.startsWith("gtlf.") ||
                    name.startsWith("tl.")){
                    headers.put(name, properties.getProperty(name));
                }
            }
        }
        
        String[] params = line.getOptionValues("param");
        // Each -param value is one comma-separated name=value expression; a value that yields null
        // is skipped, and the others are still added.
        if (params != null && params.length > 0){
          for (int i=0; i<params.length; i++){
            if (verbose){
              System.out.println("parameter: " +  params[i]);
            }
            Parameter p = configureParameter(params[i], verbose);
            if (p != null){
              parameters.add(p);
            }
          }
        }


        // The optional setters below run only when a value was given, so an absent option leaves
        // the transformer's own default unchanged.
        TestcaseFileTransformer transformer = new TestcaseFileTransformer();
        transformer.setDest(destDirFile, filename);
        transformer.setSourceFiles(sourceFiles);
        transformer.setGTLFHeaders(headers);
        transformer.addParams(parameters);
        transformer.setSourceDirs(new File[]
                                  {srcDirFile});
        transformer.setOutputGtlf(outputgtlf);
        if (basefile != null){
          transformer.setBaseFile( new File (basefile));
        }
        if (baseFilename != null){
          transformer.setBaseFilename(baseFilename);
        }
        if (defaultTimezone != null){
          transformer.setDefaultTimezone(defaultTimezone);
        }
        
        // multiline is passed only together with the regex it applies to.
        if (resultPropertiesRegex != null){
          transformer.setResultPropertiesRegex(resultPropertiesRegex);
          transformer.setMultiline(multiline);
        }
        
        if (excludesDirFile != null){
          transformer.setExcludesDir(excludesDirFile);
        }
        
        try
        {
            // Any exception from the transform prints its stack trace and exits with -1, so the
            // success message below is printed only after a completed transform.
            transformer.transform();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit( -1);
        }

        System.out.println("\r\nThe result TL is " + destDirFile.getAbsolutePath() + File.separatorChar +
                           filename);
    }
    
    /**
     * Splits the expression on commas and sets each name=value token as a property of a new
     * Parameter. For example "name=foo,value=bar" sets name to "foo" and value to "bar". Only the
     * first '=' splits a token, so "value=a=b" sets value to "a=b". A value cannot hold a comma,
     * because the split happens first. Any exception while setting a property makes the whole
     * Parameter null.
     */
    private static Parameter configureParameter(String string, boolean verbose) {
      String [] tokens = string.split(",");
      Parameter p = new Parameter();
      
      for (int i=0; i<tokens.length; i++){
        int index = tokens[i].indexOf("=");
        // -1 means the token has no '=', and 0 means an empty name such as "=x"; both tokens are
        // skipped and reported only in verbose mode.
        if (index <= 0){
          if (verbose){
            System.err.println("invalid parameter expression: " + tokens[i]);
          }
        }else{
          String left = tokens[i].substring(0, index);
          // Takes everything after the first '=', so "name=" yields an empty string value.
          String right = tokens[i].substring(index+1, tokens[i].length());
          try {
            setParameter(p, left, right);
          }catch (Exception e){
            e.printStackTrace();
            return null;
          }
        }
      }
      if (verbose){
        System.out.println("Got parameter: " + p.toString() + " from String: " + string);
      }
        return p;
    }
    
    private static void setParameter(Parameter p, String left, String right) throws Exception {
      // The wrapper reaches the Parameter's properties by name and converts the string to the
      // property's type; any exception from set propagates to configureParameter.
      ConvertingWrapDynaBean bean = new ConvertingWrapDynaBean(p);
      bean.set(left, right);        
    }
    
    /**
     * Returns whatever was loaded before any failure, possibly nothing; try-with-resources closes
     * the stream on both paths.
     */
    private static Properties loadProperties(String propertyfile)
    {
        Properties p = new Properties();

        try (FileInputStream fin = new FileInputStream(propertyfile))
        {
            p.load(fin);
        }
        catch (Exception e)
        {
            System.err.println("cannot load proprty file: " + propertyfile + ", due to " +
                               e.getClass().getName() + ": " + e.getMessage());
        }
        return p;
    }

    private static void printHelp(Options opts)
    {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(
                            "java -classpath ${tlt-gtlfutils.dir}/lib/gtlfutils-core.jar org.cybetro.toolkit.tl.converters.file.Main",
                            opts);
    }

    /**
     * OptionBuilder keeps its settings in static state until create consumes them, so each
     * withArgName/hasArg/withDescription group must end with its own create call before the next
     * group starts.
     */
    private static Options createOpts()
    {
        // create Options object
        Options options = new Options();

        OptionBuilder.withArgName("destdir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The destination directory where TL xml is created.");
        Option destdir = OptionBuilder.create("destdir");
        // A required option makes parse throw when -destdir is absent, which leads main to print
        // help and exit.
        destdir.setRequired(true);
        
        OptionBuilder.withArgName("srcdir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The directory where testcase files are locating, default is current directory.");
        Option srcdir = OptionBuilder.create("srcdir");
        
        OptionBuilder.withArgName("filename");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The file name for TL xml, default is testlogic.tl.xml.");
        Option filename = OptionBuilder.create("filename");

        OptionBuilder.withArgName("testunit");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The TestUnit for each Test Result, default is relative path from srcdir root.");
        Option testunit = OptionBuilder.create("testunit");

        OptionBuilder.withArgName("includes");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The regx Pattern for matching incoming files, each pattern is separated by '/', default is .*\\.dif/.*\\.suc/.*\\.gtlf\\.xml");
        Option includes = OptionBuilder.create("includes");

        OptionBuilder.withArgName("propertyfile");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The optional property file which contains TL headers.");
        Option propertyfile = OptionBuilder.create("propertyfile");

        OptionBuilder.withArgName("param");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The optional parameters for TL transformer");
        Option param = OptionBuilder.create("param");
        // Allows up to 100 values for one -param occurrence.
        param.setArgs(100);
      
        // -Dproperty=value pairs, split on the value separator, become TL headers
        OptionBuilder.withArgName("property=value");
        OptionBuilder.hasArgs();
        // The value separator defaults to '=', which is what lets getOptionProperties("D") in main
        // read name and value pairs.
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("use value for a given TL header");
        Option property = OptionBuilder.create("D");

        OptionBuilder.withArgName("outputgtlf");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("whether generate as GTLF at the same time, default to false");
        Option outputgtlf = OptionBuilder.create("outputgtlf");

        OptionBuilder.withArgName("basefile");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The optional base GTLF file that other GTLF or TL files merge into.");
        Option basefile = OptionBuilder.create("basefile");

        OptionBuilder.withArgName("basefilename");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The optional base GTLF file name that other GTLF or TL files search and merge into.");
        Option baseFilename = OptionBuilder.create("basefilename");
        
        OptionBuilder.withArgName("defaulttimezone");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The optional default timezone that converter uses while transforming.");
        Option defaultTimezone = OptionBuilder.create("defaulttimezone");
        
        OptionBuilder.withArgName("resultPropertiesRegex");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The optional regular expression used to extract result properties.");
        Option resultPropertiesRegex = OptionBuilder.create("resultPropertiesRegex");
        
        OptionBuilder.withArgName("multiline");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("whether the regex should match in multiline mode, default is yes");
        Option multiline = OptionBuilder.create("multiline");
        
        OptionBuilder.withArgName("excludesdir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The directory where GTLF/TL file that contains results that should be excluded are locating.");
        Option excludesDir = OptionBuilder.create("excludesdir");
        
        // Takes no argument; main only checks whether it is present.
        Option verbose = new Option("verbose", "be extra verbose");

        // Options not added here are rejected by the parser, so a new option needs both a builder
        // block and an addOption call.
        options.addOption(destdir);
        options.addOption(srcdir);
        options.addOption(filename);
        options.addOption(testunit);
        options.addOption(includes);
        options.addOption(verbose);
        options.addOption(propertyfile);
        options.addOption(property);
        options.addOption(param);
        options.addOption(outputgtlf);
        options.addOption(basefile);
        options.addOption(baseFilename);
        options.addOption(defaultTimezone);
        options.addOption(resultPropertiesRegex);
        options.addOption(multiline);
        options.addOption(excludesDir);

        return options;
    }
}
