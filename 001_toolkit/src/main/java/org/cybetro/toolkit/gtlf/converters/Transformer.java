/*
 * Contract for a converter that takes source files and directories, headers and parameters through
 * setters, then writes one destination file when transform is called.
 */
package org.cybetro.toolkit.gtlf.converters;

import java.io.File;
import java.util.Collection;
import java.util.Map;

public interface Transformer {

	public void transform() throws Exception;
	
	public void setSourceFiles(File[] srcFiles);
	
	public void setSourceDirs(File[] srcDirs);
	
	public void setDest(File destDir,String destFileName);
	
	public void setGTLFHeaders(Map headers);
	
	public void addParams(Collection params);
	
	public void setAbortOnnError(boolean abort);

    public void setBaseFile(File baseFile);
	
}
