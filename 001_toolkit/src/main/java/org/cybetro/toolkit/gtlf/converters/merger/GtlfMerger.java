package org.cybetro.toolkit.gtlf.converters.merger;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import org.cybetro.toolkit.gtlf.GTLFDocument;
import org.cybetro.toolkit.gtlf.converters.Parameter;
import org.cybetro.toolkit.gtlf.converters.Transformer;
import org.cybetro.toolkit.gtlf.util.LibUtils;
import org.cybetro.toolkit.gtlf.util.xml.DomUtils;
import org.cybetro.toolkit.tl.TLDocument;

/**
 * Merges a set of GTLF xml files into one output file. The newest file is the base unless a base
 * file is set. A TL file can also be written, named after the output file.
 */
public class GtlfMerger implements org.cybetro.toolkit.gtlf.converters.Transformer {

    /**
     * The parameter that needs to be set externally.
     */
    private Collection params = new Vector();

    /**
     * The source files which are to be traversed and converted.
     */
    protected File[] source;
    
    /**
     * The merged GTLF xml will be created under the destination directory.
     */
    protected File destDir;

    /**
     * This fileName is the merged GTLF xml which is generated finally.
     */
    protected String fileName;
    
    
    /**
     * Derived in setDest from fileName, e.g. "report.gtlf.xml" gives "report.tl.xml".
     */
    protected String tlFileName;
    
    /**
     * There maybe such a case where user wants to give a preferred base file, so
     * it will be used as the based to merge other files, nor will it be the first
     * file to be merged.
     * 
     */
    protected File baseFile;
    
    public GtlfMerger (){
    }

    /**
     * abortOnError is to configure the Merger's error handling while it encounters
     * an error, if true, it will throw Exception and will abort the merge immediately.
     * 
     * If it is false, it will try to continue.
     */
    private boolean abortOnError = false;
    
    /**
     * The headers are set by user if override should happen for final GTLF.
     */
    protected Map gtlfHeaders = null;

	private GTLFDocument merger = null;
    
    private TLDocument tlMerger = null;

    private boolean outputTl = false;
    
    /**
     * Name match ignores case; the first match in insertion order wins, null if none.
     */
    protected Parameter getParam(String key) {
        Iterator it = params.iterator();
        while(it.hasNext()) {
            Parameter p = (Parameter) it.next();
            if(p.getName().equalsIgnoreCase(key)) {
                return p;
            }
        }
        return null;
    }
    
    /**
     * On only when a "verbose" parameter has the value "true", case ignored.
     */
    private boolean isVerboseOn () {
        Parameter verbose = getParam("verbose");
        if(verbose != null ) {
            if(verbose.getValue().equalsIgnoreCase("true")) {
                return true;
            }
        }
        return false; //default is false, which means no extra output.
    }

    /**
     * Parameters are appended after validate(). Since getParam returns the first match, an earlier
     * parameter shadows a later one with the same name.
     */
    public void addParams(Collection params) {
        Iterator it = params.iterator();
        while(it.hasNext()) {
            Parameter p = (Parameter)it.next();
            p.validate(); //make sure it is valid. 
            this.params.add(p);
        }
    }

    /**
     * Null becomes an empty array so transform's length check has something to test.
     */
    public void setSourceFiles(File[] source) {
        if (source == null) {
            this.source = new File[0];
            return;
        }
        this.source = source;
    }

