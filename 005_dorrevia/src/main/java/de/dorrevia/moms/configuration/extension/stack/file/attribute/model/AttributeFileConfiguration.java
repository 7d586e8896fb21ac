package de.dorrevia.moms.configuration.extension.stack.file.attribute.model;

import de.dorrevia.moms.configuration.extension.stack.file.model.BasicFileConfiguration;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * File stack configuration that writes attribute files of name and value pairs. It adds the
 * assignment char, its type and an end-of-collection creation mode to the base file configuration.
 */
public class AttributeFileConfiguration extends BasicFileConfiguration implements Serializable
{
    /**   
     * The serialization version.
     */
    private static final long serialVersionUID = 1L;
    
    public static final String ELEMENT_NAME_CONFIGURATION = "AttributeFileConfiguration";
    
    /**
     * Type names are compared ignoring case. Any type other than "String" makes the assignment
     * char be read as a numeric character code.
     */
    public static String TYPE_SEP_CHAR_ASCII = "ASCII";
    public static String TYPE_SEP_CHAR_STRING = "String";

    /**
     * Lists the accepted type values. setTypeOfAssign does not check against it.
     */
    public static List<String> VALID_VALUES_TYPE_SEP_CHAR = Arrays.asList(
        TYPE_SEP_CHAR_ASCII, TYPE_SEP_CHAR_STRING);
    
    /**
     * The type of the assignment char. 
     */
    private String typeOfAssign = TYPE_SEP_CHAR_STRING;
    
    
    /**
     * The assignment char.
     */
    private String assignChar = "=";
    
    /**
     * Supported creation modes.
     */
    public static String CREATION_MODE_END_OF_EACH_DOC_COLLECTION = "endOfEachDocumentCollection";
    
    /**
     * Creation modes this configuration supports in addition to those of the base class.
     */
    public static List<String> ADD_VALID_VALUES_CREATION_MODES = Arrays.asList(
        CREATION_MODE_END_OF_EACH_DOC_COLLECTION);
    
    /**
     * Events to call upon completion of a document collection.
     */
    private int eventsToCallEnd[] = 
    {
        5, 
        1 
    };
    
    /**
     * The attribute file content root.
     */
    private AttributeFileContentRoot attributeFileContentRoot;
    
    
    /**
     * Retrieve the type of the assignment char.
     * 
     * @return The type of the assignment char.
     */
    public String getTypeOfAssign()
    {
        return typeOfAssign;
    }
    
    
    /**
     * Set the type of the assignment char. 
     * 
     * @param _typeOfAssign The type of the assignment char.
     */
    public void setTypeOfAssign(String _typeOfAssign)
    {
        this.typeOfAssign = _typeOfAssign;
    }
        
    
    /**
     * Retrieve the assignment char.
     * 
     * @return The assignment char.
     */
    public String getAssignChar()
    {
        return this.assignChar;
    }
    
    
    /**
     * Set the assignment char. 
     * 
     * @param _assignChar The assignment char.
     */
    public void setAssignChar(String _assignChar)
    {
        this.assignChar = _assignChar;
    }
    
    
    /**
     * Retrieve the assignment char as string.
     * 
     * @return The assignment char, interpreted according to its type.
     */
    public String getAssignmentCharTypeInterpreted()
    {
        // A null type throws NullPointerException. In the numeric branch, "61" gives "=", "9"
        // gives a tab, and a non-numeric or null value throws NumberFormatException. The cast
        // keeps only the low 16 bits, so "65601" gives "A".
        if (typeOfAssign.equalsIgnoreCase(TYPE_SEP_CHAR_STRING))
        {
            // Return as string.
            return assignChar;
        }
        else
        {
            // Return interpreted as ascii.
            return new String(new char[] { (char) Integer.parseInt(assignChar) });
        }
    }
    
    
    /**
     * Set the attribute file content root.
     * 
     * @param _attributeFileContentRoot The attribute file content root.
     */
    public void setAttributeFileContentRoot(AttributeFileContentRoot _attributeFileContentRoot)
    {
        this.attributeFileContentRoot = _attributeFileContentRoot;
    }
    
    
    /**
     * Retrieve the attribute file content root.
     * 
     * @return The attribute file content root.
     */
    public AttributeFileContentRoot getAttributeFileContentRoot()
    {
        return this.attributeFileContentRoot;
    }
    
    
    /**
     * Retrieve the events to call for the given creation mode.
     * 
     * @param _creationMode The creation mode.
     * @return The events to call.
     */
    public int[] getEventsToCall(String _creationMode)
    {
        // A null creation mode throws NullPointerException. Modes other than end-of-collection use
        // the base class events.
        if (_creationMode.equalsIgnoreCase(CREATION_MODE_END_OF_EACH_DOC_COLLECTION))
        {
            // Returns the field's own array, not a copy. Changing its entries changes the events
            // for every later call.
            return eventsToCallEnd;
        }
        return super.getEventsToCall();
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getCanRunParallel(String _creationMode)
    {
        // The end-of-collection mode never runs in parallel. All other modes follow the base
        // class.
        if (_creationMode.equalsIgnoreCase(CREATION_MODE_END_OF_EACH_DOC_COLLECTION))
        {
            return false;
        }
        return super.getCanRunParallel(_creationMode);
    }
}
