package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.docstore.model.DocumentUser;
import de.dorrevia.mtext.docstore.options.DatabaseOptions;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidDocumentNameException;
import de.dorrevia.mtext.util.compression.zip.ZipCompressor;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.debug.ILogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * Common functionality of a database. The common database layer runs on top of
 * a DatabaseConnection.
 * 
 * All queries are put into prepared statements.
 */
@SuppressFBWarnings("SECSQLIJDBC")
public abstract class CommonDatabase {

  protected static final String UNKNOWN_LOCALE = "*";

  protected static final String STRING_ENCODING = "UTF-8";

  protected static final String DEFAULT_DATABASE_PREFIX = "";

  protected static final String DATABASE_PREFIX_DELIMITER = ".";

  protected static final int DEFAULT_BUFFER_SIZE = 2048;

  public static enum SQLExceptionType {
    /**
     * RECORD_ALREADY_EXISTS lets callers pass this type to suppress logging of expected
     * duplicate-key failures.
     */
    UNKNOWN,
    RECORD_ALREADY_EXISTS
  };

  /**
   * The database table prefix (for multiple databases in one physical database
   * instance). The suffix is the table name. The prefix is normally empty (the
   * tabl name does not get a prefix).
   */
  protected String mDatabasePrefix = DEFAULT_DATABASE_PREFIX;

  /**
   * The database schema to use in queries to tables (variable STORAGE). Is null
   * if not set. If mDatabasePrefix is set, the mDatabaseSchema is set too and
   * is derived based on mDatabasePrefix by removing the appended .
   */
  protected String mDatabaseSchema = null;

  protected DatabaseConnection mConnection;
  protected ZipCompressor mCompressor;
  protected byte[] mReadBuffer;

  private ILogger mLog;

  private DatabaseInformation mDatabaseInformation;

  /**
   * Constructor of the database. Uses a DatabaseConnection base on the parameter.
   * @param dataSource The DataSource object that provides the connection.
   * @param log Optional ILogger or null if not wanted.
   */
  protected CommonDatabase(final DataSource dataSource, final ILogger log) {
    mLog = log;
    mCompressor = new ZipCompressor();
    mReadBuffer = new byte[DEFAULT_BUFFER_SIZE];
    // The factory method is called from the constructor, so an override runs before the subclass's
    // own field initializers.
    mConnection = createDatabaseConnection(dataSource, mLog);
  }

  /**
   * Constructor of the database. Uses a given DatabaseConnection.
   * @param connection The DatabaseConnection that provides the connection.
   * @param log An optional ILogger or null if not wanted.
   */
  protected CommonDatabase(final DatabaseConnection connection, final ILogger log) {
    mLog = log;
    mCompressor = new ZipCompressor();
    mReadBuffer = new byte[DEFAULT_BUFFER_SIZE];
    // The given connection is used as is; createDatabaseConnection is not called here.
    mConnection = connection;
  }

  public void log(final int priority, final String message) {
    if (mLog != null) {
      mLog.log(priority, message);
    }
  }

  public void log(final int priority, final String message, final Throwable failure) {
    if (mLog != null) {
      mLog.log(priority, message, failure);
    }
  }

  // --------------------------------
  // -- Connection relevant methods --
  // --------------------------------

  /**
   * @see DatabaseConnection#connect()
   */
  public void connect() throws ConnectionException {
    mConnection.connect();
  }

  /**
   * @see DatabaseConnection#disconnect()
   */
  public void disconnect() throws ConnectionException, TransactionException {
    mConnection.disconnect();
  }

  /**
   * @see DatabaseConnection#isConnected()
   */
  public boolean isConnected() throws ConnectionException {
    return mConnection.isConnected();
  }

  /**
   * @see DatabaseConnection#checkConnection()
   */
  protected void checkConnection() throws ConnectionException {
    mConnection.checkConnection();
  }

  /**
   * Return the table prefix.
   * @return The table prefix.
   * @see #setDatabasePrefix
   */
  public String getDatabasePrefix() {
    return mDatabasePrefix;
  }

