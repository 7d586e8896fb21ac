package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.VariableName;

//-----------------------------------------------------------------------------
/** Associates a script resource with the variable providing its data.
 */
public class ScriptData
  {
  /**
   * Both fields are set only in the constructor and have no setters, so an instance never changes
   * after creation. equals is not overridden, so instances compare by identity.
   */
  private VariableName mProvider;
  private String mScriptResource;
  
  //---------------------------------------------------------------------------
  /**
   * @param scriptResourceName The name of the script resource
   * @param provider The variable providing the script data
   */
  public ScriptData(String scriptResourceName, VariableName provider)
    {
    mScriptResource = scriptResourceName;
    mProvider = provider;
    }

  /**
   * @return the provider
   */
  public VariableName getProvider()
    {
    return mProvider;
    }

  /**
   * @return the scriptResource
   */
  public String getScriptResource()
    {
    return mScriptResource;
    }

  }
