package de.dorrevia.mtext.docstore.autoinit;

import de.dorrevia.logging.Level;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Iterator;

import javax.sql.DataSource;

/**
 * Class which implements storage creation and maintenance. Creation and update scripts are run under a lock which is
 * implemented as a special table: table creation will fail if a table with the same name already exists.
 */

public class StorageCreator
{
  /**
   * Maximum waiting period for a lock held by someone else (10 seconds). This period is measured in milliseconds.
   */
  private static final long TOTAL_TIMEOUT = (long) 10 * 1000;

  /**
   * Interval between two checks of the lock. This period is measured in milliseconds.
   */
  private static final long LOCK_CHECK_PERIOD = (long) 500;

  /**
   * Reporter for creation operations.
   */
  private ProcessReporter mReporter = null;

  /**
   * Construct the processor. The most important method is {@link #storageInitialize} which actually activates storage
   * creation.
   */
  public StorageCreator()
  {
    mReporter = null;
  }

  public void setReporter(ProcessReporter reporter)
  {
    mReporter = reporter;
  }

  /**
   * Execute all commands of a script found in the classpath.
   * 
   * @param processor Processor which actually executes the SQL commands.
   * @param context Context which defines the variables used in the script.
   * @param scriptName Resource name of the script.
   * @param isRequired Whether a missing script is an error.
   * @param stopOnError Whether a failing command aborts the script.
   * @return True if the script was processed, false if an optional script was not found.
   * @throws Exception on any failure.
   */
  @SuppressFBWarnings("SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE")
  public boolean processScript(SQLProcessor processor, Context context, String scriptName, boolean isRequired,
      boolean stopOnError) throws Exception
  {
    try {
      // The name is a classpath resource, loaded through the system class loader.
      InputStream input = ClassLoader.getSystemResourceAsStream(scriptName);
      if (input == null) {
        if (isRequired) {
          // Thrown inside the outer try, so it is also reported as a script failure before being
          // rethrown.
          throw new IOException("SQL Script '" + scriptName + "' not found in classpath.");
        }
        return false;
      }
      try {
        ScriptReader reader = new ScriptReader(input, context);
        try {
          for (String command = reader.readSQLCommand(); command != null; command = reader.readSQLCommand()) {
            int lineNum = reader.getCurrentLineNumber();
            try {
              processor.executeSQLCommand(command);
              if (mReporter != null) {
                mReporter.reportSQLSuccess(processor, context, scriptName, lineNum, command);
              }
            }
            catch (SQLException except) {
              if (mReporter != null) {
                mReporter.reportSQLFailure(processor, context, scriptName, lineNum, command, except);
              }
              // Without stopOnError the failure is only reported, the next command runs, and the
              // script still counts as processed.
              if (stopOnError) {
                throw except;
              }
            }
          }
        } finally {
          reader.close();
        }
      }
      finally {
        input.close();
      }

      if (mReporter != null) {
        mReporter.reportScriptSuccess(context, scriptName);
      }

      return true;
    }
    catch (Exception except) {
      if (mReporter != null) {
        mReporter.reportScriptFailure(context, scriptName, except);
      }
      throw except;
    }
  }

  /**
   * The central method of the class. It checks current database version and creates or updates the database if needed.
   * If the lock is held by someone else, it is checked repeatedly within {@link #TOTAL_TIMEOUT}.
   * 
   * @param processor Processor used to access the database.
   * @param context Context which defines the variables used in the scripts.
   * @param adapter Adapter which provides versions and scripts.
   * @throws Exception if database creation fails for some reason.
   */
  public void storageInitialize(SQLProcessor processor, Context context, DatabaseAdapter adapter) throws Exception
  {
    long currentVersion = processor.getCurrentDatabaseVersion();
    long expectedVersion = adapter.getNeededVersion();
    // Fast path: no lock is taken when the version already matches.
    if (currentVersion == expectedVersion) {
      return;
    }

    // Downgrades are refused.
    if (currentVersion > expectedVersion) {
      throw new SQLException("Current database version is higher than expected.");
    }

    if (mReporter != null) {
      mReporter.reportMessage(context, Level.DEBUG, "Acquiring lock ...");
    }

    if (processor.acquireLock()) {
      try {
        if (mReporter != null) {
          mReporter.reportMessage(context, Level.DEBUG, "Lock acquired.");
        }
        // Read again under the lock: another process may have finished the update between the
        // first check and lock acquisition.
        currentVersion = processor.getCurrentDatabaseVersion();
        if (currentVersion == expectedVersion) {
          return;
        }

        // 0 (no row) or -1 (query failed) means no schema yet, so the create scripts run.
        // Otherwise only versions after currentVersion are applied.
        Iterator<DatabaseAdapter.ScriptInfo> scripts = currentVersion <= 0 ? adapter.getCreateScripts()
            : adapter.getUpdateScripts(currentVersion, expectedVersion);

        while (scripts.hasNext()) {
          DatabaseAdapter.ScriptInfo script = scripts.next();
          processScript(processor, context, script.getFullName(), script.isRequired(), script.stopOnError());
        }
      } finally {
        // Released even when a script fails. A failed drop leaves the lock in place for later
        // callers.
        processor.releaseLock();
        if (mReporter != null) {
          mReporter.reportMessage(context, Level.DEBUG, "Lock released.");
        }
      }
    } else {
      // Polls every LOCK_CHECK_PERIOD (500 ms) up to TOTAL_TIMEOUT (10 s), about 20 checks. Both a
      // vanished lock and a timeout return without an error or a version check.
      // ensureStorageVersion verifies the version afterwards.
      long start = System.currentTimeMillis();
      long finish = start + TOTAL_TIMEOUT;
      if (mReporter != null) {
        mReporter.reportMessage(context, Level.DEBUG, "Lock occupied by another thread.");
      }
      while (System.currentTimeMillis() < finish) {
        if (processor.checkLock()) {
          if (mReporter != null) {
            mReporter.reportMessage(context, Level.DEBUG, "Waiting for the lock ...");
          }
          Thread.sleep(LOCK_CHECK_PERIOD);
        } else {
          return;
        }
      }
    }
  }

  /**
   * Every failure, including the version check below, surfaces as one SQLException with the
   * original as cause.
   */
  public static void ensureStorageVersion(DataSource source, DatabaseAdapter adapter, ProcessReporter reporter)
      throws SQLException
  {
    try {
      Context context = adapter.getContext();
      SQLProcessor processor = new SQLProcessor(adapter, context);
      processor.connect(source);
      try {
        int currentVersion = processor.getCurrentDatabaseVersion();
        int neededVersion = adapter.getNeededVersion();

        // Without auto-create, this method only verifies the version.
        if (adapter.isAutoCreateEnabled() && currentVersion < neededVersion) {
          StorageCreator creator = new StorageCreator();
          creator.setReporter(reporter);
          creator.storageInitialize(processor, context, adapter);
        }

        // Re-read covers scripts run here, work done by another lock holder, and a timed-out wait.
        // -1 from a failed query also fails this check.
        currentVersion = processor.getCurrentDatabaseVersion();
        if (currentVersion < neededVersion) {
          String databaseName = context.getVariable("${DATABASE_NAME}");
          throw new SQLException("Verification of the database " + databaseName + " has failed. "
              + "Invalid schema version " + currentVersion + " (expected: " + neededVersion + ").");
        }
      } finally {
        // The connection is closed whether or not initialization succeeded.
        processor.close();
      }
    }
    catch (Exception except) {
      throw new SQLException("Failed to check and/or automatically update database schema.", except);
    }
  }
}