  public String getDatabaseSchema() {
    return mDatabaseSchema;
  }

  /**
   * Set the database prefix. The prefix contains the schema name and a dot
   * separator, e.g. mydb. If the dot is missing, it is appended.
   * @param prefix The database schema to use, e.g. mydb. If null or empty, no
   * schema is set.
   */
  public void setDatabasePrefix(String prefix) {
    // Examples: "mydb" and "mydb." both give prefix "mydb." and schema "mydb"; "" gives prefix ""
    // and no schema; null stores null in both fields.
    if (prefix == null) {
      mDatabasePrefix = null;
      mDatabaseSchema = null;
    } // if
    else if (prefix.length() <= 0) {
      mDatabasePrefix = prefix;
      mDatabaseSchema = null;
    } // else if
    else {
      if (prefix.endsWith(DATABASE_PREFIX_DELIMITER)) {
        mDatabasePrefix = prefix;
        mDatabaseSchema = prefix.substring(0, prefix.length() - DATABASE_PREFIX_DELIMITER.length());
      } // if
      else {
        mDatabaseSchema = prefix;
        prefix = prefix + DATABASE_PREFIX_DELIMITER;
        mDatabasePrefix = prefix;
      } // if
    } // if
  }

  // ------------------------------
  // -- Transaction relevant methods --
  // ------------------------------

  /**
   * Start a transaction with a specific isolation level.
   * @param isolationLevel transaction isolation level.
   * @return true if transaction started.
   * @throws ConnectionException Unable to connect / unable to get Connection.
   * @throws TransactionException Transaction failed / is already running.
   */
  public boolean startTransaction(final TransactionIsolationLevel isolationLevel)
      throws ConnectionException, TransactionException {
    return mConnection.startTransaction(isolationLevel);
  }

  public void commitTransaction() throws ConnectionException, TransactionException {
    mConnection.commitTransaction();
  }

  public void rollbackTransaction() throws ConnectionException, TransactionException {
    mConnection.rollbackTransaction();
  }

  public void closeTransaction(final boolean commit) throws ConnectionException, TransactionException {
    mConnection.closeTransaction(commit);
  }

  /**
   * @see DatabaseConnection#isTransactionRunning()
   */
  public boolean isTransactionRunning() throws TransactionException {
    return mConnection.isTransactionRunning();
  }

  // ------------------------------------------
  // -- SQLException handling related methods --
  // ------------------------------------------

  public void handleSQLExceptionCarefully(final SQLException except, SQLExceptionType... suppressLogging)
      throws NotAllowedException, SeriousStorageException {
    // Logs unless the exception's type is among suppressLogging, then always throws.
    logSqlException(except, suppressLogging);
    throw new SqlExecutionException("Database failed.", except);
  }

  /**
   * Ignores suppressLogging and always logs with the full stack trace before throwing.
   */
  public void handleSeriousSQLException(SQLException except, SQLExceptionType... suppressLogging)
      throws SeriousStorageException {
    if (mLog != null) {
      mLog.log(2, "SQL exception.", except);
    }

    throw new SqlExecutionException("Database failed.", except);
  }

  /**
   * Returns true if the database exception is caused by a string truncation.
   * The default implementation returns false. Derived classes should overwrite
   * this method if they want special handling of string truncation exceptions.
   * 
   * @param except The SQLException reported by the database.
   * @return true if the exception is caused by a string truncation.
   */
  protected boolean isStringTruncation(SQLException except) {
    return false;
  }

  /**
   * Get a database connection. The connection is checked first.
   * @return The connection.
   * @throws SeriousStorageException Connect failed or the connection is not a valid connection.
   */
  public Connection getJDBConnection() throws SeriousStorageException {
    // The connection is checked before the JDBC connection is handed out.
    mConnection.checkConnection();
    return mConnection.getJDBConnection();
  }

  // ------------------------------------
  // -- Prepared statement related methods --
  // ------------------------------------

