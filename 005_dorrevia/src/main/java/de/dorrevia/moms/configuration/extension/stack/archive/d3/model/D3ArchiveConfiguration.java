package de.dorrevia.moms.configuration.extension.stack.archive.d3.model;

import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeBuilder;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.stack.archive.model.BasicArchiveConfiguration;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Archive configuration for D3 import.<br>
 * Parent class: BasicArchiveConfiguration.<br></p>
 */

public class D3ArchiveConfiguration extends BasicArchiveConfiguration implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public static final String ELEMENT_NAME_D3_ARCHIVE_CONFIGURATION = "D3ArchiveConfiguration";

	// Only these values are valid for property "doIfFileExist"
	public static List<String> VALID_VALUES_FOR_DO_IF_FILE_EXIST = java.util.Arrays.asList("re-name", "override", "stop");
	
	// Only these values are valid for property "copyMode"
	public static List<String> VALID_VALUES_FOR_COPY_MODE = java.util.Arrays.asList("copy", "move");
	
	// Valid value for name of resource
	public static String VALID_NAME_OF_RESOURCE = "STACK_PRN";
	
	// Some character(s) used for new line
	private final static String LF = new String(new char[] { (char) 0x0A });
	/**
	 * These private constants hold the same characters as the public LF, CRLF, CR and NEL of
	 * BasicArchiveConfiguration and hide them inside this class. NEL is the single character 0x15.
	 */
	private final static String CRLF = new String(new char[] { (char) 0x0D,(char) 0x0A });
	private final static String CR = new String(new char[] { (char) 0x0D });
	private final static String NEL = new String(new char[] { (char) 0x15 });

	// List of possible values for Carriage return - Line feed characters
	public final static List<String> VALID_CRLF_ARRAY = java.util.Arrays.asList("CRLF","CR", "LF", "NEL");
	
	// Expression for prefix of unique name
	private String prefixOfUniqueName;
	
	// UNC destination path used for writing the file for D3
	private String uncDestinationPath4D3;
	
	// Copy mode: "copy" or "move"
	private String copyMode;
	
	// Type of file
	private String typeOfFile;
	
	// Charset for text file
	private String charset;
	
	// Action, if file with filename already exists. Valid values are: "re-name" "override" "stop". Default="stop".
	private String doIfFileExist = "stop";
	
	// Assignment char used in meta data
	private String assignmentChar = "=";
	
	// File format of attachment meta data file. Default: "jpl".
	private String typeOfAttachmentMetaFile = "jpl";
	
	// line break for attachment meta data. Default: CRLF
	private String lineBreak = CRLF; 
	
	// Events to run this extension
	private int[] eventsToCall = new int[]{0x02};
	
	// If true the runtime parameters are returned with their resource scopes
	private boolean useResourceScopes = false;
	

	/**
	 * Set the prefix of unique names
	 * @param _prefixOfUniqueName
	 */
	public void setPrefixOfUniqueName(String _prefixOfUniqueName){
		this.prefixOfUniqueName = _prefixOfUniqueName;
	}
	
	public String getPrefixOfUniqueName(){
		return this.prefixOfUniqueName;
	}
	
	public void setDoIfFileExist(String _doIfFileExist){
		// The value is stored as given, with no check against VALID_VALUES_FOR_DO_IF_FILE_EXIST.
		// The field starts as "stop".
		this.doIfFileExist = _doIfFileExist;
	}
	
	public String getDoIfFileExist(){
		return this.doIfFileExist;
	}
	
	public void setAssignmentChar(String _assignmentChar){
		this.assignmentChar = _assignmentChar;
	}
	
	public String getAssignmentChar(){
		return this.assignmentChar;
	}
	
	/**
	 * Copy mode for D3. Expected values: "copy" "move"
	 * @param _copyMode
	 */
	public void setCopyMode(String _copyMode){
		// Copy mode has no default and is not checked against VALID_VALUES_FOR_COPY_MODE, so it
		// stays null until set.
		this.copyMode = _copyMode;
	}

	public String getCopyMode(){
		return this.copyMode;
	}
	
	
	/**
	 * Set the type of meta data file for attachments
	 * @param _typeOfAttachmentMetaFile
	 */
	public void setTypeOfAttachmentMetaFile(String _typeOfAttachmentMetaFile){
		this.typeOfAttachmentMetaFile = _typeOfAttachmentMetaFile;
	}
	
	/**
	 * Get the type of meta data file for attachments
	 * @return String typeOfAttachmentMetaFile
	 */
	public String getTypeOfAttachmentMetaFile(){
		return this.typeOfAttachmentMetaFile;
	}
	

	/**
	 * Set the UNC destination path used for writing the file for D3
	 * @param _uncDestinationPath4D3
	 */
	public void setUncDestinationPath4D3(String _uncDestinationPath4D3){
		this.uncDestinationPath4D3 = _uncDestinationPath4D3;
	}
	
	public String getUncDestinationPath4D3(){
		return this.uncDestinationPath4D3;
	}	
	
	
	/**
	 * Set charset for file content
	 * @param _charset
	 */
	public void setCharset(String _charset){
		this.charset = _charset;
	}
	
	public String getCharset(){
		return this.charset;
	}	
	
	
	/**
	 * get the line break for the meta data for attachments
	 * @return String lineBreak
	 */
	public String getLineBreak(){
		// This holds the line-break characters themselves, by default CR followed by LF. It does
		// not hold a name from VALID_CRLF_ARRAY such as "CRLF".
		return this.lineBreak;
	}
	
	
	public void setLineBreak(String _lineBreak){
		this.lineBreak = _lineBreak;
	}
	
	
	public int[] getEventsToCall() {
		// The field's own array is returned, so a caller that writes into it changes the events of
		// this configuration. The default holds the single event 0x02.
		return eventsToCall;
	}

	
	public boolean getIsParallelStackStartAllowed() {
		// These four flags are fixed for this extension; no field or setter changes them.
		return true;
	}

	public boolean getExecuteInNewPass() {
		return false;
	}

	public boolean getExecuteNextExtensionInNewPass() {
		return false;
	}

	public boolean getCanRunParallel() {
		return true;
	}
	
	public void setTypeOfFile(String _typeOfFile){
		this.typeOfFile = _typeOfFile;
	}
	
	public String getTypeOfFile(){
		return this.typeOfFile;
	}

	/**
	 * Returns a map containing a set of runtime parameter names per resource scope.
	 * @return A map containing a set of runtime parameter names per resource scope, empty if resource scopes are not used.
	 */
	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {
		// While useResourceScopes is false, which is the default, callers get an immutable empty
		// map. Otherwise a new map is built on each call that puts "RuntimeFilenameD3" into the
		// document scope. That name must stay equal to STACK_EXT_CTX_PARAM_NAME_FILENAME_D3.
		if (!this.useResourceScopes) {
			return Collections.emptyMap();
		}
		// Define the set of parameters which require runtime context parameter usage
		return (new ResourceScopeBuilder()).addDocumentScope().addResourceName("RuntimeFilenameD3").build();
	}

	/**
	 * Setter for useResourceScopes. If true the runtime parameters are returned with their resource scopes
	 * @param useResourceScopes
	 */
	public void setUseResourceScopes(boolean useResourceScopes){
		this.useResourceScopes = useResourceScopes;	
	}
}
