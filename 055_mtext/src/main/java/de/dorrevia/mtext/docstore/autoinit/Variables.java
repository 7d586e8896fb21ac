/*
 * Holds the values that replace ${...} placeholders in SQL scripts, keyed by the full placeholder
 * text. Defaults for the schema, both separators and the commit statement are set first. Given
 * settings are then laid over them, so any setting wins, even a null one. getAllNames returns the
 * fixed list of known placeholders, not the keys actually stored, so a setting under another key
 * is kept but never listed.
 */
package de.dorrevia.mtext.docstore.autoinit;

import java.util.HashMap;
import java.util.Map;

/** Collection of variable names to replace within SQL scripts by their particular values.
  */
public class Variables
{
 public static final String  VAR_DATABASE_NAME   = "${DATABASE_NAME}";
 public static final String  VAR_DATABASE_USER   = "${DATABASE_USER}";
 public static final String  VAR_DATABASE_PASSWORD   = "${DATABASE_PASSWORD}";
 public static final String  VAR_SCHEMA   = "${SCHEMA}";
 public static final String  VAR_STATEMENT_SEPARATOR  = "${STATEMENT_SEPARATOR}";
 public static final String  VAR_PROCEDURE_SEPARATOR = "${PROCEDURE_SEPARATOR}";
 public static final String  VAR_TABLESPACE_HOLDER  = "${TABLESPACE_HOLDER}";
 public static final String  VAR_BLOB_TABLESPACE_HOLDER  = "${BLOB_TABLESPACE_HOLDER}";
 public static final String  VAR_SERVER_INFO_DATABASE_NAME  = "${SERVER_INFO_DATABASE_NAME}";
 public static final String  VAR_DATABASE_DESCRIPTION  = "${DATABASE_DESCRIPTION}";
 public static final String  VAR_DATABASE_SECRET   = "${DATABASE_SECRET}";
 public static final String  VAR_COMMIT_STATEMENT  = "${COMMIT}";

 /**
  * ScriptReader replaces names in this order, so a value inserted for an early name that contains
  * a later placeholder has that placeholder replaced too.
  */
 private static final String  ALL_NAMES[] =
 {
  VAR_DATABASE_NAME, VAR_DATABASE_USER, VAR_DATABASE_PASSWORD,
  VAR_SCHEMA, VAR_STATEMENT_SEPARATOR, VAR_PROCEDURE_SEPARATOR,
  VAR_TABLESPACE_HOLDER, VAR_BLOB_TABLESPACE_HOLDER, VAR_SERVER_INFO_DATABASE_NAME,
  VAR_DATABASE_DESCRIPTION, VAR_DATABASE_SECRET, VAR_COMMIT_STATEMENT
 };

 private     HashMap<String, String>     mVariables = new HashMap<>();


public Variables()
{
 this(null);
}


public Variables(Map<String, String>  vSettings)
{
 setDefaults();

 if (vSettings != null)
  	mVariables.putAll(vSettings);
}


private void  setDefaults()
{
 // The map is still empty when this runs, so each default is always stored before the settings are
 // added.
 mVariables.putIfAbsent(VAR_SCHEMA, "mxcs");
 mVariables.putIfAbsent(VAR_STATEMENT_SEPARATOR, ";");
 mVariables.putIfAbsent(VAR_PROCEDURE_SEPARATOR, "/");
 mVariables.putIfAbsent(VAR_COMMIT_STATEMENT, "commit");
}


public String  getValue(String  vName)
{
 return mVariables.get(vName);
}


public String  setValue(String  vName, String  vValue)
{
 return mVariables.put(vName, vValue);
}


/** Gets all defined variable names.
  */
public String[]  getAllNames()
{
 return ALL_NAMES;
}


} // Variables