  /**
   * Set a string field with a possible null value. It uses setNull method if
   * null is passed as value !
   * @param prepared PreparedStatement to add the parameter to.
   * @param paramIndex Index of parameter to set.
   * @param value Value to set. Can be null.
   * @param type Type of target field e.g. java.sql.Types.VARCHAR.
   * @throws SQLException Unable to set parameter value.
   * @throws SeriousStorageException Connect failed or the connection is not a valid connection.
   */
  protected void setStringParameter(PreparedStatement prepared, int paramIndex, final String value, final int type)
      throws SQLException, SeriousStorageException {
    if (value == null) {
      prepared.setNull(paramIndex, type);
    } // if
    else {
      prepared.setString(paramIndex, value);
    } // else
  }

  /**
   * Set a string field with a possible null value. It uses setNull method if
   * null is passed as value !
   * @param prepared PreparedStatement to add the parameter to.
   * @param paramIndex Index of parameter to set.
   * @param value Value to set. Can be null.
   * @throws SQLException Unable to set parameter value.
   * @throws SeriousStorageException Connect failed or the connection is not a valid connection.
   */
  protected void setStringParameter(PreparedStatement prepared, int paramIndex, final String value)
      throws SQLException, SeriousStorageException {
    setStringParameter(prepared, paramIndex, value, Types.VARCHAR);
  }

  /**
   * Reads until end of stream and decodes the bytes as UTF-8; a null stream gives null.
   */
  protected String readString(final InputStream input) throws IOException {
    if (input == null) {
      return null;
    }

    ByteArrayOutputStream output = new ByteArrayOutputStream();

    // All calls on one instance share mReadBuffer, so concurrent calls on the same object must not
    // overlap.
    try {
      int readSize = input.read(mReadBuffer);

      while (readSize >= 0) {
        output.write(mReadBuffer, 0, readSize);
        readSize = input.read(mReadBuffer);
      }

      return output.toString(STRING_ENCODING);
    }
    finally {
      output.close();
    }
  }

  /**
   * Return an empty string or a string wit a given max. length.
   * @param length The length of the string to build. Should be 0 or greater.
   * @return The String build.
   */
  protected static String getEmptyString(final int length) {
    // Despite the name, the result is made of spaces: length 3 gives "   ", and zero or a negative
    // length gives "".
    if (length <= 0) {
      return "";
    }

    StringBuffer temp = new StringBuffer(length);

    for (int index = 0; index < length; index++) {
      temp.append(' ');
    }

    return temp.toString();
  }

  // ------------------------------------
  // -- Database information methods --
  // ------------------------------------

  public DatabaseInformation getDatabaseInformation() throws SeriousStorageException {
    // The information is read once and cached; writeRepositoryURL clears the cache so that the
    // next call reads it again.
    if (mDatabaseInformation == null) {
      try {
        mDatabaseInformation = readDatabaseInformation();
      }
      catch (SeriousStorageException except)
      {
        Debug.message("Unable to read DatabaseInformation: " + except.getMessage(), 2);
        throw except;
      }
      catch (SQLException except) {
        Debug.message("Unable to read DatabaseInformation: " + except.getMessage(), 2);
        // Always throws, so the method never returns a null cache after a failed read.
        handleSeriousSQLException(except);
      }
    }

    return mDatabaseInformation;
  }

  public DatabaseInformation tryGetDatabaseInformation() {
    try {
      DatabaseInformation databaseInformation = getDatabaseInformation();
      return databaseInformation;
    }
    catch (SeriousStorageException except) {
      Debug.message("Unable to read DatabaseInformation - using defaults. Exception: " + except.getMessage(), 2);
      return createDefaultDatabaseInformation();
    }
  }

