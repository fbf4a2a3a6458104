/*
 * Converts TestNG result files into one GTLF XML file from the command line. main parses the
 * options with Commons CLI and recursively collects files under the source directory whose names
 * match the include patterns. It then builds the headers in layers: detected environment values
 * first, then an optional property file, then -D entries starting with "gtlf.", with each later
 * layer overwriting keys of the same name. Each -param value becomes a Parameter bean, and
 * everything is handed to a TestNGTransformer that writes destdir/filename. A parse failure, an
 * empty file set or a transform exception ends the process with exit code -1.
 */
package org.cybetro.toolkit.gtlf.converters.testng;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.cybetro.toolkit.gtlf.converters.Parameter;
import org.cybetro.toolkit.gtlf.env.EnvDetector;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Main {
    public static void main(String[] args) {
        
        Options opts = createOpts();
        CommandLineParser parser = new GnuParser();
        CommandLine line = null; 
        List parameters = new ArrayList();
        
        try {
            // When parsing fails, System.exit runs before line is read, so line is non-null from
            // here on.
            line = parser.parse( opts, args );
        }
        catch( ParseException exp ) {
            // oops, something went wrong
            System.err.println( "Parsing failed.  Reason: " + exp.getMessage() );
            printHelp(opts);
            System.exit(-1);
        }

        // start arguments process
        String destDir = line.getOptionValue("destdir");
        String filename = line.getOptionValue("filename", "testlogic.gtlf.xml");
        String srcDir = line.getOptionValue("srcdir", ".");
        // The default is a regex: the escaped dot makes it match only the literal name
        // testng-results.xml.
        String includes = line.getOptionValue("includes", "testng-results\\.xml");
        String propertyfile = null;
        Properties headers = new Properties();
        boolean verbose = false;
        if(line.hasOption("verbose")) {
            verbose = true;
        }
        
        File srcDirFile = new File(srcDir);
        File destDirFile = new File(destDir);

        if(verbose) {
            System.out.println("srcDir= " + srcDirFile.getAbsolutePath());
            System.out.println("destDir= " + destDir);
            System.out.println("filename= " + filename);
            System.out.println("includes= " + includes);
        }
        
        Vector cl = getSourceFiles(srcDirFile, includes);
        
        File sourceFiles[] = (File[]) cl.toArray(new File[0]);
        // toArray never returns null here, so the length check is what stops the run. It stops
        // before environment detection or transformation when nothing matched.
        if(sourceFiles == null || sourceFiles.length == 0) {
            System.err.println("[Warning]No files will be converted, giving up.");
            System.exit(-1);
        }
        
        // Environment values are added first so that the property file and the -D entries below
        // can override them.
        Properties props = EnvDetector.getGTLFEnvs(true, new Properties());
        headers.putAll(props);
        
        if(line.hasOption("propertyfile")) {
            propertyfile = line.getOptionValue("propertyfile");
            Properties headerFile = loadProperties(propertyfile);
            headers.putAll(headerFile);
        }
        
        // With a value separator, -Dgtlf.a=b arrives as the entry gtlf.a=b, and a bare -Dgtlf.a as
        // gtlf.a=true.
        Properties properties = line.getOptionProperties("D");
        if (!properties.isEmpty()) {
            for (String name : properties.stringPropertyNames()) {
                if(verbose) {
                    System.out.println("gtlf header: " + name + "=" + properties.getProperty(name));
                }
                // Only names with the gtlf. prefix become headers. Other -D names are echoed in
                // verbose mode but then dropped.
                if(name.startsWith("gtlf.")) {
                    headers.put(name, properties.getProperty(name));
                }
            }
        }
        
        String params[] = line.getOptionValues("param");
        if(params != null && params.length > 0) {
            for(int i=0;i<params.length;i++) {
                if(verbose) {
                    System.out.println("parameter: " + params[i]);
                }
                // A null result means setting a property failed. That parameter is skipped after
                // its stack trace, and the rest are kept.
                Parameter p = configureParameter(params[i], verbose);
                if(p != null) {
                    parameters.add(p);
                }
            }
        }
        
        TestNGTransformer transformer = new TestNGTransformer();
        transformer.setDest(destDirFile, filename);
        transformer.setSourceFiles(sourceFiles);
        transformer.setGTLFHeaders(headers);
        transformer.addParams(parameters);
        transformer.setSourceDirs(new File[]{srcDirFile});
        try {
            transformer.transform();
        } catch(Exception e) {
           e.printStackTrace();
           System.exit(-1);
        }
        // The printed path is built the same way the destination was configured: the absolute
        // destdir, a separator, then filename.
        System.out.println("\r\nThe result GTLF is " + destDirFile.getAbsolutePath() + File.separatorChar + filename);
    }
    
    /**
     * Splits the text on commas and treats each token as property=value, splitting only at the
     * first '='. For example, "a=1,b=x=y" sets a to "1" and b to "x=y". A token with no '=' or a
     * leading '=' (index <= 0) is skipped and reported only when verbose. An empty string yields
     * one such token and an unchanged Parameter. Any failure while setting a property discards the
     * whole Parameter by returning null.
     */
    private static Parameter configureParameter(String string, boolean verbose) {
        String tokens[]= string.split(",");
        Parameter p = new Parameter();
        for(int i=0;i < tokens.length; i++) {
            int index = tokens[i].indexOf("=");
            if(index <= 0) {
               if(verbose) {
                   System.err.println("invalid parameter expression: " + tokens[i]);
               }
            } else {
                String left = tokens[i].substring(0,index);
                String right = tokens[i].substring(index+1,tokens[i].length());
                try {
                    setParameter(p,left, right);
                } catch(Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        if(verbose) {
            System.out.println("Got parameter: " + p.toString() + " from String: " + string);
        }
        return p;
    }

    private static void setParameter(Parameter p, String left, String right) throws Exception{
        // The wrapper sets the property named left on p, converting the string right to that
        // property's type. An unknown name or a failed conversion throws to the caller.
        org.apache.commons.beanutils.ConvertingWrapDynaBean bean = new org.apache.commons.beanutils.ConvertingWrapDynaBean(p);
        bean.set(left, right);        
    }

    private static Properties loadProperties(String propertyfile) {
        Properties p = new Properties();
        // Any failure, including a missing file, only prints a message. Whatever was loaded is
        // returned, so the run continues with fewer headers instead of stopping.
        try (FileInputStream fin = new FileInputStream(propertyfile)) {
            p.load(fin);
        } catch (Exception e) {
            System.err.println("cannot load proprty file: " + propertyfile + ", due to " + e.getClass().getName() + ": " + e.getMessage());
        }
        return p;
    }

    /**
     * Walks the tree depth-first, recursing into each subdirectory and adding matching files. Only
     * the bare file name is tested, not its path. A dir that is not a directory yields an empty
     * result, and a null listing from listFiles is treated as empty.
     */
    private static Vector getSourceFiles(File dir, String patterns) {
         Vector result = new Vector();
         if(dir.isDirectory()) {
             File files[] = dir.listFiles();
             if(files != null) {
                 for(int i=0; i < files.length; i++) {
                     if(files[i].isFile()) {
                         if(isMatch(files[i].getName(), patterns)) {
                           result.add(files[i]);
                         }
                     } else if(files[i].isDirectory()) {
                         Vector sub = getSourceFiles(files[i], patterns);
                         result.addAll(sub);
                     }
                 }
             }
         }
         return result;
    }

    /**
     * The '/' characters divide the text into separate regexes, and a name is accepted if any one
     * of them matches. String.matches needs the whole name to match. For example,
     * "testng-results\\.xml/.*-suite\\.xml" accepts "a-suite.xml" through the second pattern but
     * rejects "x-testng-results.xml". Because '/' is the divider, no pattern can contain '/'.
     */
    private static boolean isMatch(String str, String patterns) {
        String matchers[] = patterns.split("/");
        for(int i=0;i<matchers.length;i++) {
            if(str.matches(matchers[i])) {
                return true;
            }
        }
        return false;
    }

    private static void printHelp(Options opts) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("java -classpath ${tlt-gtlfutils.dir}/lib/gtlfutils-core.jar org.cybetro.toolkit.gtlf.converters.testng.Main", opts);
        
    }

    /**
     * OptionBuilder keeps its settings in static state until create is called. Each
     * withArgName/hasArg/withDescription group must therefore be followed directly by its own
     * create, or its settings would leak into the next option.
     */
    private static Options createOpts() {
        Options options = new Options();
        
        // create the Options
        org.apache.commons.cli.OptionBuilder.withArgName( "destdir" );
        org.apache.commons.cli.OptionBuilder.hasArg();
        org.apache.commons.cli.OptionBuilder.withDescription( "The destination directory where GTLF xml is created." );
        Option destdir = org.apache.commons.cli.OptionBuilder.create( "destdir" );
        // Leaving out -destdir makes parse throw, which leads to the help text and exit -1.
        destdir.setRequired(true);
        
        org.apache.commons.cli.OptionBuilder.withArgName( "srcdir" );
        org.apache.commons.cli.OptionBuilder.hasArg();
        org.apache.commons.cli.OptionBuilder.withDescription( "The directory where testcase files are locating, default is current directory." );
        Option srcdir = org.apache.commons.cli.OptionBuilder.create( "srcdir" );
        
        org.apache.commons.cli.OptionBuilder.withArgName( "filename" );
        org.apache.commons.cli.OptionBuilder.hasArg();
        org.apache.commons.cli.OptionBuilder.withDescription( "The file name for GTLF xml, default is testlogic.gtlf.xml." );
        Option filename =  org.apache.commons.cli.OptionBuilder.create( "filename" );

        org.apache.commons.cli.OptionBuilder.withArgName( "includes" );
        org.apache.commons.cli.OptionBuilder.hasArg();
        org.apache.commons.cli.OptionBuilder.withDescription( "The regx Pattern for matching incoming files, each pattern is separated by '/', default is 'testng-results\\.xml'" );
        Option includes =  org.apache.commons.cli.OptionBuilder.create( "includes");

        org.apache.commons.cli.OptionBuilder.withArgName( "propertyfile" );
        org.apache.commons.cli.OptionBuilder.hasArg();
        org.apache.commons.cli.OptionBuilder.withDescription( "The optional property file which contains GTLF headers." );
        Option propertyfile =  org.apache.commons.cli.OptionBuilder.create( "propertyfile");

        org.apache.commons.cli.OptionBuilder.withArgName( "param" );
        org.apache.commons.cli.OptionBuilder.hasArg();
        org.apache.commons.cli.OptionBuilder.withDescription( "The optional parameters for GTLF transformer" );
        Option param =  org.apache.commons.cli.OptionBuilder.create( "param");
        // Allows a single -param to carry up to 100 values. Each value becomes its own Parameter.
        param.setArgs(100);
        
        org.apache.commons.cli.OptionBuilder.withArgName( "property=value" );      
        org.apache.commons.cli.OptionBuilder.hasArgs();                               
        // The default separator '=' splits each -D value into a name and a value.
        org.apache.commons.cli.OptionBuilder.withValueSeparator();                    
        org.apache.commons.cli.OptionBuilder.withDescription( "use value for a given GTLF header" );
        // hasArgs with the value separator lets getOptionProperties pair each -D name with its
        // value.
        Option property = org.apache.commons.cli.OptionBuilder.create( "D" );       
        
        // A plain flag with no argument: main only checks whether it is present.
        Option verbose = new Option( "verbose","be extra verbose" );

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
