/*
 * Adapts DatabaseOptions to the mtext store. It turns the options into context variables, names
 * the lock table and the version query, and requires schema version 32. Script names are classpath
 * resource paths built from a root folder, a folder per database type and a file prefix, both
 * chosen by the numeric type id. The create list always holds three scripts. The update list holds
 * each numbered update script with any consecutive fix scripts found on the classpath, then one
 * optional extra script.
 */
package de.dorrevia.mtext.docstore.autoinit;

import de.dorrevia.mtext.docstore.options.DatabaseOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Service for the specific data store of the mtext product.
  */
public class MTextDatabaseAdapter extends DatabaseAdapter
{
 public static final String   MTEXT_SCRIPT_ROOT = "mtextDDLScripts";
 public static final String   MTEXT_LOCK_TABLE  = "MXCSLOCKTABLE";

 private   DatabaseOptions   mDatabaseOptions = null;


public MTextDatabaseAdapter(DatabaseOptions  vOptions)
{
 mDatabaseOptions = vOptions;
}


public Context  obtainContext()
{
 return new Context(translateOptions(mDatabaseOptions));
}


public String   getLockTableName()
{
 return MTEXT_LOCK_TABLE;
}

public String  getActualVersionQuery()
{
 // If the options give no schema, that null replaces the default in Variables, so getPrefix
 // returns an empty string and the table name has no prefix.
 return "select SIDatabaseVersion from " + SQLProcessor.getPrefix(getContext()) + "MXCSServerInfo";
}

public int  getNeededVersion()
{
 return 32;
}


public boolean   isAutoCreateEnabled()
{
 return mDatabaseOptions.isAutoCreateEnabled();
}


private String  getScriptPrefix(int  vDatabaseTypeId)
{
 // Only type ids 1, 2, 3 and 6 are known; any other id fails as soon as a script name is built.
 switch (vDatabaseTypeId)
 {
  case 3:  return "SQLServer";
  case 2:  return "Oracle";
  case 1:  return "DB2";
  case 6:  return "PostgreSQL";

  default:
  	throw new IllegalArgumentException("Unknown/unsupported database type (" + vDatabaseTypeId + ").");
 } // switch
}


private String  getScriptFolder(int  vDatabaseTypeId)
{
 switch (vDatabaseTypeId)
 {
  case 3:  return "MS_SQL_Server";
  case 2:  return "Oracle";
  case 1:  return "DB2";
  case 6:  return "PostgreSQL";

  default:
  	throw new IllegalArgumentException("Unknown/unsupported database type (" + vDatabaseTypeId + ").");
 } // switch
}


/** To provide specific script names.
  */
public String   getScriptPrefix(String  vScriptRoot, int  vDatabaseTypeId)
{
 StringBuilder   aBuffer = new StringBuilder(vScriptRoot);

 // A slash is added only after a non-empty root that lacks one; root mtextDDLScripts with type 2
 // gives mtextDDLScripts/Oracle/Oracle, and file names are appended directly to that.
 if ( (aBuffer.length() > 0)
  &&  (!vScriptRoot.endsWith("/")) )
 	aBuffer.append("/");

 aBuffer.append(getScriptFolder(vDatabaseTypeId));
 aBuffer.append("/");
 aBuffer.append(getScriptPrefix(vDatabaseTypeId));
 return aBuffer.toString();
}


private static Map<String, String>   translateOptions(DatabaseOptions  vOptions)
{
 Map<String, String>  aResult = new HashMap<>();

 // These values go into Variables after its defaults are set, so even a null here replaces a
 // default; entries from getVariables are added last and override these three.
 aResult.put(Variables.VAR_DATABASE_USER, vOptions.getDatabaseUser());
 aResult.put(Variables.VAR_DATABASE_PASSWORD, vOptions.getDatabasePassword());
 aResult.put(Variables.VAR_SCHEMA, vOptions.getDatabaseSchema());

 var  aVariables = vOptions.getVariables();

 if (aVariables != null)
	aResult.putAll(aVariables);

 return aResult;
}


protected int  getDatabaseID()
{
 return mDatabaseOptions.getDatabaseId();
}


/** List and order of the scripts to create the required data base structures specific for this database type.
 * For example first the normal data tables must be created, then the temporary tables and finally at least the
 * required triggers.
  */
public Iterator<ScriptInfo>  getCreateScripts()
{
 final String             aPrefix  = getScriptPrefix(MTEXT_SCRIPT_ROOT, getDatabaseID());
 List<ScriptInfo>         aResult  = new ArrayList<>(3);

 // Only the temp tables script may be missing; all three stop at the first failing command.
 aResult.add(new ScriptInfo(aPrefix + "CreateTables.sql", true, true));
 aResult.add(new ScriptInfo(aPrefix + "CreateTempTables.sql", false, true));
 aResult.add(new ScriptInfo(aPrefix + "CreateTriggers.sql", true, true));

 return aResult.iterator();
}


public Iterator<ScriptInfo>  getUpdateScripts(long  vActualVersion, long  vRequiredVersion)
{
 final String             aPrefix  = getScriptPrefix(MTEXT_SCRIPT_ROOT, getDatabaseID());
 List<ScriptInfo>         aResult  = new ArrayList<>();

 // From version 30 to 32 this lists Update31.sql, its fixes, Update32.sql and its fixes; fix
 // numbers restart at 1 for each version and stop at the first missing number.
 for (long  aVersion = (vActualVersion + 1); aVersion <= vRequiredVersion; aVersion++)
 {
  int     aFixNbr = 1;
  String  aUpdateScriptName = aPrefix + "Update" + aVersion;

  // The main script of a version is optional, so a version without one adds no work instead of
  // failing.
  aResult.add(new ScriptInfo(aUpdateScriptName + ".sql", false, true));

  for ( ; ; )
  {
   String  aFixName = aUpdateScriptName + "-Fix" + aFixNbr + ".sql";

   if (!isExisting(aFixName))
   	break;

   aResult.add(new ScriptInfo(aFixName, false, true));
   aFixNbr++;
  } // for
 } // for

 // This final script is optional and keeps running past failing commands.
 aResult.add(new ScriptInfo(aPrefix + "AdditionalUpdate.sql", false, false));

 return aResult.iterator();
}


private boolean   isExisting(String  vFullName)
{
 try
 {
  // Uses the system class loader, the same lookup that StorageCreator uses to run scripts; an
  // IOException on close counts as not existing.
  InputStream  aStream = ClassLoader.getSystemResourceAsStream(vFullName);

  if (aStream == null)
  	return false;

  aStream.close();
  return true;
 }
 catch (IOException  vExc)
 {
  return false;
 }
}


} // MTextDatabaseAdapter