  public Date getLatestActivationTime() throws SeriousStorageException {

    boolean commit = false;

    connect();
    try {
      startTransaction(TransactionIsolationLevel.COMMITTED_READ);

      try {
        Date resultDate = null;
        try (
            PreparedStatement prepared = getJDBConnection().prepareStatement(
                "select SILatestActivationDate from " + getDatabasePrefix() + "MXCSServerInfo")) {
          try (ResultSet result = prepared.executeQuery()) {
            if (result.next()) {
              Timestamp timestamp = result.getTimestamp(1);
              resultDate = timestamp;
              commit = true;
            } // if
            else {
              // Thrown outside the SQLException catch, so it reaches the caller unchanged, and
              // commit stays false, so the transaction is closed without commit.
              throw new SeriousStorageException("Table " + "MXCSServerInfo"
                  + " contains no data about the latest activation.");
            } // else
          } // try
        } // try
        // A NULL activation date is reported as the epoch, new Date(0), never as null.
        return resultDate == null ? new Date(0) : resultDate;
      } // try
      catch (SQLException except) {
        handleSeriousSQLException(except);
      } // try
      finally {
        closeTransaction(commit);
      } // catch
    } // try
    finally {
      disconnect();
    } // finally

    // Reached only if handleSeriousSQLException returns, which it never does because it always
    // throws; the return keeps the compiler satisfied.
    return new Date(0);
  }

  /**
   * Reads the repository URL which informs the software that is reading from
   * this database about the source repository.
   * @return repository URL if defined or null.
   * @throws SeriousStorageException in case of database errors.
   */
  public String readRepositoryUrl() throws SeriousStorageException {
    boolean commit = false;

    connect();
    try {
      startTransaction(TransactionIsolationLevel.COMMITTED_READ);

      try {
        String resultURL = null;
        try (
            PreparedStatement prepared = getJDBConnection().prepareStatement(
                "select SIREPOSITORYURL from " + getDatabasePrefix() + "MXCSServerInfo")) {

          try (ResultSet result = prepared.executeQuery()) {
            if (result.next()) {
              resultURL = result.getString(1);
              commit = true;
            } // if
            else {
              // An empty table is an error here, whereas a NULL URL in an existing row is returned
              // as null.
              throw new SeriousStorageException("Table " + "MXCSServerInfo"
                  + " contains no data about the repository URL.");
            } // else
          }
        } // try
        return resultURL;
      } // try
      catch (SQLException except) {
        handleSeriousSQLException(except);
      } // try
      finally {
        closeTransaction(commit);
      } // catch
    } // try
    finally {
      disconnect();
    } // finally

    // Reached only if handleSeriousSQLException returns, which it never does because it always
    // throws.
    return null;

  }

  /**
   * Reads a secret - a string in the form of a UUID - from the database (table
   * MXCSServerInfo).
   * If there is none, a random secret is created and stored in the database.
   * @return The secret stored in the data base table MXCSServerInfo column
   *         SISECRET. Null if not defined.
   * @throws SeriousStorageException in case of database errors.
   */
  private String readSecret() throws SeriousStorageException {
    connect();
    String resultSecret = null;
    boolean retry = false;
    try {
      startTransaction(TransactionIsolationLevel.COMMITTED_READ);

      try {
        resultSecret = readSecretValue();
        if (resultSecret == null || resultSecret.isEmpty()) {
          UUID uuid = UUID.randomUUID();
          try (
              PreparedStatement update = getJDBConnection().prepareStatement(
                  "update " + getDatabasePrefix() + "MXCSServerInfo set SISECRET=? where SISECRET is null or SISECRET=?")) {

            update.setString(1, uuid.toString());
            update.setString(2, "");
            // another writer may have set the secret meanwhile; read it again then
            int updated = update.executeUpdate();
            // Exactly one changed row means this call's UUID is now the stored secret; any other
            // count sets retry, which reads back whatever the table now holds.
            if (updated == 1) {
              resultSecret = uuid.toString();
            }
            else {
              retry = true;
            }
          }
        }
      } // try
      catch (SQLException except) {
        // A failure while reading or claiming the secret is only logged as a message and leaves
        // resultSecret as read so far, and the transaction below is still closed with commit.
        if (mLog != null) {
          // only the message is logged, without the exception stack trace
          mLog.log(3, except.getMessage());
        } // if
      } // catch
      finally {
        closeTransaction(true);
      } // finally
      // The re-read runs in a fresh transaction after the first one is closed, so it sees a secret
      // committed by the other writer.
      if (retry) {
        startTransaction(TransactionIsolationLevel.COMMITTED_READ);
        try {
          resultSecret = readSecretValue();
        } // try
        catch (SQLException except) {
          handleSeriousSQLException(except);
        }
        finally {
          closeTransaction(true);
        } // finally
      }
    } // try
    finally {
      disconnect();
    } // finally

    // Blank values are reported as null, so callers never get an empty or whitespace-only secret.
    return resultSecret != null && !resultSecret.isBlank() ? resultSecret : null;
  }

