/*
 * Supplies the generic database auto-initialisation layer with this store's settings: a variable
 * map built from DatabaseOptions, the lock table name, the query that reads the stored schema
 * version, and the target version. It also supplies ordered lists of SQL script resources for a
 * fresh database or for an upgrade. Script names are built from a fixed root, a folder per
 * database type and a file prefix per database type. Update scripts cover each version step in
 * turn, followed by any numbered fix scripts found on the classpath.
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

public class MTextDatabaseAdapter extends DatabaseAdapter
{
  public static final String MTEXT_SCRIPT_ROOT = "mtextDDLScripts";

  public static final String MTEXT_LOCK_TABLE = "MXCSLOCKTABLE";

  private DatabaseOptions mDatabaseOptions = null;

  public MTextDatabaseAdapter(DatabaseOptions options)
  {
    mDatabaseOptions = options;
  }

  @Override
  public Context obtainContext()
  {
    return new Context(translateOptions(mDatabaseOptions));
  }

  @Override
  public String getLockTableName()
  {
    return MTEXT_LOCK_TABLE;
  }

  @Override
  public String getActualVersionQuery()
  {
    StringBuilder result = new StringBuilder();
    result.append("select SIDatabaseVersion from ");
    result.append(SQLProcessor.getPrefix(getContext()));
    result.append("MXCSServerInfo");
    return result.toString();
  }

  /**
   * StorageCreator runs scripts until the stored version equals this value, and throws if the
   * stored version is higher.
   */
  @Override
  public int getNeededVersion()
  {
    return 32;
  }

  @Override
  public boolean isAutoCreateEnabled()
  {
    return mDatabaseOptions.isAutoCreateEnabled();
  }

  private String getScriptPrefix(int databaseTypeID)
  {
    switch (databaseTypeID) {
      case 1:
        return "DB2";
      case 2:
        return "Oracle";
      case 3:
        return "SQLServer";
      case 6:
        return "PostgreSQL";
      default:
        throw new IllegalArgumentException("Unknown/unsupported database type (" + String.valueOf(databaseTypeID)
            + ").");
    }
  }

  private String getScriptFolder(int databaseTypeID)
  {
    switch (databaseTypeID) {
      case 1:
        return "DB2";
      case 2:
        return "Oracle";
      case 3:
        return "MS_SQL_Server";
      case 6:
        return "PostgreSQL";
      default:
        throw new IllegalArgumentException("Unknown/unsupported database type (" + String.valueOf(databaseTypeID)
            + ").");
    }
  }

  /**
   * A slash is added only between a non-empty root and the folder. For example,
   * ("mtextDDLScripts", 3) gives "mtextDDLScripts/MS_SQL_Server/SQLServer", to which file names
   * such as "CreateTables.sql" are appended directly.
   */
  public String getScriptPrefix(String scriptRoot, int databaseTypeID)
  {
    StringBuilder result = new StringBuilder(scriptRoot);
    if (result.length() > 0 && !scriptRoot.endsWith("/")) {
      result.append("/");
    }
    result.append(getScriptFolder(databaseTypeID));
    result.append("/");
    result.append(getScriptPrefix(databaseTypeID));
    return result.toString();
  }

  /**
   * Entries from getVariables are added last, so a key equal to one of the three fixed
   * placeholders replaces that value. Null values are kept, and ScriptReader then deletes the
   * placeholder instead of replacing it.
   */
  private static Map<String, String> translateOptions(DatabaseOptions options)
  {
    Map<String, String> result = new HashMap<String, String>();
    result.put("${DATABASE_USER}", options.getDatabaseUser());
    result.put("${DATABASE_PASSWORD}", options.getDatabasePassword());
    result.put("${SCHEMA}", options.getDatabaseSchema());
    Map<String, String> variables = options.getVariables();
    if (variables != null) {
      result.putAll(variables);
    }
    return result;
  }

  protected int getDatabaseID()
  {
    return mDatabaseOptions.getDatabaseId();
  }

  @Override
  public Iterator<ScriptInfo> getCreateScripts()
  {
    String prefix = getScriptPrefix(MTEXT_SCRIPT_ROOT, getDatabaseID());
    List<ScriptInfo> result = new ArrayList<ScriptInfo>(3);
    result.add(new ScriptInfo(prefix + "CreateTables.sql", true, true));
    result.add(new ScriptInfo(prefix + "CreateTempTables.sql", false, true));
    result.add(new ScriptInfo(prefix + "CreateTriggers.sql", true, true));
    return result.iterator();
  }

  /**
   * For current 30 and needed 32, the list is Update31.sql, Update31-Fix1.sql, Update31-Fix2.sql
   * and so on while they exist, then the same pattern for Update32, and finally
   * AdditionalUpdate.sql. When current is not below needed, only AdditionalUpdate.sql is returned.
   */
  @Override
  public Iterator<ScriptInfo> getUpdateScripts(long currentVersion, long neededVersion)
  {
    String prefix = getScriptPrefix(MTEXT_SCRIPT_ROOT, getDatabaseID());
    List<ScriptInfo> result = new ArrayList<ScriptInfo>();
    for (long version = currentVersion + 1; version <= neededVersion; version++) {
      String updateScriptName = prefix + "Update" + String.valueOf(version);
      result.add(new ScriptInfo(updateScriptName + ".sql", false, true));
      int index = 1;
      // Fix scripts are probed in consecutive order, and the first missing number ends the search,
      // so a gap hides any later fixes.
      while (true) {
        String fixScriptName = updateScriptName + "-Fix" + String.valueOf(index) + ".sql";
        if (!isExisting(fixScriptName)) {
          break;
        }
        result.add(new ScriptInfo(fixScriptName, false, true));
        ++index;
      }
    }
    result.add(new ScriptInfo(prefix + "AdditionalUpdate.sql", false, false));
    return result.iterator();
  }

  /**
   * This uses the system class loader, as StorageCreator.processScript does, so a script found
   * here can also be opened when it is run. A failure to close the stream counts as not existing.
   */
  private boolean isExisting(String scriptName)
  {
    try {
      InputStream input = ClassLoader.getSystemResourceAsStream(scriptName);
      if (input == null) {
        return false;
      } else {
        input.close();
        return true;
      }
    } catch (IOException exc) {
      return false;
    }
  }

}