    /**
     * A missing ".gtlf.xml" suffix is appended, so "report" becomes "report.gtlf.xml" and the TL
     * name "report.tl.xml".
     */
    public void setDest(File dir, String name) {
        if (dir == null) {
            throw new IllegalArgumentException("dir cannot be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        this.destDir = dir;
        this.fileName = name;
        if(!fileName.endsWith(".gtlf.xml")) {
            fileName = fileName + ".gtlf.xml";
        }
        tlFileName = fileName.substring(0, fileName.lastIndexOf("gtlf.xml")) + "tl.xml";
    }

	public void setGTLFHeaders(Map headers) {
		this.gtlfHeaders = headers;
	}

    
    /**
     * Order matters: sorting fills sortlist, and the base file is picked and removed from it
     * before run() merges the rest. generateTL runs last because it reads the run id from the
     * finished GTLF merger.
     */
    public void transform() throws Exception {
        if(outputTlEnabled()) {
           outputTl = true; 
        }
        //sort files and related with their last-modified time
    	this.sortFilesBasedOnLastModifyTime();
    	
    	// Nothing is written when there are no inputs.
    	if(source.length <= 0) {
    		LibUtils.log("No input files found, exiting...");
    		return;
    	}

        if(baseFile != null ) {
            if(sortlist.indexOf(baseFile) < 0) {
                if(abortOnError) {
                    //make sure it is in the merger file set, either you will not able to set it as base. 
                    throw new Exception("Base file is not in source file set.");
                } else {
                    //base file is not matched with what we want, so it is useless. 
                    LibUtils.log("Base file is not in source file set, omitting this attribute..");
                    baseFile = null;
                }
            }
        }
        // The list is sorted newest first, so this is the most recently modified file.
        File baseFile = (File) sortlist.get(0);
        if(this.baseFile != null) {
            baseFile = this.baseFile;
        }
        if(sortlist.contains(baseFile)) {
            // The base is already loaded as the merger, so it must not be merged again.
            sortlist.remove(baseFile); //remove base file, it will not be merged with itself.
        }
        LibUtils.log("  Base file is: " + baseFile.getAbsolutePath());
        
        // Files named ".tl.xml" are parsed without validation; all others are validated.
        boolean validate = true;
        if(baseFile.getName().endsWith(".tl.xml")) {
            validate = false;
        }
        merger = new GTLFDocument(baseFile, validate);
        merger.setName(baseFile.getAbsolutePath());
        if(this.isVerboseOn()) {
            merger.setVerbose(true);
        }
        //everything else merge into merger.
    	run();
        if(outputTl) {
            //also generate the TL file.
            generateTL(baseFile, validate);
        }
    }
    
    /**
     * True only for the value "true", case ignored; a null value counts as false.
     */
    private boolean outputTlEnabled() {
        Parameter p = getParam("outputtl");
        if (p != null) {
            String value = p.getValue();
            if(value == null) {
                return false;
            }
            if (value.equalsIgnoreCase ("true")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Builds the TL output from the same base and remaining files. Errors are only logged, so a TL
     * failure never fails the GTLF merge.
     */
    private void generateTL(File baseFile, boolean validate) {
        try {
            tlMerger = new TLDocument(baseFile, validate);
            tlMerger.setName(baseFile.getAbsolutePath());
            if(this.isVerboseOn()) {
                tlMerger.setVerbose(true);
            }
            
            if(tlMerger == null ) {
                LibUtils.log("TL Merger is empty, giving up generating " + tlFileName);
                return; //nothing to do
            }
            File input = null;
            Iterator it = sortlist.iterator();
            while(it.hasNext()) {
                input = (File) it.next();
                //validate all the files.
                boolean validateInput = true;
                if(input.getName().endsWith(".tl.xml")) {
                    validateInput = false;
                }
                GTLFDocument d = new GTLFDocument(input, validateInput);
                d.setName(input.getAbsolutePath());
                tlMerger.merge(d);
            }
            if(gtlfHeaders != null) {
                tlMerger.updateHeaderAndEnvs(gtlfHeaders);
                // The run id is synced only when headers were supplied.
                tlMerger.syncRunid(merger);
            }
            
            DomUtils.writeDom(tlMerger.getRoot(), new File(destDir, tlFileName));
            
        } catch (Exception e) {
            LibUtils.log("Unable to generate file: " + new File(destDir, tlFileName).getAbsolutePath());
            LibUtils.log(e.toString());
        }
        
    }

    /**
     * A file that cannot be parsed is logged and skipped, whatever abortOnError says. Only a
     * failed write is rethrown. Headers are applied after all merges, so they override merged
     * values.
     */
    private void run() throws Exception {
    	if(merger == null) {
    		LibUtils.log("Merger is empty, giving up");
    		return;
    	}

    	File input = null;
    	Iterator it = sortlist.iterator();
    	while(it.hasNext()) {
    		try {
                input = (File) it.next();
                if(this.isVerboseOn()) {
                    LibUtils.log("  Reading file: " + input.getAbsolutePath());
                }
                //validate all the files.
                boolean validate = true;
                if(input.getName().endsWith(".tl.xml")) {
                    validate = false;
                }
                GTLFDocument d = new GTLFDocument(input, validate);
                d.setName(input.getAbsolutePath());
                merger.merge(d);
            } catch(Exception e) {
                LibUtils.log("Unable to instantiate DOM for file: " + input.getAbsolutePath());
                LibUtils.log(e.toString());
            }
    	}
        if(gtlfHeaders != null) {
            merger.updateHeaderAndEnvs(gtlfHeaders);
        }
        //now write the file.
        try {
            DomUtils.writeDom(merger.getRoot(), new File(destDir, fileName));
        } catch (Exception e) {
            LibUtils.log("Unable to write file");
            LibUtils.log(e);
            throw e; //write file failed, this will cause the WHOLE merge failed, we need to notify this.
        }
    }

    
    /**
     * Filled by sortFilesBasedOnLastModifyTime; the base file is removed from it in transform. run
     * and generateTL both iterate the rest.
     */
    LinkedList sortlist = new LinkedList();
    /**
     * This method is used to provide a sorted list for input files, if some files do not have their last-modified properly set,
     * they will be put in the back of the list.
     * The file with later last-modified time will be first element in the result.
     * 
     */
    private void sortFilesBasedOnLastModifyTime() {
    	for (int i=0; i<source.length; i++) {
    		sortlist.add(source[i]);
    	}
        // Newest first. File.lastModified returns 0 for a missing file or an I/O error, so such
        // files sort last. Collections.sort is stable, so equal times keep the source order.
        Collections.sort(sortlist, new Comparator() {
            public int compare(Object o1, Object o2) {
                if(o1 instanceof File && o2 instanceof File) {
                    File file1 = (File) o1;
                    File file2 = (File) o2;
                    if(file1.lastModified() > file2.lastModified()) {
                        return -1; //o1 file is more later than o2.
                    } else if (file1.lastModified() == file2.lastModified()) {
                        return 0;
                    } else {
                        return 1; //o2 has later last-modified time.
                    }
                  
                }
                return 0;
            }
        });
    }
    

	public void setSourceDirs(File[] srcDir) {
	}


	/**
	 * In this class it is consulted only when the base file is not among the sources.
	 */
	public void setAbortOnnError(boolean failonError) {
		this.abortOnError = failonError;
	}

    /**
     * Only an existing regular file is kept. Otherwise the base stays null and the newest source
     * is used.
     */
    public void setBaseFile(File baseFile) {
        if(baseFile != null) {
            if(baseFile.isFile()) {
                this.baseFile = baseFile;
                return;
            } 
        }
        this.baseFile = null;//set it to null if it is not a valida file.
    }

}
