/*
 * Configures a Saperion archive export: charset, UNC destination path, attachment meta file name,
 * attachment file-name layout, file import mode and the parameter-string settings. It also gives
 * fixed answers to scheduling questions and can return resource scopes. The separator comes either
 * from the first character of fullParameterString or from a character code, depending on
 * useFullParameterString. getImportFiles reads typeOfFileImport, so that field must be set before
 * the call.
 */
package de.dorrevia.moms.configuration.extension.stack.archive.saperion.model;

import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeBuilder;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.stack.archive.model.BasicArchiveConfiguration;
import de.dorrevia.moms.configuration.extension.stack.archive.model.FileName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SaperionArchiveConfiguration extends BasicArchiveConfiguration implements Serializable {
	
    private static final long serialVersionUID = 1L;

	public static final String ELEMENT_NAME_SAPERION_ARCHIVE_CONFIGURATION = "SaperionArchiveConfiguration";
	
	/**
	 * Is static and not final, so reassigning it affects every instance. Arrays.asList returns a
	 * fixed-size list, so add or remove throws UnsupportedOperationException.
	 */
	public static List<String> VALID_VALUES_FOR_RUNTIME_PARAMETERS = Arrays.asList("ArchiveDate");
	
	/**
	 * getImportFiles compares against index 0, which is none, so reordering this list changes
	 * which mode turns importing off.
	 */
	public static List<String> VALID_VALUES_FOR_FILE_IMPORT_MODE = Arrays.asList("none", "$APPFILE", "$DOCFILE");

	public static String VALID_NAME_OF_RESOURCE = "STACK_PRN";
	
	private String charset;
	
	private String uncDestinationPath4Saperion;

	private String nameOfAttachmentMetaFile;

	private FileName fileNameOfAttachment;
	
	private String typeOfFileImport;

	
	private String fullParameterString;

	/**
	 * Is true by default, so getSeparatorChar reads fullParameterString unless this is set to
	 * false.
	 */
	private boolean useFullParameterString = true;

	private String typeOfFile;	
	/**
	 * Is the character code used as the separator only when useFullParameterString is false. It
	 * defaults to 0, which yields the NUL character.
	 */
	private int confParamSeparatorAscii;
	
	private String confParamCharset;

	private String confParamUorAMode;

	private String confParamFormatTime;

	private String confParamFormatDate;
	
	private String confParamConstI = "I";	

	/**
	 * CRLF is inherited, not declared in this class.
	 */
	private String lineBreak = CRLF;
	
	/**
	 * getEventsToCall returns this same array every time, so changing its elements changes what
	 * later callers see.
	 */
	private int[] eventsToCall = new int[]{2, 5};
	
	private boolean useResourceScopes;

	public SaperionArchiveConfiguration() {
		super();
	}
	
	public void setCharset(String _charset)
	{
	    charset = _charset;	    
	}	
	
	public String getCharset()
	{
	    return charset;
	}

	public String getLineBreak()
	{
	    return lineBreak;
	}
	
	public void setLineBreak(String _lineBreak)
	{
	    lineBreak = _lineBreak;
	}

	public void setNameOfAttachmentMetaFile(String nameOfAttachmentMetaFile) {
		this.nameOfAttachmentMetaFile = nameOfAttachmentMetaFile;
	}

	public String getNameOfAttachmentMetaFile() {
		return nameOfAttachmentMetaFile;
	}
	
	public void setUncDestinationPath4Saperion(String _uncDestinationPath4Saperion)
	{
	    uncDestinationPath4Saperion = _uncDestinationPath4Saperion;
	}
	
	public String getUncDestinationPath4Saperion()
    {
        return uncDestinationPath4Saperion;
    }

	public void setFullParameterString(String _fullParameterString)
    {
        fullParameterString = _fullParameterString;
    }
    
    public String getFullParameterString()
    {
        return fullParameterString;
    }
	
    public void setUseFullParameterString(boolean _useFullParameterString)
    {
        useFullParameterString = _useFullParameterString;
    }
    
    public boolean getUseFullParameterString()
    {
        return useFullParameterString;
    }
    	
	/**
	 * For example, fullParameterString ";a;b" gives ";". With the flag false,
	 * confParamSeparatorAscii 59 also gives ";". While the flag is true, a null string throws
	 * NullPointerException and an empty one throws StringIndexOutOfBoundsException.
	 */
	public String getSeparatorChar() {
		if (useFullParameterString) {
			return fullParameterString.substring(0, 1);
			
		} 
		// The cast keeps only the low 16 bits, so codes above 65535 wrap around.
		return new String(new char[] {(char)(confParamSeparatorAscii)});
		
	}
	
    public void setConfParamCharset(String _confParamCharset)
    {
    	confParamCharset = _confParamCharset;
    }
    
    public String getConfParamCharset()
    {
        return confParamCharset;
    }    

    public void setConfParamUorAMode(String _confParamUorAMode)
    {
    	confParamUorAMode = _confParamUorAMode;
    }
    
    public String getConfParamUorAMode()
    {
        return confParamUorAMode;
    }
    
    public void setConfParamFormatTime(String _confParamFormatTime)
    {
    	confParamFormatTime = _confParamFormatTime;
    }
    
    public String getConfParamFormatTime()
    {
        return confParamFormatTime;
    }
    
    public void setConfParamFormatDate(String _confParamFormatDate)
    {
    	confParamFormatDate = _confParamFormatDate;
    }
    
    public String getConfParamFormatDate()
    {
        return confParamFormatDate;
    }
    
    public void setConfParamConstI(String _confParamConstI)
    {
    	confParamConstI = _confParamConstI;
    }
    
    public String getConfParamConstI()
    {
        return confParamConstI;
    }
	
    public int getConfParamSeparatorAscii()
    {
        return confParamSeparatorAscii;
    }
    
    public void setConfParamSeparatorAscii(int _confParamSeparatorAscii)
    {
    	confParamSeparatorAscii = _confParamSeparatorAscii;
    }
	
    /**
     * The comparison ignores case, so NONE also turns importing off. Every other value, including
     * $APPFILE, $DOCFILE or unknown text, returns true. A null typeOfFileImport throws
     * NullPointerException.
     */
    public boolean getImportFiles() {
    	if(typeOfFileImport.equalsIgnoreCase(VALID_VALUES_FOR_FILE_IMPORT_MODE.get(0))) {
    		return false;
    	}
    	return true;
    }

	public String getTypeOfFileImport() {
		return typeOfFileImport;
	}

	public void setTypeOfFileImport(String _typeOfFileImport) {
		typeOfFileImport = _typeOfFileImport;
	}
    
    public void setFileNameOfAttachment(FileName _fileNameOfAttachment) {
    	fileNameOfAttachment = _fileNameOfAttachment;
    }
    
    public FileName getFileNameOfAttachment() {
    	return fileNameOfAttachment;
    }
	
	public int[] getEventsToCall() {
		return eventsToCall;
	}

	/**
	 * This getter and the three below return constants that no setter changes.
	 */
	public boolean getIsParallelStackStartAllowed() {
		return true;
	}

	public boolean getExecuteInNewPass() {
		return false;
	}

	public boolean getExecuteNextExtensionInNewPass() {
		return false;
	}
	
	public boolean getCanRunParallel() {
		return false;
	}

	public void setTypeOfFile(String _typeOfFile)
	{
		typeOfFile = _typeOfFile;
	}
	
	public String getTypeOfFile()
	{
	    return typeOfFile;
	}

    /**
     * Returns an empty map unless useResourceScopes was set. Otherwise each call builds a new map
     * with a document scope holding the single name RuntimeFilenameSaperion.
     */
    public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {
        if (!useResourceScopes) return Collections.emptyMap();

        return new ResourceScopeBuilder()
                .addDocumentScope()
                .addResourceName("RuntimeFilenameSaperion")
                .build();
    }

    /**
     * Defaults to false, so scopes stay empty until enabled.
     */
    public void setUseResourceScopes(boolean useResourceScopes) {
        this.useResourceScopes = useResourceScopes;
    }
}
