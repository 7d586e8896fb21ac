package de.dorrevia.mtext.docstore.autoinit;

import java.util.Map;

/** Settings and states of some controller working with a particular data store.
  */
public class Context
{
 private     Variables  mVariables = null;
 private     Options    mOptions   = null;


/**
 * The settings are put over the Variables defaults; a null map leaves only those defaults.
 */
public Context(Map<String, String>  vSettings)
{
 mVariables = new Variables(vSettings);
 mOptions   = new Options();
}


public Options  getOptions()
{
 return mOptions;
}


public String  getVariable(String  vName)
{
 return mVariables.getValue(vName);
}


/** Gets all defined variable names.
  */
public String[]  getAllVariableNames()
{
 // Names come from the fixed Variables list, not from the keys of the settings.
 return mVariables.getAllNames();
}


} // Context
