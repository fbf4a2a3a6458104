/*
 * Ant task that collects input files from nested filesets and inputfile attributes, builds a set
 * of TL header properties, and passes both to a transformer, loaded by class name, that writes one
 * .tl.xml file into the destination directory. Ant calls the setters and add methods before
 * execute, and those calls fill the fields the run reads. execute then works in a fixed order:
 * checkParameters validates settings, picks the transformer class and may rename the output;
 * configureTLHeaders merges the headers; createClassLoader picks a loader; getSourceFiles gathers
 * files. The loader field is cleared after each run.
 */
package org.cybetro.toolkit.tl.ant;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PropertySet;
import org.cybetro.toolkit.gtlf.ant.TransformerElement;
import org.cybetro.toolkit.gtlf.converters.Parameter;
import org.cybetro.toolkit.gtlf.env.EnvDetector;
import org.cybetro.toolkit.tl.converters.TLTransformer;
import org.cybetro.toolkit.tl.converters.TLTransformerFactory;

public class TLConvertorTask extends Task {
    // CHECKSTYLE:OFF
    private static final String DEFAULT_TRANSFORMER = "org.cybetro.toolkit.tl.converters.file.TestcaseFileTransformer";
    // CHECKSTYLE:ON
    private Properties tlHeaders = new Properties();
    private LinkedList<TLHeader> headerElements = new LinkedList<>();
    private PropertySet headerPropertySet = null;
    private File headerFile = null;

    /**
     * checkParameters appends ".tl.xml" when the name lacks it and may swap in a unique name, so
     * the transformer gets the adjusted name.
     */
    private String outFileName = "testlogic.tl.xml";
    private File destDir = null;
    private File baseFile = null;
    private String baseFilename;
    /**
     * Files from setInputFile calls; getSourceFiles places them after all fileset matches.
     */
    private List inputFiles = new LinkedList();
    private Vector filesets = new Vector();
    private String transformerClass = null;
    private TransformerElement transformer = null;
    private boolean envMapping = true;
    private boolean abortOnError = false;
    private boolean overwrite = true;
    /**
     * Set by createClassLoader on each run and reset to null in execute's finally block.
     */
    ClassLoader transformerClassloader = null;
    private Vector params = new Vector();
    private boolean envGen = true;
    private boolean outputGtlf = false;
    /**
     * Stays null unless a non-blank id is given; TimeZone.getTimeZone falls back to GMT for an id
     * it does not recognise.
     */
    private TimeZone defaultTimezone = null;
    private File excludesDir = null;
    private String resultPropertiesRegex = null;
    private boolean multiline = true;

    public TLConvertorTask() {
    }

    public void setMultiline(boolean in) {
        multiline = in;
    }

    public void setResultPropertiesRegex(String resultPropertiesRegex) {
        this.resultPropertiesRegex = resultPropertiesRegex;
    }

    public void setExcludesDir(File excludesDir) {
        this.excludesDir = excludesDir;
    }

    public void setDefaultTimezone(String id) {
        if (id != null && id.trim().length() > 0) {
            defaultTimezone = TimeZone.getTimeZone(id);
        }
    }

    public void setOutputGtlf(boolean outputGtlf) {
        this.outputGtlf = outputGtlf;
    }

    public void setEnvGen(boolean in) {
        this.envGen = in;
    }

    public void setAbortOnError(boolean in) {
        this.abortOnError = in;
    }

    public void setOverwrite(boolean in) {
        this.overwrite = in;
    }

    public void addConfiguredParam(Parameter property) {
        params.addElement(property);
    }