  // service method for readSecret
  private String readSecretValue() throws SQLException, SeriousStorageException {
    // Only the first row is read; an empty table gives null, just like a NULL column.
    try (
        PreparedStatement prepared = getJDBConnection().prepareStatement(
            "select SISECRET from " + getDatabasePrefix() + "MXCSServerInfo")) {
      try (ResultSet result = prepared.executeQuery()) {
        if (result.next()) {
          return result.getString(1);
        }
      }
    }
    return null;
  }

  private DatabaseInformation createDefaultDatabaseInformation() {
    try {
      connect();
      try
      {
        DatabaseMetaData meta = getJDBConnection().getMetaData();

        String hostName = meta.getURL() + ":" + getDatabasePrefix();

        return new DatabaseInformation(hostName, hostName, "", 0, 0, 0);
      }
      catch (SQLException except) {
        Debug.message("Unable to read DatabaseInformation: " + except.getMessage(), 2);
      }
      finally {
        disconnect();
      }
    }
    catch (SeriousStorageException except) {
      Debug.message("Unable to read DatabaseInformation: " + except.getMessage(), 2);
    }

    // Used when even the metadata cannot be read; the secret is left out in both fallbacks.
    return new DatabaseInformation("unknown", "unknown", "", 0, 0, 0);
  }

  /**
   * Read the information in the first record.
   * @throws SeriousStorageException in case of database errors.
   * @throws SQLException in case of database errors.
   */
  public DatabaseInformation readDatabaseInformation() throws SeriousStorageException, SQLException {
    connect();
    try {
      String secret = null;
      // readSecret opens and closes its own transactions, so it has to finish before this method
      // starts its transaction; any failure leaves the secret null.
      try {
        secret = readSecret();
      }
      catch (final Exception ex) {
        // the secret is optional, failures are ignored
      }
      startTransaction(TransactionIsolationLevel.COMMITTED_READ);

      try {
        DatabaseInformation databaseInfo;
        try (
            PreparedStatement prepared = getJDBConnection().prepareStatement(
                "select SIGUID, SIServer, SIDescription, SIDatabaseVersion, SIUncommittedPackages, SIUseActivationPackages from " + getDatabasePrefix() + "MXCSServerInfo")) {

          try (ResultSet result = prepared.executeQuery()) {
            if (result.next()) {
              databaseInfo = new DatabaseInformation(result.getString(1), result.getString(2), result.getString(3), result.getInt(4), result.getInt(5), result.getInt(6), secret);
            } // if
            else {
              throw new SeriousStorageException("Table "
                  + "MXCSServerInfo" + " contains no data.");
            } // else
          }
        } // try

        // a GUID that does not start with a hex digit is replaced by a new one
        String guid = databaseInfo.getGUID();
        // An empty GUID, or one whose first character is not a hex digit, is replaced by a random
        // UUID and written back in this same transaction; a UUID string always starts with a hex
        // digit, so the next read keeps it.
        if (guid.length() == 0 || Character.digit(guid.charAt(0), 16) == -1) {
          UUID uuid = UUID.randomUUID();

          DatabaseInformation result = new DatabaseInformation(
              uuid.toString(), databaseInfo.getDatabaseName(),
              databaseInfo.getDescription(), databaseInfo.getSchemaVersion(),
              databaseInfo.getAllowUncommitted(), databaseInfo.getUseActivationPackages(), secret);
          internalUpdateDatabaseInformation(result);
          return result;
        }
        return databaseInfo;
      } // try
      finally {
        closeTransaction(true);
      } // catch
    } finally {
      disconnect();
    } // finally
  }

