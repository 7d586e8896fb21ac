package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.VariableName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//-----------------------------------------------------------------------------
/** Holds the script data currently defined.
 */
public class ScriptDataState
  {
  /**
   * Duplicates are allowed, and add never checks for them. Because ScriptData compares by
   * identity, remove only drops the exact instance passed, first occurrence only.
   */
  private List<ScriptData> mCurrentScripts;
  
  //---------------------------------------------------------------------------
  public ScriptDataState()
    {
    mCurrentScripts = new ArrayList<>();
    }
  
  //---------------------------------------------------------------------------
  /**
   * @see java.util.List#add(java.lang.Object)
   */
  public boolean add(ScriptData script)
    {
    return mCurrentScripts.add(script);
    }

  //---------------------------------------------------------------------------
  /**
   * @see java.util.List#iterator()
   */
  public Iterator<ScriptData> iterator()
    {
    return mCurrentScripts.iterator();
    }

  //---------------------------------------------------------------------------
  /**
   * @see java.util.List#remove(java.lang.Object)
   */
  public boolean remove(ScriptData script)
    {
    return mCurrentScripts.remove(script);
    }

  //---------------------------------------------------------------------------
  /** Determine whether the script data related to the passed variable is 
   * defined within the current script data state.
   * 
   * @param provider The variable identifying the script data to be found
   * 
   * @return <code>true</code> if the script data is defined;
   * <code>false</code> otherwise.
   */
  public boolean isProviderDefined(VariableName provider)
    {
    for (Iterator<ScriptData> iterator = mCurrentScripts.iterator(); iterator.hasNext();)
      {
      ScriptData script = iterator.next();
      VariableName scriptProvider = script.getProvider();
      // provider must not be null. Only an exact match counts here, unlike findScriptProvider,
      // which also accepts parent names.
      if (provider.equals(scriptProvider))
        return true;
      }
    return false;
    }

  //---------------------------------------------------------------------------
  /** Clears the script data of this script data state.
   *  
   */
  public void clear()
    {
    mCurrentScripts.clear();
    }

//---------------------------------------------------------------------------
  /** Find the script data related to the passed variable name or the parent
   * of that name.
   * 
   * @param provider The variable to find the script data for
   * @return The matching script data or <code>null</code> if there is none
   */
  public ScriptData findScriptProvider(VariableName provider)
    {
    // A stored provider matches if it equals the passed name or is a dotted prefix of it, ignoring
    // case. For example, "Customer" matches "customer.Address.City".
    String providerString = provider.toOriginalMTextString();
    for (Iterator<ScriptData> iterator = mCurrentScripts.iterator(); iterator.hasNext();)
      {
      ScriptData script = iterator.next();
      VariableName scriptProvider = script.getProvider();
      // Entries are checked in insertion order and the first hit wins, not the longest prefix. A
      // stored null provider throws NullPointerException.
      if (scriptProvider.equals(provider))
        return script;
      
      // The appended dot keeps "Cust" from matching "Customer.Name".
      String scriptProviderPrefix = scriptProvider.toOriginalMTextString() + ".";
      if (providerString.toUpperCase().startsWith(scriptProviderPrefix.toUpperCase()))
        return script;
      }
      
    return null;
    }
  
  }
