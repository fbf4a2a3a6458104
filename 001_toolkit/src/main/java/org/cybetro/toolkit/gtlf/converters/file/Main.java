/*
 * Command-line entry point that finds source files under a directory by name pattern and gathers
 * GTLF headers and parameters. It hands them to a TestcaseFileTransformer, which writes one result
 * file. Headers come from detected environment values, then an optional property file, then -D
 * gtlf.* options, and each later source overwrites earlier keys. Parameters start with three
 * built-in regex extractions, then an optional testunit value, then each -param expression. A
 * parse error, an empty file search or a failed transformation ends the process with exit status
 * -1.
 */
package org.cybetro.toolkit.gtlf.converters.file;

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

public class Main {

    public static void main(String[] args) {

        Options opts = createOpts();
        CommandLineParser parser = new GnuParser();
        CommandLine line = null;
        Parameter testUnitParam = null;
        
        List parameters = initBuiltInParams();
        
        try {
            // On a parse error, including a missing required -destdir, help is printed and the
            // process exits, so line is non-null after this block.
            line = parser.parse(opts, args);
        } catch (ParseException exp) {
            // oops, something went wrong
            System.err.println("Parsing failed.  Reason: " + exp.getMessage());
            printHelp(opts);
            System.exit(-1);
        }

        // destdir is a required option, so this is non-null once parsing has succeeded.
        String destDir = line.getOptionValue("destdir");
        String filename = line.getOptionValue("filename", "testlogic.gtlf.xml");
        String srcDir = line.getOptionValue("srcdir", ".");
        String testunit = null;
        // The testunit value becomes a fixed-value parameter, added after the built-in ones and
        // before any -param expressions.
        if (line.hasOption("testunit")) {
        	testunit = line.getOptionValue("testunit");
        	testUnitParam = new Parameter();
        	testUnitParam.setName("testunit");
        	testUnitParam.setValue(testunit);
        	parameters.add(testUnitParam);
        }
        // The default holds two regexes separated by '/', matching names that end in .suc or .dif;
        // see isMatch.
        String includes = line.getOptionValue("includes", ".*\\.suc/.*\\.dif");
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
            System.out.println("testunit= " + testunit);
            System.out.println("includes= " + includes);
        }
        // The search is recursive; an empty result, for example when srcdir is not a directory,
        // stops the run below.
        Vector sourceList = getSourceFiles(srcDirFile, includes);
        File[] sourceFiles = (File[]) sourceList.toArray(new File[0]);

        if(sourceFiles==null || sourceFiles.length==0){
            System.err.println("[Warning]No files will be converted, giving up.");
            System.exit(-1);
        }
        
        //init gtlf headers
        Properties props = EnvDetector.getGTLFEnvs(true,new Properties());
        // Environment-derived headers go in first so the property file and the -D options can
        // overwrite them.
        headers.putAll(props);
        
        if (line.hasOption("propertyfile")) {
            propertyfile = line.getOptionValue("propertyfile");
            // A file that cannot be read yields an empty Properties, so the run continues with the
            // headers it already has.
            Properties headerFile = loadProperties(propertyfile);
            headers.putAll(headerFile);
        }