  public void updateDatabaseInformation(DatabaseInformation information)
      throws SeriousStorageException,
      SQLException {
    connect();
    try {
      startTransaction(TransactionIsolationLevel.COMMITTED_READ);

      try {
        internalUpdateDatabaseInformation(information);
      } // try
      finally {
        closeTransaction(true);
      } // catch
    } finally {
      disconnect();
    } // finally
  }

  private void internalUpdateDatabaseInformation(DatabaseInformation information)
      throws SeriousStorageException,
      SQLException {
    // The update has no where clause and so rewrites every row of MXCSServerInfo; all readers here
    // likewise use only the first row.
    try (
        PreparedStatement update = getJDBConnection().prepareStatement(
            "update " + getDatabasePrefix() + "MXCSServerInfo set "
                + "SIGUID = ?, SIServer = ?, SIDescription = ?, SIDatabaseVersion = ?, SIUncommittedPackages = ?, SIUseActivationPackages = ?")) {

      update.setString(1, information.getGUID());
      update.setString(2, information.getDatabaseName());
      update.setString(3, information.getDescription());
      update.setLong(4, information.getSchemaVersion());
      update.setLong(5, information.getAllowUncommitted());
      update.setLong(6, information.getUseActivationPackages());
      update.execute();
    }
  }

  /**
   * Writes the latest activation time.
   * @param date The activation time. Can be null.
   * @throws SeriousStorageException in case of database errors.
   */
  public void writeLatestActivationTime(Date date) throws SeriousStorageException {
    // Commit becomes true only after the update has executed, so a failed update is closed without
    // commit.
    boolean commit = false;

    connect();
    try {
      startTransaction(TransactionIsolationLevel.COMMITTED_READ);

      try {

        try (
            PreparedStatement update = getJDBConnection().prepareStatement(
                "update " + getDatabasePrefix() + "MXCSServerInfo set "
                    + "SILatestActivationDate = ?")) {
          // A null date stores NULL, which getLatestActivationTime reports as the epoch.
          setDateParameter(update, 1, date);
          update.execute();
          commit = true;
        } // try
      } // try
      catch (SQLException except) {
        handleSeriousSQLException(except);
      } // try
      finally {
        closeTransaction(commit);
      } // finally
    } // try
    finally {
      disconnect();
    } // finally
  }

  /**
   * Writes the repository URL which informs the software that is reading from
   * this database about the source repository.
   * @throws SeriousStorageException in case of database errors.
   */
  public void writeRepositoryURL(String url) throws SeriousStorageException {
    boolean commit = false;

    connect();
    try {
      startTransaction(TransactionIsolationLevel.COMMITTED_READ);

      try {
        try (
            PreparedStatement update = getJDBConnection().prepareStatement(
                "update " + getDatabasePrefix() + "MXCSServerInfo set SIREPOSITORYURL = ?")) {

          setStringParameter(update, 1, url);
          update.execute();
          commit = true;
          // Dropping the cache makes the next getDatabaseInformation call read the table again.
          mDatabaseInformation = null;
        } // try
      } // try
      catch (SQLException except) {
        handleSeriousSQLException(except);
      } // try
      finally {
        closeTransaction(commit);
      } // finally
    } // try
    finally {
      disconnect();
    } // finally
  }

  public void setLog(final ILogger log) {
    mLog = log;
  }

  /**
   * Framework method to construct a DatabaseConnection.
   * @param dataSource The DataSource object that provides the connection.
   * @param log Optional ILogger or null if not wanted.
   * @return The created DatabaseConnection object.
   */
  protected DatabaseConnection createDatabaseConnection(final DataSource dataSource, final ILogger log) {
    return new DatabaseConnection(dataSource, log);
  }

  public void setOptions(final DatabaseOptions options) {
    // default implementation does nothing
  }

  protected static void setUserParameter(PreparedStatement prepared, int paramIndex, DocumentUser user)
      throws SQLException {
    if (user == null) {
      prepared.setNull(paramIndex, Types.VARCHAR);
    }
    else {
      prepared.setString(paramIndex, user.getGuid());
    }
  }

