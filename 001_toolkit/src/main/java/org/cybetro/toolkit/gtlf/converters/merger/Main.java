/*
 * Command-line entry point for merging GTLF files. It collects files under the source directory
 * whose names match a regular expression, and gathers header overrides from an optional property
 * file and from -D options. It also builds Parameter objects from -param strings, then passes
 * everything to GtlfMerger and runs transform. Before that it settles on an output name that will
 * not clobber an existing file when overwrite is false or when the target is a directory. Parse
 * errors, an empty file set and any exception from transform all end the process with exit code
 * -1.
 */
package org.cybetro.toolkit.gtlf.converters.merger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.cybetro.toolkit.gtlf.converters.Parameter;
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
        List parameters = new ArrayList();
        
        try {
            // On a parse failure System.exit does not return, so line is non-null for the rest of
            // main.
            line = parser.parse(opts, args);
        }
        catch( ParseException exp ) {
            // oops, something went wrong
            System.err.println( "Parsing failed.  Reason: " + exp.getMessage() );
            printHelp(opts);//print help info
            System.exit(-1);
        }
        
        // destdir is marked required in createOpts, so parsing already fails when it is absent.
        String destDir = line.getOptionValue("destdir");
        String filename = line.getOptionValue("filename", "testlogic.gtlf.xml");
        String srcDir = line.getOptionValue("srcdir", ".");
        // The pattern must match the whole file name, because isMatch uses String.matches; with
        // the default, "a.gtlf.xml" is picked up but "a.gtlf.xml.bak" is not.
        String includes = line.getOptionValue("includes", ".*\\.gtlf\\.xml");
        String propertyfile = null;
        Properties headers = new Properties();
        String basefileValue = null;
        boolean verbose = false;
        if(line.hasOption("verbose")) {
            verbose = true;
        }
        
        File srcDirFile = new File(srcDir);
        File destDirFile = new File (destDir);
        File baseFile = null;
        boolean overwrite = true;
        
        
        // The search recurses into subdirectories; a srcdir that is not a directory yields an
        // empty list and ends the run below.
        Vector sourceList = getSourceFiles(srcDirFile, includes);
        File[] sourceFiles = (File[])sourceList.toArray(new File[0]);
        if(sourceFiles == null || sourceFiles.length == 0 ) {
            System.err.println("[Warning]No files will be converted, giving up.");
            System.exit(-1);
        }
        printSourceFiles(sourceFiles);

        if(line.hasOption("basefile")) {
            basefileValue = line.getOptionValue("basefile");
            if(basefileValue != null) {
                baseFile = new File(basefileValue);
            }
        }
        
        if(line.hasOption("propertyfile")) {
            propertyfile = line.getOptionValue("propertyfile");
            // loadProperties returns an empty set when the file cannot be read, so a bad path only
            // prints a message and the merge goes on without those headers.
            Properties headerFile = loadProperties(propertyfile);
            headers.putAll(headerFile); //prepare for the final gtlf.
        }
        
        //check if there's "D" defines for header
        Properties properties = line.getOptionProperties("D");
        if (!properties.isEmpty()) {
            //get properties
            for (String name : properties.stringPropertyNames()) {
                if(verbose) {
                    System.out.println("gtlf header: " + name + "=" + properties.getProperty(name));
                }
                // Only names starting with "gtlf." become headers; other -D entries are echoed
                // when verbose and then dropped.
                if(name.startsWith("gtlf.")) {
                    headers.put(name, properties.getProperty(name));
                }
            }
        }

        // param accepts up to 100 values per occurrence, and each value becomes its own Parameter.
        String[] params = line.getOptionValues("param");
        if(params != null && params.length > 0) {
            //get parameters
            //each parameter is a comma separated list of property=value pairs
            for (int i=0; i<params.length; i++) {
                if(verbose) {
                    System.out.println("parameter: " + params[i]);
                }
                // A null result means some property could not be set, and that whole parameter is
                // skipped.
                Parameter p = configureParameter(params[i], verbose);
                if(p != null) {
                    parameters.add(p);
                }
            }
        }

        //now transform
        GtlfMerger merger = new GtlfMerger();
        merger.setSourceFiles(sourceFiles);
        
        // headers is never null here; it is handed over only when non-empty, so the merger skips
        // its header update otherwise.
        if(headers != null && !headers.isEmpty()) {
        	merger.setGTLFHeaders(headers);
        }
        
        merger.addParams(parameters);
        
        //we do that before file saved.
        Parameter overwriteParam = merger.getParam("overwrite");
        if(overwriteParam != null ) {
            if(overwriteParam.getValue().equalsIgnoreCase("false")) {
                overwrite = false;
            }
        }
        
        // setBaseFile drops a path that is not an existing regular file, and the merger then falls
        // back to the most recently modified source.
        if(baseFile != null) {
            merger.setBaseFile(baseFile);
        }
        
        //some file exists name checks, on the name that setDest will write.
        if(!filename.endsWith(".gtlf.xml")) {
            filename = filename + ".gtlf.xml";
        }
        filename = checkDestFileName(destDirFile, filename, overwrite);
        merger.setDest(destDirFile, filename);
            
        try{
            merger.transform();
        } catch (Exception e) {
        	e.printStackTrace();
        	System.exit(-1);
        }
        // filename is the possibly renamed output from checkDestFileName, so this reports the file
        // actually written.
        System.out.println("\r\nThe result GTLF is " + destDirFile.getAbsolutePath() + File.separatorChar +filename);
    }

    /**
     * Returns the name unchanged unless the target exists and either overwrite is false or the
     * target is a directory; in those two cases a ".dup" variant is chosen instead.
     */
    private static String checkDestFileName(File destDir, String outFileName, boolean overwrite) {
        File outputFile = new File(destDir, outFileName);
        if(outputFile.exists()) {
            if(!overwrite) {
                System.err.println("[Warning]  Target file "+ outputFile.toString() +" already exists, ");
                outFileName = getUniqueName(destDir, outFileName);
                outputFile = new File(destDir, outFileName);
                System.err.println("[Warning]  will output to file " + outputFile.toString());
            } else { //check if it is folder
                if(outputFile.isDirectory()) {
                    System.err.println("[Warning]  Target file "+ outputFile.toString() +" cannot be overwritten, ");
                    outFileName = getUniqueName(destDir, outFileName);
                    outputFile = new File(destDir, outFileName);
                    System.err.println("[Warning]  will output to file " + outputFile.toString());
                }
            }
        } 
        return outFileName;
    }

    /**
     * Precondition: fileName ends with ".gtlf.xml", otherwise lastIndexOf gives -1 and substring
     * throws. Digits accumulate rather than replace. If "out.gtlf.xml" and "out.dup.gtlf.xml" both
     * exist, it tries "out.dup1.gtlf.xml", then "out.dup12.gtlf.xml", then "out.dup123.gtlf.xml",
     * and so on.
     */
    private static String getUniqueName(File destDir, String fileName) {
        File f = new File(destDir, fileName);
        if(!f.exists()) {
            return fileName;
        }
        String prefix = fileName.substring (0, fileName.lastIndexOf(".gtlf.xml"));
        prefix = prefix + ".dup";
        int i = 1;
        while(new File(destDir, prefix+".gtlf.xml").exists()) {
            prefix = prefix + (i++);
        }
        return prefix + ".gtlf.xml";
    }

    private static void printSourceFiles(File[] files) {
        System.out.println("The following files will be merged.");
        System.out.println("-------------");
        for (int i=0; i<files.length; i++) {
            System.out.println("[" + (i+1) + "]" + files[i].getAbsolutePath());
        }
        System.out.println("-------------");
    }

    private static Properties loadProperties(String propertyfile) {

        Properties p = new Properties();
        try (FileInputStream fin = new FileInputStream(propertyfile)) {
            p.load(fin);
        } catch (Exception e) {
            System.err.println("cannot load proprty file: " + propertyfile + ", due to " + e.getClass().getName() + ": " + e.getMessage());
        }
        return p;        
    }

    /**
     * Files are listed depth first in whatever order listFiles returns; GtlfMerger re-sorts them
     * by last-modified time, so this order does not decide the merge.
     */
    private static Vector getSourceFiles(File dir, String patterns) {
        Vector result = new Vector ();
        if(dir.isDirectory()) {
            File[] files = dir.listFiles();
            if(files != null) {
                for (int i=0; i<files.length; i++) {
                    if(files[i].isFile()) {
                        if(isMatch(files[i].getName(), patterns)) {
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
        if(name.matches(patterns)) {
            return true;
        }
        return false;
    }
    
    
    private static void printHelp(Options opts) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("java -classpath ${tlt-gtlfutils.dir}/lib/gtlfutils-core.jar org.cybetro.toolkit.gtlf.converters.merger.Main", opts);
        
    }
    
    /**
     * OptionBuilder keeps static state that each create call consumes and resets, so every
     * withArgName, hasArg and withDescription group must come directly before its own create.
     */
    private static Options createOpts() {
        Options options = new Options();
        OptionBuilder.withArgName( "destdir" );
        OptionBuilder.hasArg();
        OptionBuilder.withDescription( "The destination directory where merged GTLF xml is created." );
        Option destdir = OptionBuilder.create( "destdir" );
        destdir.setRequired(true);
        
        OptionBuilder.withArgName( "srcdir" );
        OptionBuilder.hasArg();
        OptionBuilder.withDescription( "The directory where GTLF xml files will be merged are locating, default is current directory.");
        Option srcdir = OptionBuilder.create( "srcdir" );

        OptionBuilder.withArgName("filename");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The file name for merged GTLF xml, default is testlogic.gtlf.xml." );
        Option filename = OptionBuilder.create("filename" );

        
        OptionBuilder.withArgName("includes");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The regx Pattern for matching incoming files, default is .*\\.gtlf\\.xml" );
        Option includes = OptionBuilder.create("includes" );

        OptionBuilder.withArgName("propertyfile");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The optional property file which contains GTLF headers." );
        Option propertyfile = OptionBuilder.create("propertyfile" );

        OptionBuilder.withArgName("basefile");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The optional base GTLF file that other GTLF files merge into." );
        Option basefile = OptionBuilder.create("basefile" );
        
        
        OptionBuilder.withArgName("param");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The optional parameters for GTLF transformer" );
        Option param = OptionBuilder.create("param" );
        param.setArgs(100);
        
        OptionBuilder.withArgName( "property=value" );
        // hasArgs with a value separator lets a single -D carry a name=value pair that
        // getOptionProperties later splits.
        OptionBuilder.hasArgs();
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("use value for a given GTLF header");

        Option property = OptionBuilder.create("D");

        
        // verbose takes no argument; its presence alone turns on extra output in main and
        // configureParameter.
        Option verbose = new Option("verbose", "be extra verbose" );
        options.addOption(destdir);
        options.addOption(srcdir);
        options.addOption(filename);
        options.addOption(includes);
        options.addOption(verbose);
        options.addOption(propertyfile);
        options.addOption(property);
        options.addOption(param);
        options.addOption(basefile);
        return options;
    }
    
    /**
     * This method is to configure one parameter obj based on the passed string profile. 
     * <p>
     * The format is like the following:
     * <p>
     * -param param1=value1,param2=value2,.., 
     * 
     * @param paramString the parameter expression
     * @param verbose whether to print extra output
     * @return the configured parameter, or null if a property could not be set
     */
    private static Parameter configureParameter(String paramString, boolean verbose) {
        // Commas split the pairs, so a value cannot contain a comma. The value is everything after
        // the first "=", so it may contain further "=" signs. For example
        // "name=overwrite,value=false" gives two pairs, each passed to setParameter.
        String [] tokens = paramString.split(",");
        Parameter p = new Parameter();
        for (int i = 0; i < tokens.length; i++) {
            //prepare for the parameter.
            int index = tokens[i].indexOf("=");
            // A token with no "=", or one starting with "=", is skipped instead of failing the
            // parameter, and is only reported when verbose.
            if(index <= 0) {
                if(verbose) {
                    System.err.println("invalid parameter expression: " + tokens[i]);
                }
            } else {
                String left = tokens[i].substring(0, index);
                String right = tokens[i].substring(index+1, tokens[i].length());
                try {
                    setParameter(p, left, right);
                } catch (Exception e) {
                    e.printStackTrace();
                    // One failed property discards the whole parameter, even if earlier pairs were
                    // already set on p.
                    return null;
                }
            }
        }
        if(verbose) {
            System.out.println("Got parameter: " + p.toString() + " from String: " + paramString);
        }
        return p;
    }

    /**
     * ConvertingWrapDynaBean sets the JavaBean property named by left, converting the string to
     * the property's type; an unknown name or a failed conversion throws, which configureParameter
     * turns into null.
     */
    private static void setParameter(Parameter p, String left, String right) throws Exception {
        ConvertingWrapDynaBean bean = new ConvertingWrapDynaBean(p);
        bean.set(left, right);
    }

}
