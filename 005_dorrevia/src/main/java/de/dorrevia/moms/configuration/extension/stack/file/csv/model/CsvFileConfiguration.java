package de.dorrevia.moms.configuration.extension.stack.file.csv.model;

import de.dorrevia.moms.configuration.extension.stack.file.model.BasicFileConfiguration;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * File stack configuration for CSV output. It adds the separator char and its type, head line
 * omission, and per-group entries to the base file configuration.
 */
public class CsvFileConfiguration extends BasicFileConfiguration implements Serializable
{
    /**   
     * The serialization version.
     */
    private static final long serialVersionUID = 1L;
    
    public static final String ELEMENT_NAME_CONFIGURATION = "CsvFileConfiguration";
    
    public static String TYPE_SEP_CHAR_ASCII = "ASCII";
    public static String TYPE_SEP_CHAR_STRING = "String";

    public static List<String> VALID_VALUES_TYPE_SEP_CHAR = Arrays.asList(
        TYPE_SEP_CHAR_ASCII, TYPE_SEP_CHAR_STRING);
        
    /**
     * The type of the separator char. 
     */
    private String typeOfSep;
    
    /**
     * The separator char.
     */
    private String separatorChar;
    
    /**
     * The csv file content root.
     */
    private CsvFileContentRoot csvFileContentRoot;

    /**
     * Indicator, whether to omit the head line.
     */
    private boolean omitHeadLine;

    /**
     * True to create one CSV entry for each document group.
     */
    private boolean oneEntryPerDocGroup;

    /**
     * The name of the document group.
     */
    private String groupName;

    /**
     * Retrieve the type of the separator char.
     * 
     * @return The type of the separator char.
     */
    public String getTypeOfSep()
    {
        return typeOfSep;
    }
    
    
    /**
     * Set the type of the separator char. 
     * 
     * @param _typeOfSep The type of the separator char.
     */
    public void setTypeOfSep(String _typeOfSep)
    {
        this.typeOfSep = _typeOfSep;
    }
    
    
    /**
     * Set the separator char.
     * 
     * @param _separatorChar The separator char.
     */
    public void setSeparatorChar(String _separatorChar)
    {
        this.separatorChar = _separatorChar;
    }
    
    
    /**
     * Retrieve the separator char.
     * 
     * @return The separator char.
     */
    public String getSeparatorChar()
    {
        return this.separatorChar;
    }
    
    
    /**
     * Retrieve the separator char as string.
     * 
     * @return The separator char, interpreted according to its type.
     */
    public String getSeparatorCharTypeInterpreted()
    {
        // typeOfSep has no default, so this throws NullPointerException until setTypeOfSep is
        // called. Any type other than "String", in any case, is read as a character code. "59"
        // gives ";", "9" gives a tab, and a non-numeric or null value throws
        // NumberFormatException.
        if (typeOfSep.equalsIgnoreCase(TYPE_SEP_CHAR_STRING))
        {
            // Return as string.
            return separatorChar;
        }
        else
        {
            // Return interpreted as ascii.
            return new String(new char[] { (char) Integer.parseInt(separatorChar) });
        }
    }
    
    
    /**
     * Set the csv file content root.
     * 
     * @param _csvFileContentRoot The csv file content root.
     */
    public void setCsvFileContentRoot(CsvFileContentRoot _csvFileContentRoot)
    {
        this.csvFileContentRoot = _csvFileContentRoot;
    }
    
    
    /**
     * Retrieve the csv file content root.
     * 
     * @return The csv file content root.
     */
    public CsvFileContentRoot getCsvFileContentRoot()
    {
        return this.csvFileContentRoot;
    }
    
    
    /**
     * Retrieve the flag which indicates, whether to omit the head line.
     *
     * @return The omit head line flag.
     */
    public boolean isOmitHeadLine()
    {
        // Returns the same flag as getOmitHeadLine, and both must keep returning it.
        return omitHeadLine;
    }

    /**
     * Retrieve the flag which indicates, whether to omit the head line.
     *
     * @return The omit head line flag.
     */
    public boolean getOmitHeadLine()
    {
        return omitHeadLine;
    }

    /**
     * Set the flag which indicates, whether to omit the head line.
     *
     * @param omitHeadLine The omit head line flag.
     */
    public void setOmitHeadLine(boolean omitHeadLine)
    {
        this.omitHeadLine = omitHeadLine;
    }


    /**
     * Indicator, whether to create one entry per document group.
     *
     * @return True to create one entry per document group.
     */
    public boolean isOneEntryPerDocGroup()
    {
        // Returns the same flag as getOneEntryPerDocGroup, and both must keep returning it.
        return oneEntryPerDocGroup;
    }

    /**
     * Indicator, whether to create one entry per document group.
     *
     * @return True to create one entry per document group.
     */
    public boolean getOneEntryPerDocGroup()
    {
        return oneEntryPerDocGroup;
    }

    /**
     * Set whether to create one entry per document group.
     *
     * @param oneEntryPerDocGroup True to create one entry per document group.
     */
    public void setOneEntryPerDocGroup(boolean oneEntryPerDocGroup)
    {
        this.oneEntryPerDocGroup = oneEntryPerDocGroup;
    }


    /**
     * Retrieve the document group name.
     *
     * @return The document group name.
     */
    public String getGroupName()
    {
        return groupName;
    }

    /**
     * Set the document group name.
     *
     * @param groupName The document group name.
     */
    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }
}
