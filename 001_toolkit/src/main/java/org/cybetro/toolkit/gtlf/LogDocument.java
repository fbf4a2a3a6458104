package org.cybetro.toolkit.gtlf;

import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Document;

/**
 * This interface defines the methods that are needed to obtain a document containing the
 * log entry information.
 *
 */
public interface LogDocument {
    /**
     * gets the root node from the document
     * 
     * @return root node
     */
    public Document getRoot();
    /**
     * sets the timezone
     * 
     * @param timezone that should be used
     */
    public void setTimezone(TimeZone timezone);

    /**
     * gets the timezone
     * 
     * @return timezone
     */
    public TimeZone getTimezone();

	/**
	 * gets environment information
	 * 
	 * @return environment information
	 */
    public Map getEnvironment();
    
	/**
	 * gets the test log attributes
	 * 
	 * @return test log attributes
	 */
	public Map getTestLogAttributes();    
	
	/**
     * gets the header info attributes
     * 
     * @return headerinfo attributes
     */
    public Map getHeaderInfoAttributes();
    
	/**
	 * gets name 
	 */
	public String getName();
}