    /**
     * The transformer is configured only after validation, header merging and file collection
     * succeed, so a failure in any of those stops the run before anything is written.
     */
    public void execute() {
        try {
            checkParameters();
            configureTLHeaders();
            createClassLoader();
            File[] files = getSourceFiles();
            // No files is a warning, not a failure: the task returns before a transformer is
            // created, so no output file appears.
            if (files.length == 0) {
                log("No input files found, so no transform will happen.", Project.MSG_WARN);
                return;
            }
            logFiles(files);
            logParams();

            TLTransformer t = null;
            try {
                // Any creation failure becomes a BuildException that carries only the class name;
                // the cause is printed to standard error.
                t = TLTransformerFactory.getTransformer(this.transformerClass, this.transformerClassloader);
            } catch (Exception e) {
                e.printStackTrace();
                throw new BuildException("Transformer cannot be created for Class: " + this.transformerClass);
            }
            if (t == null) {
                throw new BuildException("Transformer is not found for Class: " + this.transformerClass);
            }
            t.setDest(this.destDir, outFileName);
            t.setTLHeaders(this.tlHeaders);
            t.addParams(params);
            t.setSourceFiles(files);
            t.setSourceDirs(getSourceDirs());
            t.setAbortOnnError(this.abortOnError);
            t.setBaseFile(this.baseFile);
            t.setBaseFilename(this.baseFilename);
            t.setOutputGtlf(this.outputGtlf);
            t.setDefaultTimezone(this.defaultTimezone);
            t.setExcludesDir(this.excludesDir);
            t.setResultPropertiesRegex(this.resultPropertiesRegex);
            t.setMultiline(this.multiline);

            try {
                t.transform();
                log("Successfully created TL file: " + new File(destDir, outFileName).getAbsolutePath());
            } catch (Exception e) {
                throw new BuildException("transforming failed, " + e.getMessage(), e);
            }
        } finally {
            // Runs on success, early return and failure alike, so the loader built for one run
            // does not stay on the task.
            this.transformerClassloader = null;
        }
    }

    private void logParams() {
        log("will use following parameters for transformation,");
        log("======================");
        Iterator it = this.params.iterator();
        while (it.hasNext()) {
            Parameter p = (Parameter) it.next();
            log(p.toString());
        }
        log("======================");
    }

    private void logFiles(File[] files) {
        log("The following files will be transformed.");
        log("-------------");
        for (int i = 0; i < files.length; i++) {
            log("[" + (i + 1) + "] " + files[i].getAbsolutePath());
        }
        log("-------------");
    }

    /**
     * Without a classpath on the transformer element, the task's own loader is used. Otherwise Ant
     * builds a loader from that classpath, with parent-first lookup, so classes the task's loader
     * can already see win over copies on the given classpath.
     */
    private void createClassLoader() {
        if (this.transformer == null || transformer.getClassPath() == null) {
            transformerClassloader = this.getClass().getClassLoader();
        } else {
            transformerClassloader = getProject().createClassLoader(transformer.getClassPath());
            this.log("Using classpath: " + transformer.getClassPath().toString() + " to load transformer.", Project.MSG_VERBOSE);
            ((AntClassLoader) transformerClassloader).setParent(this.getClass().getClassLoader());
            ((AntClassLoader) transformerClassloader).setParentFirst(true);
        }
    }

    /**
     * A second transformer element fails the build. The element is configured against this task as
     * soon as it is added.
     */
    public void addTransformer(TransformerElement te) {
        if (transformer != null) {
            throw new BuildException("Only one <transformer> element is allowed.");
        }
        transformer = te;
        te.configure(this);
    }

    public void addHeader(TLHeader header) {
        headerElements.add(header);
    }

    public void addPropertySet(PropertySet ps) {
        headerPropertySet = ps;
    }

    public void setTLName(String in) {
        outFileName = in;
    }

    public void setDestdir(File in) {
        destDir = in;
    }

    public void setEnvMapping(boolean in) {
        envMapping = in;
    }

    /**
     * A file that does not exist fails the build at once; each call appends another file rather
     * than replacing the last one.
     */
    public void setInputFile(File in) {
        if (in == null || !in.exists()) {
            throw new BuildException("Input file: " + in.getAbsolutePath() + " is not existed.");
        }
        inputFiles.add(in);
    }

    /**
     * The file is read when the attribute is set, not at execute. A missing file only logs a
     * warning and leaves the headers empty.
     */
    public void setHeaderFile(File in) {
        if (in != null && in.exists()) {
            headerFile = in;
            try (FileInputStream fin = new FileInputStream(headerFile)) {
                tlHeaders.load(fin);
            } catch (Exception e) {
                throw new BuildException("Creating TL header failed,", e);
            }
        } else {
            log("[Warning] TL Header file is not existing!!!", Project.MSG_WARN);
        }
    }

