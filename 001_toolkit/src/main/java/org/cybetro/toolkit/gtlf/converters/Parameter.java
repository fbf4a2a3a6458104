/*
 * Holds one named conversion parameter: either a fixed value or a token naming where a value comes
 * from in a source file (basename, filename or content). It can also carry a regex with a capture
 * group and a multiline flag, plus a result mapping. Callers fill it through setters, then call
 * validate. The is...Token methods report which token was chosen.
 */
package org.cybetro.toolkit.gtlf.converters;

public class Parameter {

    private static final String TOEKN_BASENAME = "basename";
    private static final String TOEKN_FILENAME = "filename";
    private static final String TOEKN_CONTENT = "content";

	private String name;
	private String value = null;
	private String token = null;
	private String regx = null;
	private int group = 0;
	private boolean multiLine = false;
	private String mapping = null;
	
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
	
	/**
	 * Requires a name and at least one of value or token, so a value alone passes. A token is
	 * matched case-insensitively, so 'Content' is accepted and 'path' throws.
	 */
	public void validate() throws IllegalArgumentException{
		if(name == null){
			throw new IllegalArgumentException("name can not be null");
		}
		if(value == null && token== null){
			throw new IllegalArgumentException("either value or token must be specified.");
		}	
		if(token !=null && 
				 !token.equalsIgnoreCase(TOEKN_BASENAME) && !token.equalsIgnoreCase(TOEKN_FILENAME)&& !token.equalsIgnoreCase(TOEKN_CONTENT)){
			throw new IllegalArgumentException("token must be 'filename', 'basename' or 'content'");			
		}
	}
	
	/**
	 * Lists only the fields that are set; group and multiline are printed only alongside a regex.
	 */
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("[name='" + name + "', ");
		if(value!=null){
			buf.append("value= '" + value + "', ");
		}
		if(token != null){
			buf.append("token= '" + token + "', ");
		}
		if(regx != null){
			buf.append("regx= '" + regx + "', ");
			buf.append("group= '" + group + "', ");
			buf.append("multiline= '" + multiLine + "', ");
		}
		if(mapping != null){
			buf.append("resultmap= '" + mapping + "', ");			
		}
		
		return buf.toString();
	}
	
	public void setValue(String value){
		this.value = value;
	}
	
	public String getValue(){
		return this.value;
	}
	
	public void setMapping(String resultMapping){
		this.mapping = resultMapping;
	}

	public String getMapping(){
		return this.mapping;
	}
	
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRegx() {
		return regx;
	}

	public void setRegx(String regx) {
		this.regx = regx;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public boolean isMultiLine() {
		return multiLine;
	}

	public void setMultiLine(boolean multiLine) {
		this.multiLine = multiLine;
	}
	
	/**
	 * Case-insensitive comparison, so 'FileName' also matches. The token must be non-null or this
	 * throws NullPointerException, and the same holds for the next two checks.
	 */
	public boolean isFileNameToken(){
		return token.equalsIgnoreCase(TOEKN_FILENAME);
	}
	
	public boolean isFileBaseNameToken(){
		return token.equalsIgnoreCase(TOEKN_BASENAME);
	}

	public boolean isFileContentToken(){
		return token.equalsIgnoreCase(TOEKN_CONTENT);
	}

}
