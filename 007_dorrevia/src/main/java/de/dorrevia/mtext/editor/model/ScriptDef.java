/*
 * Immutable description of a script resource bound to a provider variable, with a flag telling
 * whether the model defines it. toMTextString renders it back as a .JS statement.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.resource.FolderName;

public class ScriptDef {
    
    private final String mScriptResourceName;
    
    private final VariableName mScriptProviderVariable;
    
    private final boolean mDefinedInModel;

    public ScriptDef(String scriptResourceName, VariableName scriptProvider, FolderName baseFolder,
            boolean isDefinedInModel) {
        mScriptResourceName = scriptResourceName;
        mScriptProviderVariable = scriptProvider;
        mDefinedInModel = isDefinedInModel;
    }

    public String getScriptResourceName() {
        return mScriptResourceName;
    }

    public VariableName getScriptProviderVariable() {
        return mScriptProviderVariable;
    }
    
    public String toMTextString() {
        StringBuffer result = new StringBuffer(".JS");
        result.append(" ");
        // The resource name is put in single quotes only when it contains a space. Example: "my
        // script" bound to variable x gives ".JS 'my script' AS x", while "lib" gives ".JS lib AS
        // x".
        boolean appos = mScriptResourceName.indexOf(' ') > -1;
        if (appos) {
            result.append('\'');
        }
        result.append(mScriptResourceName);
        if (appos) {
            result.append('\'');
        }
        result.append(" AS ");
        result.append(mScriptProviderVariable.getName());
        return result.toString();
    }

    public boolean isDefinedInModel() {
        return mDefinedInModel;
    }   
    
}