    /**
     * A null argument is ignored. A path that is not a regular file logs a warning and keeps any
     * base file set earlier.
     */
    public void setBaseFile(File in) {
        if (in == null) {
            return;
        }
        if (!in.isFile()) {
            log("[Warning] Base TL file is invalid.", Project.MSG_WARN);
            return;
        }
        baseFile = in;
    }

    public void setBaseFilename(String name) {
        baseFilename = name;
    }

    public void addFileSet(FileSet fs) {
        filesets.addElement(fs);
    }

    /**
     * Returns one directory per fileset, in the order the filesets were added; input files add no
     * directories.
     */
    protected File[] getSourceDirs() {
        Vector v = new Vector();
        int size = filesets.size();
        for (int i = 0; i < size; i++) {
            FileSet fs = (FileSet) filesets.elementAt(i);
            File dir = fs.getDir(getProject());
            v.addElement(dir);
        }
        File[] dirs = new File[v.size()];
        v.copyInto(dirs);
        return dirs;
    }

    /**
     * Each fileset is scanned fresh. Relative matches are joined to the scanner's base directory
     * and resolved by the project into absolute paths. Duplicates are kept.
     */
    protected File[] getSourceFiles() {
        Vector v = new Vector();
        int size = filesets.size();
        for (int i = 0; i < size; i++) {
            FileSet fs = (FileSet) filesets.elementAt(i);
            DirectoryScanner ds = fs.getDirectoryScanner(getProject());
            ds.scan();
            String[] f = ds.getIncludedFiles();
            for (int j = 0; j < f.length; j++) {
                String pathname = f[j];
                File file = new File(ds.getBasedir(), pathname);
                file = getProject().resolveFile(file.getPath());
                v.addElement(file);
            }
        }
        Iterator it = inputFiles.iterator();
        while (it.hasNext()) {
            v.add(it.next());
        }
        File[] files = new File[v.size()];
        v.copyInto(files);
        return files;
    }

    /**
     * Besides validating, this fixes transformerClass and the final outFileName, and may clear
     * excludesDir or resultPropertiesRegex, so it must run before the transformer is configured.
     */
    private void checkParameters() throws BuildException {
        // At least one fileset or input file is required, even if the filesets later match
        // nothing.
        if ((filesets.size() + inputFiles.size()) == 0) {
            throw new BuildException("either nested fileset or inputfile attribute " + "need to be set!", getLocation());
        }
        // The destination must already exist as a directory; the task does not create it.
        if (destDir == null || !destDir.isDirectory()) {
            throw new BuildException("destination directory \"" + destDir + "\" does not exist "
                    + "or is not a directory", getLocation());
        }

        if (transformer != null) {
            transformerClass = transformer.getTransformerClass();
            if (transformerClass == null) {
                transformerClass = DEFAULT_TRANSFORMER;
                log("Since class is not set in <transformer>, use default transformer", Project.MSG_WARN);

            }
        }
        else {
            transformerClass = DEFAULT_TRANSFORMER;
            log("Since <transformer> is not present, use default transformer", Project.MSG_VERBOSE);
        }

        // For example, "results" becomes "results.tl.xml" and "a.xml" becomes "a.xml.tl.xml".
        if (!outFileName.endsWith(".tl.xml")) {
            outFileName += ".tl.xml";
        }
        File outputFile = new File(destDir, outFileName);
        // An existing regular file is replaced only when overwrite is true. With overwrite false,
        // or when the target is a directory, abortOnError decides between failing and switching to
        // a unique name.
        if (outputFile.exists()) {
            if (!overwrite) {
                if (abortOnError) {
                    throw new BuildException("target file " + outputFile.toString() + " already exists.  ");
                }
                else {
                    log("Target file " + outputFile.toString() + " already exists, ", Project.MSG_WARN);
                    outFileName = getUniqueName(destDir, outFileName);
                    outputFile = new File(destDir, outFileName);
                    log("will output to file " + outputFile.toString(), Project.MSG_WARN);
                }
            }
            else if (outputFile.isDirectory()) {
                if (abortOnError) {
                    throw new BuildException("cannot overwrite file " + outputFile.toString());
                }
                else {
                    log("Target file " + outputFile.toString() + " cannot be overwritten, ", Project.MSG_WARN);
                    outFileName = getUniqueName(destDir, outFileName);
                    outputFile = new File(destDir, outFileName);
                    log("will output to file " + outputFile.toString(), Project.MSG_WARN);
                }
            }
        }

        // An invalid excludes directory either fails the build or is dropped with a warning, so
        // the transformer gets either a real directory or null.
        if (excludesDir != null && !excludesDir.isDirectory()) {
            String msg = "Excludes dir " + excludesDir.getAbsolutePath() + "does not exist or is not a directory. ";
            if (abortOnError) {
                throw new BuildException(msg);
            }
            else {
                log(msg, Project.MSG_WARN);
                excludesDir = null;
                log("Ignored excludesDir. ", Project.MSG_WARN);
            }
        }

        if (resultPropertiesRegex != null) {
            try {
                // Only the syntax is checked here; the compiled pattern is discarded. A bad
                // pattern fails the build or is set to null, depending on abortOnError.
                Pattern.compile(resultPropertiesRegex); // only validates the syntax
            } catch (PatternSyntaxException ex) {
                if (abortOnError) {
                    throw new BuildException(ex);

                }
                else {
                    log(ex, Project.MSG_WARN);
                    resultPropertiesRegex = null;
                    log("Ignored resultPropertiesRegex. ", Project.MSG_WARN);
                }
            }
        }

    }