  protected static void setDateParameter(PreparedStatement prepared, int paramIndex, Date date)
      throws SQLException {
    if (date == null) {
      // Null dates are bound as SQL NULL with type DATE.
      prepared.setNull(paramIndex, Types.DATE);
    }
    else {
      // A Timestamp is bound as is, keeping its nanoseconds; any other Date is converted with the
      // same milliseconds.
      prepared.setTimestamp(paramIndex,
          (date instanceof Timestamp) ? (Timestamp) date : new Timestamp(date.getTime()));
    }
  }

  protected static void setDocumentNameParameter(PreparedStatement prepared, int paramIndex, DocumentName name)
      throws SQLException {
    if (name == null) {
      prepared.setNull(paramIndex, Types.VARCHAR);
    } // if
    else {
      prepared.setString(paramIndex, name.getName());
    } // else
  }

  protected static DocumentName readDocumentName(ResultSet result, final String fieldName)
      throws SQLException,
      InvalidDocumentNameException {
    String nameValue = result.getString(fieldName);
    if (nameValue == null) {
      return null;
    }

    // The stored value holds only the name, so the folder is set to the unknown folder name.
    return new DocumentName(FolderName.UNKNOWN_FOLDER_NAME, nameValue);
  }

  protected static DocumentUser readUser(ResultSet result, final String fieldName) throws SQLException {
    String userGuid = result.getString(fieldName);
    if (userGuid == null) {
      return null;
    }
    return new DocumentUser(userGuid);
  }

  protected static void appendFolderQuery(final String columnName, final long[] folderIDs, ExtendedQuery query) {

    // A null or empty array adds no condition at all, so the query is not restricted by folder.
    if (folderIDs == null || folderIDs.length <= 0) {
      return;
    }

    // For three IDs the condition becomes "(col in (?,?,?))", with one placeholder per ID and all
    // IDs bound in order.
    if (folderIDs.length != 1) {
      StringBuffer params = new StringBuffer();

      for (int i = 0; i < folderIDs.length; i++) {
        if (i > 0) {
          params.append(',');
        }
        params.append('?');
      }

      query.addCondition("(" + columnName + " in (" + params.toString() + "))", "and", folderIDs);
    }
    else {
      // A single ID uses "= ?" instead of a one-element in-list.
      query.addCondition("(" + columnName + " = ?) ", "and", folderIDs[0]);
    }
  }

  // ------------------------------------------------
  // -- Database common - independed helper methods --
  // ------------------------------------------------

  /**
   * Close a PreparedStatement quietly, that is ignore any exception that might
   * occurr.
   * @param prepared The PreparedStatement to close. Can be null.
   */
  public static void closeQuietly(final PreparedStatement prepared) {
    // Any exception from close is ignored, and null is accepted.
    if (prepared != null) {
      try {
        prepared.close();
      } catch (SQLException except) {
        // Fehler beim Schliessen ignorieren
      }
    }
  }

  protected static String getLocaleID(final Locale locale) {
    // For example, language "de" with country "DE" gives "de_DE", a locale without country gives
    // "de_", and null gives "*".
    return locale == null ? UNKNOWN_LOCALE : (locale.getLanguage() + "_" + locale.getCountry());
  }

  protected ILogger getLog() {
    return mLog;
  }

  protected void logSqlException(final SQLException except, SQLExceptionType... suppressLogging) {
    if (mLog != null) {
      boolean doLog = true;
      // An explicit null array or an empty argument list means the exception is always logged.
      if (suppressLogging != null) {
        SQLExceptionType type = getExceptionType(except);
        for (SQLExceptionType suppress : suppressLogging) {
          if (type == suppress) {
            doLog = false;
            break;
          }
        }
      }
      if (doLog) {
        // log the complete exception stack
        mLog.log(2, "SQL exception.", except);
      }
    }
  }

  protected abstract SQLExceptionType getExceptionType(SQLException except);

}
