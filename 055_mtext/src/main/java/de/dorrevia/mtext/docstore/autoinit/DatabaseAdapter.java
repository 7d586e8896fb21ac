package de.dorrevia.mtext.docstore.autoinit;

import java.util.Iterator;

/** Service for specific database actions like check/create storage and modify storage.
 * May depend on the implemented storage and product version.
 */
public abstract class DatabaseAdapter
{
 private   Context   mContext = null;

public DatabaseAdapter()
{
}

public Context  getContext()
{
 // Built on first use and then kept for all later calls.
 if (mContext == null)
 	mContext = obtainContext();
 return mContext;
}


abstract public boolean   isAutoCreateEnabled();
abstract public String    getLockTableName();
abstract public String    getActualVersionQuery();

abstract public int   getNeededVersion();

abstract public Context  obtainContext();
abstract public Iterator<ScriptInfo>  getCreateScripts();
/**
 * Yields the scripts that bring the storage from fromVersion up to toVersion, in execution order.
 */
abstract public Iterator<ScriptInfo> getUpdateScripts(long  fromVersion, long  toVersion);


/** Descriptor for a (full) SQL script resource to execute.
  */
public static class ScriptInfo
{
  private     String   mFullName  = null;
  private     boolean  mIsRequired = true;
  private     boolean  mStopOnError = true;


  /**
   * isRequired: the resource must exist. stopOnError: a failing SQL command ends the whole script.
   */
  public ScriptInfo(String fullName, boolean  isRequired, boolean  stopOnError)
  {
   mFullName  = fullName;
   mIsRequired = isRequired;
   mStopOnError = stopOnError;
  }

  public String  getFullName()
  {
   return mFullName;
  }

  public boolean  isRequired()
  {
   return mIsRequired;
  }

  public boolean  stopOnError()
  {
   return mStopOnError;
  }
} // ScriptInfo


} // DatabaseAdapter