    /**
     * Returns the name unchanged if it is free. Otherwise it tries "<stem>.dup" and appends the
     * loop counter each time a candidate exists. From "testlogic.tl.xml" it tries
     * testlogic.dup.tl.xml, then testlogic.dup1.tl.xml, then testlogic.dup12.tl.xml, and so on.
     */
    private String getUniqueName(File destDir, String fileName) {
        if (!new File(destDir, fileName).exists()) {
            return fileName;
        }
        // Relies on the name containing ".tl.xml", which checkParameters ensures before calling
        // this.
        String prefix = fileName.substring(0, fileName.lastIndexOf(".tl.xml")) + ".dup";
        int i = 1;
        while (new File(destDir, prefix + ".tl.xml").exists()) {
            prefix = prefix + i;
            ++i;
        }
        return prefix + ".tl.xml";
    }

    /**
     * Sources are applied from lowest to highest precedence: header-file values, then property-set
     * entries, then nested header elements, then detected environment values.
     */
    private void configureTLHeaders() {
        // add all properties in propertyset as TL headers
        if (headerPropertySet != null) {
            Map properties = headerPropertySet.getProperties();
            Iterator keyIt = properties.keySet().iterator();
            while (keyIt.hasNext()) {
                Object key = keyIt.next();
                tlHeaders.put(key, properties.get(key));
            }
        }

        // user specified headers override headers of the same name
        Iterator headerIt = headerElements.iterator();
        while (headerIt.hasNext()) {
            TLHeader h = (TLHeader) headerIt.next();
            String name = h.getName();
            String value = h.getValue();
            // Only logs the override; the put below replaces the value either way.
            if (tlHeaders.containsKey(name)) {
                log("TL header: " + name + " takes precedence.");
            }
            tlHeaders.put(name, value);
        }
        // The detector receives the headers merged so far. Its results are applied with putAll, so
        // any environment value replaces a header of the same name.
        if (envGen) {
            Properties props = EnvDetector.getGTLFEnvs(this.envMapping, tlHeaders);
            tlHeaders.putAll(props);
        }
    }

    /**
     * Nested header element, holding one name and value pair that configureTLHeaders copies into
     * the merged headers.
     */
    public static class TLHeader {
        private String name;
        private String value;

        public void setName(String in) {
            name = in;
        }

        public String getName() {
            return name;
        }

        public void setValue(String in) {
            value = in;
        }

        public String getValue() {
            return value;
        }
    }
}