        // The value separator splits each -Dkey=value into a name and a value. For example,
        // -Dgtlf.os=linux gives gtlf.os=linux, and a bare -Dgtlf.os gives gtlf.os=true. Keys not
        // starting with "gtlf." are dropped.
        Properties properties = line.getOptionProperties("D");
        if (!properties.isEmpty()) {
            for (String name : properties.stringPropertyNames()) {
                if (verbose) {
                    System.out.println("gtlf header: " + name + "=" + properties.getProperty(name));
                }
                if(name.startsWith("gtlf.")){
                    // put replaces any value for the same key from the environment or the property
                    // file; for example, -Dgtlf.os=linux wins over gtlf.os from the property file.
                    headers.put(name, properties.getProperty(name));                    
                }
            }
        }
        // Each -param value is one comma-separated expression; a malformed one yields null and is
        // skipped.
        String[] params = line.getOptionValues("param");
        if (params != null && params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                if (verbose) {
                    System.out.println("parameter: " + params[i]);
                }
                Parameter p = configureParameter(params[i], verbose);
                if (p != null) {
                    parameters.add(p);
                }
            }
        }

        // Every setter runs before transform; the destination, sources, headers and parameters are
        // all fixed by then.
        TestcaseFileTransformer transformer = new TestcaseFileTransformer();
        transformer.setDest(destDirFile, filename);
        transformer.setSourceFiles(sourceFiles);
        transformer.setGTLFHeaders(headers);
        transformer.addParams(parameters);
        transformer.setSourceDirs(new File[] { srcDirFile });
        try {
            // Any exception prints its stack trace and exits with -1, so the result message below
            // appears only on success.
            transformer.transform();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
        System.out.println("\r\nThe result GTLF is " + destDirFile.getAbsolutePath() + File.separatorChar + filename);
    }

    
    /**
     * Builds three parameters that read timing values from file content; in each, the chosen regex
     * group is the text after '='.
     */
    private static List initBuiltInParams(){
    	
    	List params = new ArrayList();
  	
    	//init build-in associated GTLF fields
    	Parameter exectime = new Parameter();    	
    	exectime.setName("exectime");
    	// Matches 'endtime=...' or 'end.time=...'. Group 1 is the optional dot, so the value is
    	// group 2; for example, 'end.time=10:05' gives '10:05'.
    	exectime.setRegx("end(\\.)?time=(.*)");
    	exectime.setToken("content");
    	exectime.setGroup(2);    	
    	// Passes because a name and a known token are set; a bad token here would throw at
    	// startup.
    	exectime.validate();
    	params.add(exectime);
    	
    	Parameter starttime = new Parameter();    	
    	starttime.setName("starttime");
    	starttime.setRegx("start(\\.)?time=(.*)");
    	starttime.setToken("content");
    	starttime.setGroup(2);    	
    	starttime.validate();
    	params.add(starttime);    	

    	Parameter duration = new Parameter();    	
    	duration.setName("duration");
    	// This regex has no optional part, so the value is group 1.
    	duration.setRegx("duration=(.*)");
    	duration.setToken("content");
    	duration.setGroup(1); 
    	duration.validate();
    	params.add(duration); 
    	
    	return params;
    	
    }
    
    
    /**
     * Parses comma-separated 'property=value' pairs into bean properties of a new Parameter. For
     * example, 'name=build,token=filename,group=1' sets three fields, and group is converted to an
     * int. Values therefore cannot contain commas.
     */
    private static Parameter configureParameter(String expression, boolean verbose) {

        String[] tokens = expression.split(",");
        Parameter p = new Parameter();
        for (int i = 0; i < tokens.length; i++) {
            int index = tokens[i].indexOf("=");

            // index 0 means an empty key and -1 means there is no '='; such pieces are skipped and
            // are reported only when verbose.
            if (index <= 0) {
                if (verbose) {
                    System.err.println("invalid parameter expression: " + tokens[i]);
                }
            } else {
                String left = tokens[i].substring(0, index);
                // Splits at the first '=', so 'regx=a=b' gives the key regx and the value 'a=b'.
                String right = tokens[i].substring(index + 1, tokens[i].length());                
                try{
                    setParameter(p,left,right);
                }catch(Exception e){
                    e.printStackTrace();
                    // One failing pair, such as an unknown property name, discards the whole
                    // parameter; the caller then skips the null.
                    return null;
                }
            }
        }
        if (verbose) {
            System.out.println("Got parameter: "+p.toString() +" from String: " + expression);
        }
        return p;
    }
    
    private static void setParameter(Parameter p,String left, String right) throws Exception{
        // Sets the Parameter property named by left through its setter, converting the string to
        // the setter's type; for example, 'multiLine=true' becomes a boolean.
        ConvertingWrapDynaBean bean = new ConvertingWrapDynaBean(p);
        bean.set(left, right);
    }

    private static Properties loadProperties(String propertyfile) {
        Properties p = new Properties();
        // try-with-resources closes the stream even when loading fails.
        try (FileInputStream fin = new FileInputStream(propertyfile)) {
            p.load(fin);
        } catch (Exception e) {
            System.err.println("cannot load proprty file: " + propertyfile + ", due to " + e.getClass().getName() + ": "
                    + e.getMessage());
        }
        return p;
    }

    /**
     * Walks dir depth-first, adding matching files and recursing into subdirectories. It returns
     * an empty Vector when dir is not a directory or listFiles returns null.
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
                            continue;
                        }
                    } else if (files[i].isDirectory()) {
                        result.addAll(getSourceFiles(files[i], patterns));
                    }

                }
            }
        }
        return result;
    }

    /**
     * Splits patterns on '/' and returns true on the first regex that matches the whole name,
     * because String.matches is anchored. For example, 'run1.suc' matches '.*\.suc', but
     * 'run1.suc.bak' matches neither default pattern. A single regex therefore cannot contain '/'.
     */
    private static boolean isMatch(String fileName, String patterns) {
        String[] matchers = patterns.split("/");
        for (int i = 0; i < matchers.length; i++) {
            if (fileName.matches(matchers[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prints the usage line and each registered option with its description.
     */
    private static void printHelp(Options opts) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("java -classpath ${tlt-gtlfutils.dir}/lib/gtlfutils-core.jar org" +
        		".testlogic.toolkit.gtlf.converters.file.Main", opts);
    }

    /**
     * Builds the option set; only destdir is required, and every option except verbose takes an
     * argument.
     */
    private static Options createOpts() {
        org.apache.commons.cli.Options options = new Options();

        OptionBuilder.withArgName("destdir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The destination directory where GTLF xml is created.");
        Option destdir = OptionBuilder.create("destdir");
        // A missing -destdir makes parsing fail, which leads main to print help and exit.
        destdir.setRequired(true);
        OptionBuilder.withArgName("srcdir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The directory where testcase files are locating, default is current directory.");
        Option srcdir = OptionBuilder.create("srcdir");
        OptionBuilder.withArgName("filename");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The file name for GTLF xml, default is testlogic.gtlf.xml.");
        Option filename = OptionBuilder.create("filename");

        OptionBuilder.withArgName("testunit");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The TestUnit for each Test Result, default is testcase name.");
        Option testunit = OptionBuilder.create("testunit");

         
        OptionBuilder.withArgName("includes");
        OptionBuilder.hasArg();
        OptionBuilder
                .withDescription("The regx Pattern for matching incoming files, each pattern is separated by '/', default is " +
                		".*\\.dif/.*\\.suc");
        Option includes = OptionBuilder.create("includes");

        OptionBuilder.withArgName("propertyfile");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The optional property file which contains GTLF headers.");
        Option propertyfile = OptionBuilder.create("propertyfile");


        OptionBuilder.withArgName("param");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The optional parameters for GTLF transformer");
        Option param = OptionBuilder.create("param");
        // Lets one -param occurrence take up to 100 values, each a separate expression for
        // configureParameter.
        param.setArgs(100);//support up to 100 parameters from the command line.
        
        
        OptionBuilder.withArgName("property=value");
        OptionBuilder.hasArgs();
        // The default separator '=' splits "key=value" into a name and a value.
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("use value for a given GTLF header");
        Option property = OptionBuilder.create("D");

        // A flag with no argument; it only turns on diagnostic output in main and
        // configureParameter.
        Option verbose = new Option("verbose", "be extra verbose");

        options.addOption(destdir);
        options.addOption(srcdir);
        options.addOption(testunit);
        options.addOption(filename);
        options.addOption(includes);
        options.addOption(verbose);
        options.addOption(propertyfile);
        options.addOption(property);
        options.addOption(param);
        return options;
    }
}
