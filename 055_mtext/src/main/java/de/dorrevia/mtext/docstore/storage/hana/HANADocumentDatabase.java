/*
 * Adapts the generic document store to HANA: IDs come from database sequences, SQL errors are
 * logged and then mapped to storage exceptions by the static helpers in HANADatabase, and
 * HANA-specific SQL is supplied for previews, temporary ID tables, property inserts and result
 * limits. The base class drives the overridden hooks. createPreparedStatementFactory hands it a
 * factory whose document and resource factories both send property inserts to one static builder,
 * and whose limit strategy appends a trailing limit clause. getPackageDatabase lazily creates a
 * package database on the same connection, and mReservedIDsNumber caches the increment of the
 * document sequence.
 */
package de.dorrevia.mtext.docstore.storage.hana;

import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.storage.AssembledQuery;
import de.dorrevia.mtext.docstore.storage.CommonDatabase;
import de.dorrevia.mtext.docstore.storage.ExtendedQuery;
import de.dorrevia.mtext.docstore.storage.LimitAmountStrategy;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.PackageDatabase;
import de.dorrevia.mtext.docstore.storage.PackageDatabaseProvider;
import de.dorrevia.mtext.docstore.storage.PowerfulDocumentDatabase;
import de.dorrevia.mtext.docstore.storage.PreparedStatementFactory;
import de.dorrevia.mtext.docstore.storage.PreparedStatementFactoryDocuments;
import de.dorrevia.mtext.docstore.storage.PreparedStatementFactoryResources;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.util.debug.ILogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

/**
 * An implementation of the document database interface for HANA databases.
 */
public class HANADocumentDatabase extends PowerfulDocumentDatabase implements PackageDatabaseProvider {

    // contains reference to package database for this document storage
    protected HANAPackageDatabase mPackageDatabase = null;

    // contains cached value of reserved IDs number (less then 0 if not fetched yet, greater then 0 otherwise)
    protected int mReservedIDsNumber = -1;

    public HANADocumentDatabase(DataSource dataSource, ILogger log) {
        super(dataSource, log);
    }

    @Override
    public PackageDatabase getPackageDatabase() {

        // Created on first call only; it shares mConnection with this object and copies the prefix
        // once, so a prefix set after the first call does not reach the package database.
        if (mPackageDatabase == null) {
            mPackageDatabase = new HANAPackageDatabase(mConnection, getLog());
            mPackageDatabase.setDatabasePrefix(mDatabasePrefix);
        }

        return mPackageDatabase;
    }

    /**
     * Fetches nextval of the prefixed sequence; if the select returns no row, an
     * SqlExecutionException is thrown instead of a value.
     */
    protected long readSequenceValue(String sequenceName, long defaultValue) throws SeriousStorageException {
        try {
            return HANADatabase.readSequenceValue(this, sequenceName);
        } catch (SQLException except) {
            // Logs the error and rethrows it as ConnectionLostException, DeadlockDetectedException
            // or SeriousStorageException; the following return only satisfies the compiler,
            // because the handler's signature does not show that it always throws.
            handleSeriousSQLException(except);
            return defaultValue;
        }
    }

    /**
     * Each call advances MXCSDOCSEQ by its INCREMENT_BY, so with an increment of 100 two calls
     * return, for example, 1001 and then 1101; getNumberOfReservedIds reports that step.
     */
    @Override
    public long reserveNewDocumentIds() throws SeriousStorageException {
        return readSequenceValue("MXCSDOCSEQ", -1);
    }

    @Override
    public long generateNewFolderId() throws SeriousStorageException {
        return readSequenceValue("MXCSFOLSEQ", -1);
    }

    @Override
    public long generateNewEraserId() throws SeriousStorageException {
        return readSequenceValue("MXCSERSEQ", -1);
    }

    @Override
    protected boolean isRecordAlreadyExistsException(SQLException except) {
        return HANADatabase.isRecordAlreadyExistsException(except);
    }

    /**
     * HANADatabase.shouldRetryStatement always answers false, so no failed statement is retried
     * for this database.
     */
    @Override
    protected boolean shouldRetryStatement(SQLException except) {
        return HANADatabase.shouldRetryStatement(except);
    }

    /**
     * Every path ends in an exception: connection exceptions become ConnectionLostException,
     * rollback exceptions become DeadlockDetectedException, and all others become
     * SeriousStorageException.
     */
    @Override
    public void handleSeriousSQLException(SQLException except, SQLExceptionType... suppressLogging) throws SeriousStorageException {
        logSqlException(except, suppressLogging);
        HANADatabase.handleSeriousSQLException(except);
    }

