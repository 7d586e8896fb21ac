package de.dorrevia.mtext.docstore.autoinit;

import de.dorrevia.logging.Level;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Iterator;

import javax.sql.DataSource;

/** Controller for checking and creating the storage.
  */
public class StorageCreator
{
 /**
  * Milliseconds: a process without the lock polls every 0.5 s for at most 10 s.
  */
 private static final long    TOTAL_TIMEOUT = 10000;
 private static final long    LOCK_CHECK_PERIOD = 500;

 private     ProcessReporter    mReporter = null;


public StorageCreator()
{
 mReporter = null;
}


public void   setReporter(ProcessReporter  vReporter)
{
 mReporter = vReporter;
}


/** Executes the SQL commands of a database script.
 * @param vIsRequired Indicator whether the script resource must exist. If it can't be opened, an IOException
 * is thrown.
 * @return Indicator whether the resource could be opened. If vIsRequired is false and this indicator is false,
 * the resource was not existing.
 * @exception  Exception  Failure during executing this script file.
 */
@SuppressFBWarnings("SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE")
public boolean   processScript(SQLProcessor  vProcessor, Context  vContext,
	String  vScriptName, boolean  vIsRequired, boolean  vStopOnError)
 throws Exception
{
 try
 {
  // Looked up through the system class loader.
  InputStream  aStream = ClassLoader.getSystemResourceAsStream(vScriptName);

  if (aStream == null)
  {
   if (vIsRequired)
	throw new IOException("SQL Script '" + vScriptName + "' not found in classpath.");

   return false;
  }

  try
  {
   ScriptReader  aScriptReader = new ScriptReader(aStream, vContext);

   try
   {
    for (String  aSQLCommand = aScriptReader.readSQLCommand(); aSQLCommand != null;
   	aSQLCommand = aScriptReader.readSQLCommand())
    {
     // Line number of the command's last line, as counted by ScriptReader.
     int  aRowNumber = aScriptReader.getCurrentLineNumber();
     
     try
     {
      vProcessor.executeSQLCommand(aSQLCommand);

      if (mReporter != null)
	mReporter.reportSQLSuccess(vProcessor, vContext, vScriptName, aRowNumber, aSQLCommand);
     }
     catch (SQLException  vExc)
     {
      if (mReporter != null)
	mReporter.reportSQLFailure(vProcessor, vContext, vScriptName, aRowNumber, aSQLCommand, vExc);

      // With stopOnError false, a failing command is only reported and the script goes on.
      if (vStopOnError)
	throw vExc;
     } // try
    } // for
   }
   finally
   {
    aScriptReader.close();
   }
  }
  finally
  {
   aStream.close();
  } // try/finally

  if (mReporter != null)
  	mReporter.reportScriptSuccess(vContext, vScriptName);

  return true;
 }
 catch (Exception  vExc)
 {
  // Any failure is reported once as a script failure and rethrown, so the caller sees the original
  // exception.
  if (mReporter != null)
  	mReporter.reportScriptFailure(vContext, vScriptName, vExc);

  throw vExc;
 } // try/catch
}


/** Triggers the creation or update of the storage schema.
 * @exception  SQLException   Current storage version contradicts with the expected one.
  */
public void   storageInitialize(SQLProcessor  vProcessor, Context  vContext, DatabaseAdapter  vAdapter)
 throws Exception
{
 long     aCurrentVersion = vProcessor.getCurrentDatabaseVersion();
 long     aExpectedVersion = vAdapter.getNeededVersion();

 if (aCurrentVersion == aExpectedVersion)
 	return;

 if (aCurrentVersion > aExpectedVersion)
 	throw new SQLException("Current database version is higher than expected.");

 // Unlike processScript, this method needs a reporter set; mReporter is used here without a null
 // check.
 mReporter.reportMessage(vContext, Level.DEBUG, "Acquiring lock ...");
 
 if (vProcessor.acquireLock())
 {
  try
  {
   mReporter.reportMessage(vContext, Level.DEBUG, "Lock acquired.");

   // After acquiring a lock the database version has to be read again to check if another process has already created the storage.

   aCurrentVersion = vProcessor.getCurrentDatabaseVersion();

   if (aCurrentVersion == aExpectedVersion)
   	return;

   // Version 0 (no row) or -1 (query failed) selects the create scripts; otherwise updates run
   // from the next version on.
   Iterator<DatabaseAdapter.ScriptInfo>  aScripts = ( (aCurrentVersion <= 0)?
	vAdapter.getCreateScripts() : vAdapter.getUpdateScripts(aCurrentVersion, aExpectedVersion) );

   while (aScripts.hasNext())
   {
    DatabaseAdapter.ScriptInfo  aScript = aScripts.next();

    processScript(vProcessor, vContext, aScript.getFullName(), aScript.isRequired(), aScript.stopOnError());
   } // while
  }
  finally
  {
   // The lock table is dropped even when a script fails, so waiting processes are not left
   // waiting.
   vProcessor.releaseLock();
   mReporter.reportMessage(vContext, Level.DEBUG, "Lock released.");
  } // try/finally
 }
 else
 {
  // Without the lock, this waits until the holder drops the lock table or the timeout passes; the
  // version is checked afterwards by the caller.
  long    aStart = System.currentTimeMillis();
  long    aFinish = aStart + TOTAL_TIMEOUT;

  mReporter.reportMessage(vContext, Level.DEBUG, "Lock occupied by another thread.");

  while ( (System.currentTimeMillis() < aFinish)
   &&     (vProcessor.checkLock()) )
  {
   mReporter.reportMessage(vContext, Level.DEBUG, "Waiting for the lock ...");
   Thread.sleep(LOCK_CHECK_PERIOD);
  } // while
 } // if
}


/** Creates/checks the storage if necessary.
 * @exception  SQLException  Failed to check or to update/create the database schema.  
  */
public static void  ensureStorageVersion(DataSource  vDataSource,
	DatabaseAdapter  vAdapter, ProcessReporter  vReporter)
 throws SQLException
{
 try
 {
  Context         aContext   = vAdapter.getContext();
  SQLProcessor    aProcessor = new SQLProcessor(vAdapter, aContext);

  aProcessor.connect(vDataSource);

  try
  {
   int      anActualVersion = aProcessor.getCurrentDatabaseVersion();
   int      aNeededVersion = vAdapter.getNeededVersion();

   if (vAdapter.isAutoCreateEnabled())
   {
    // Only a lower version starts the initialization; a higher version also passes the final check
    // below.
    if (anActualVersion < aNeededVersion)
    {
     StorageCreator  aCreator = new StorageCreator();

     aCreator.setReporter(vReporter);
     aCreator.storageInitialize(aProcessor, aContext, vAdapter);
    } // if
   } // if

   // Read again, because the storage may have been created here or by the process that held the
   // lock.
   anActualVersion = aProcessor.getCurrentDatabaseVersion();

   if (anActualVersion < aNeededVersion)
   {
    String  aDatabaseName = aContext.getVariable(Variables.VAR_DATABASE_NAME);

    throw new SQLException("Verification of the database " + aDatabaseName
   	+ " has failed. Invalid schema version " + anActualVersion
   	+ " (expected: " + aNeededVersion + ").");
   } // if
  }
  finally
  {
   aProcessor.close();
  } // try/finally
 }
 catch (Exception  vExc)
 {
  // Every failure, including the version check above, is wrapped in one SQLException.
  throw new SQLException("Failed to check and/or automatically update database schema.", vExc);
 }
}


} // StorageCreator
