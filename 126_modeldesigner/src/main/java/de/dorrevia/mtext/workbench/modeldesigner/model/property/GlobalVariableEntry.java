/*
 * Mutable record of a global variable reference: its name, the file it comes from, and whether its
 * settings are overwritten. The selection dialog fills in all three on OK. The cell editor builds
 * entries from typed names with no file and the flag off.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import org.eclipse.core.resources.IFile;

public class GlobalVariableEntry 
{
    private boolean mOverwriteSettings;
    private IFile mSourceVariableResource;
    private String mVariableName;
    
    /**
     * The constructor stores the name unchanged, so the '*' prefix added by setVariableName does
     * not apply here.
     */
    public GlobalVariableEntry(String variableName, IFile sourceVariableResource, boolean overwriteSettings)
    {
        mOverwriteSettings = overwriteSettings;
        mSourceVariableResource = sourceVariableResource;
        mVariableName = variableName;
    }
    
    public boolean isOverwriteSettings()
    {
        return mOverwriteSettings;
    }
    
    public void setOverwriteSettings(boolean overwriteSettings)
    {
        mOverwriteSettings = overwriteSettings;
    }
    
    public IFile getSourceVariableResource()
    {
        return mSourceVariableResource;
    }

    public void setSourceVariableResource(IFile sourceVariableResource)
    {
        mSourceVariableResource = sourceVariableResource;
    }

    public String getVariableName()
    {
        return mVariableName;
    }

    /**
     * Null and "" (no variable) are stored as they are, and a name that already starts with '*'
     * is kept as it is. Example: "abc" becomes "*abc".
     */
    public void setVariableName(String variableName)
    {
        // falls fehlt: * vorne voranstellen
        if(variableName != null && variableName.length() > 0 && !variableName.startsWith("*"))
            variableName = "*" + variableName;
        mVariableName = variableName;
    }
    
    /**
     * Returns the name as stored, which may be null.
     */
    public String toString()
    {
        return mVariableName;
    }
    
    /**
     * The copy shares the same IFile reference. Because it goes through the constructor, it keeps
     * the name exactly as stored.
     */
    protected Object clone()
        throws CloneNotSupportedException
    {
        return new GlobalVariableEntry(getVariableName(), getSourceVariableResource(), isOverwriteSettings());
    }
}