    /**
     * Error code 301 becomes RecordAlreadyExistsException and codes 461 or 462 become
     * InvalidReferenceException; any other error falls through to the serious mapping above.
     */
    @Override
    public void handleSQLExceptionCarefully(SQLException except, SQLExceptionType... suppressLogging) throws NotAllowedException, SeriousStorageException {
        logSqlException(except, suppressLogging);
        HANADatabase.handleSQLExceptionCarefully(except);
    }

    @Override
    public long getNumberOfReservedIds() throws SeriousStorageException {

        try {
            // The cache is filled only when it holds a positive value. A sequence whose
            // INCREMENT_BY is zero or negative is therefore queried again on every call. The
            // lookup matches the sequence name case-insensitively and, when a schema is set, also
            // the schema with surrounding quotes removed.
            if (mReservedIDsNumber <= 0)
                mReservedIDsNumber = HANADatabase.readSequenceIncrement(this, "MXCSDOCSEQ");
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }

        return mReservedIDsNumber;
    }

    @Override
    public Date getServerTime() {
        // Passes HANA's current timestamp expression to the base implementation.
        return getServerTime("CURRENT_TIMESTAMP");
    }

    /**
     * Returns RECORD_ALREADY_EXISTS only for error code 301 and UNKNOWN for every other code.
     */
    @Override
    protected CommonDatabase.SQLExceptionType getExceptionType(SQLException except) {
        return HANADatabase.getExceptionType(except);
    }

    @Override
    protected void storeOfflinePrintDBSpecific(long printId, String destination, String docName, String description, int contentTypeValue, Compression compress, InputStream input)
            throws SeriousStorageException, SQLException, IOException {

        // Always throws, whatever the arguments, so offline prints cannot be stored with this
        // database.
        throw new UnsupportedOperationException("Method storeOfflinePrintDBSpecific not implemented for SAP HANA database.");
    }

    @Override
    @SuppressFBWarnings({"SQL", "SECSQLIJDBC"})
    protected void storePreviewDBSpecific(long documentId, long versionNum, InputStream input, Compression compress, int attemptNumber)
            throws SeriousStorageException, SQLException, IOException {

        // The table name is built from getEmptyString(attemptNumber) followed by the database
        // prefix; the values themselves are bound as parameters.
        PreparedStatement prepared = getJDBConnection().prepareStatement("insert into " + getEmptyString(attemptNumber) + getDatabasePrefix() + "MXCSMODPREVIEW     " +
                "(MPDOCIDENT,      MPDOCVERSION,      MPCOMPRESSION,      MPDATA)   " +
                "values (?, ?, ?, ?) ");
        try {

            prepared.setLong(1, documentId);
            prepared.setLong(2, versionNum);
            prepared.setInt(3, compress.getFlag());
            // A null stream stores a BLOB NULL. Otherwise the stream length passed to the driver
            // is whatever input.available() reports at this moment.
            if (input == null)
                prepared.setNull(4, Types.BLOB);
            else
                prepared.setBinaryStream(4, input, input.available());

            int result = prepared.executeUpdate();
            // Exactly one inserted row counts as success; any other count is raised as a storage
            // failure, and the statement is closed in the finally block either way.
            if (result != 1)
                throw new SeriousStorageException("Insertion of model preview failed (" + result + " records updated).");
        } finally {
            prepared.close();
        }
    }

    @Override
    protected PreparedStatementFactory createPreparedStatementFactory() {
        return new HANAPreparedStatementFactory();
    }

    @Override
    protected String getTemporaryTableName(Iterator<Long> values) {
        // The same name is returned for any values. The leading # is the HANA naming form for a
        // local temporary table, which is visible only to its own session.
        return "#MXCSTEMP_LONG";
    }

    @Override
    protected String getTemporaryTableCreateStatement(String tableName) {
        return "create local temporary table " + tableName + "(VALUE bigint not null)";
    }

    @Override
    protected void disposeTemporaryTable(String tableName) throws SeriousStorageException, SQLException {
        // Drops the temporary table created under the same name.
        executeSQLCommand("drop table " + tableName);
    }

    @Override
    protected void fillTemporaryTable(String tableName, Iterator<Long> values) throws SeriousStorageException, SQLException {
        // maximal number of values inserted by one statement
        final int maxParametersNumber = 128;

        AssembledQuery query = new AssembledQuery();
        // Values are written in batches so that no statement carries more than maxParametersNumber
        // parameters; the builder is cleared and reused for each batch. For 300 values this runs
        // three inserts of 128, 128 and 44 rows, and an empty iterator runs none.
        while (values.hasNext()) {
            query.clear();

            query.addQueryPart("insert into ");
            query.addQueryPart(tableName);
            query.addQueryPart("(VALUE)");

            query.addQueryPart("(");

            // Each value becomes one "select ? from DUMMY" row joined by "union all", giving for
            // example "insert into #MXCSTEMP_LONG(VALUE)(select ? from DUMMY union all select ?
            // from DUMMY)".
            for (int index = 0; index < maxParametersNumber; index++) {
                if (!values.hasNext())
                    break;

                if (index > 0)
                    query.addQueryPart(" union all ");

                query.addQueryPart("select ? from DUMMY", values.next());
            }

            query.addQueryPart(")");

            // Each batch statement is executed and closed before the next batch is built.
            PreparedStatement prepared = query.getPreparedStatement(getJDBConnection());
            try {
                prepared.execute();
            } finally {
                prepared.close();
            }
        }
    }

    /**
     * Writes all properties of one document in a single insert of union-all rows. Each row binds
     * the document ID, the property name and the property value, so two properties give six
     * parameters: "(select ?,?,? from DUMMY union all select ?,?,? from DUMMY)".
     */
    protected static PreparedStatement setupInsertProperties(Connection connect, String databasePrefix, String tableName, String identFieldName,
                                                    String nameFieldName, String valueFieldName, long documentID, List<PreparedStatementFactory.Property> properties) throws SQLException {
        AssembledQuery query = new AssembledQuery();
        query.addQueryPart("insert into ");
        query.addQueryPart(tableName);
        query.addQueryPart("(");
        query.addQueryPart(identFieldName);
        query.addQueryPart(",");
        query.addQueryPart(nameFieldName);
        query.addQueryPart(",");
        query.addQueryPart(valueFieldName);
        query.addQueryPart(")( ");

        for (Iterator<PreparedStatementFactory.Property> items = properties.iterator(); items.hasNext();) {
            PreparedStatementFactory.Property item = items.next();
            query.addQueryPart("select ?", documentID);
            query.addQueryPart(",?", item.mName);
            query.addQueryPart(",? from DUMMY", item.mValue);

            // No separator is added after the last row, so the closing parenthesis follows the
            // final "from DUMMY" directly.
            if (items.hasNext())
                query.addQueryPart(" union all ");
        }

        query.addQueryPart(") ");

        return query.getPreparedStatement(connect);
    }

    /**
     * Supplies HANA behaviour to the generic statement factory: BLOB as the binary column type, a
     * trailing limit clause, and document and resource factories that share one property insert
     * builder.
     */
    private static class HANAPreparedStatementFactory extends PreparedStatementFactory {
        @Override
        protected LimitAmountStrategy createLimitAmountStrategy() {
            return new HANALimitAmountStrategy();
        }

        @Override
        protected int getBlobType() {
            return Types.BLOB;
        }

        @Override
        protected PreparedStatementFactoryDocuments createDocumentFactory() {
            return new HANAPreparedStatementFactoryDocuments();
        }

        @Override
        protected PreparedStatementFactoryResources createResourceFactory() {
            return new HANAPreparedStatementFactoryResources();
        }
    }

    /**
     * Both nested factories below delegate to the same static builder, so document and resource
     * properties are inserted in the same way.
     */
    private static class HANAPreparedStatementFactoryDocuments extends PreparedStatementFactoryDocuments {
        @Override
        protected PreparedStatement setupInsertProperties(Connection connect, String databasePrefix, String tableName, String identFieldName,
                                                          String nameFieldName, String valueFieldName, long documentID, List<PreparedStatementFactory.Property> properties) throws SQLException {
            return HANADocumentDatabase.setupInsertProperties(connect, databasePrefix, tableName, identFieldName, nameFieldName, valueFieldName, documentID, properties);
        }
    }

    private static class HANAPreparedStatementFactoryResources extends PreparedStatementFactoryResources {
        @Override
        protected PreparedStatement setupInsertProperties(Connection connect, String databasePrefix, String tableName, String identFieldName,
                                                          String nameFieldName, String valueFieldName, long documentID, List<PreparedStatementFactory.Property> properties) throws SQLException {
            return HANADocumentDatabase.setupInsertProperties(connect, databasePrefix, tableName, identFieldName, nameFieldName, valueFieldName, documentID, properties);
        }
    }

    /**
     * HANA takes the row limit only at the end of the query, so the pre-select and in-select hooks
     * add nothing.
     */
    private static class HANALimitAmountStrategy extends LimitAmountStrategy {

        @Override
        protected void addResultLimitPreSelect(ExtendedQuery query, int amountLimit) {
            // limit is only added after the select
        }

        @Override
        protected void addResultLimitInSelect(ExtendedQuery query, int amountLimit) {
            // limit is only added after the select
        }

        @Override
        protected void addResultLimitPostSelect(ExtendedQuery query, int amountLimit) {
            // A limit of zero or less adds nothing and leaves the result unbounded; 50 appends "
            // limit 50 ".
            if (amountLimit > 0) {
                query.addQueryPart(" limit ");
                query.addQueryPart(String.valueOf(amountLimit));
                query.addQueryPart(" ");
            }
        }
    }
}
