/*
 * Builds SQL text through AssembledQuery by appending fragments, with one QueryState per nesting
 * level recording whether the from, where and order by clauses have begun. The first fragment of a
 * clause gets its keyword and later ones get a separator. startSubquery pushes a fresh level and
 * finishSubquery pops back to the outer one. switchToActive opens a committed-read transaction,
 * and close disposes registered temporary tables before ending any transaction.
 */
package de.dorrevia.mtext.docstore.storage;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ExtendedQuery extends AssembledQuery {
    /**
     * Serves both as the initial number of nesting levels and as the step by which the level array
     * grows.
     */
    private static final int DEFAULT_DEPTH = 8;
    private PowerfulDocumentDatabase mDatabase = null;
    private int mCurrentLevel = 0;
    /**
     * Indexed by mCurrentLevel; slots are created on first use and kept for reuse after a subquery
     * finishes.
     */
    private QueryState[] mQueryStates = null;
    private List<String> mTempTables = null;
    private boolean mIsActive = false;

    /**
     * Only prepares level 0; no transaction is started until switchToActive.
     */
    public ExtendedQuery(PowerfulDocumentDatabase db) throws SeriousStorageException {
        mDatabase = db;
        mTempTables = new ArrayList<String>(1);
        mIsActive = false;
        mQueryStates = new QueryState[DEFAULT_DEPTH];
        mCurrentLevel = 0;
        getQueryState().reset();
    }

    /**
     * On a query that was never switched to active, only the temporary tables are disposed. If
     * closeTransaction throws, mIsActive stays true.
     */
    public void close(boolean isCommit) throws SeriousStorageException, SQLException {
        // Temporary tables are always disposed; a failure while disposing turns the commit into a rollback.
        while (!mTempTables.isEmpty()) {
            try {
                // Removing from the end disposes tables in reverse order of registration.
                mDatabase.disposeTemporaryTable(mTempTables.remove(mTempTables.size() - 1));
            } catch (SeriousStorageException|SQLException confirmX) {
                isCommit = false;
            }
        }
        if (mIsActive) {
            mDatabase.closeTransaction(isCommit);
            mIsActive = false;
        }
    }

    /**
     * Allows one transaction at a time; mIsActive is set only after startTransaction returns, so a
     * failed start leaves the query inactive.
     */
    public void switchToActive() throws ConnectionException, TransactionException {
        if (mIsActive) {
            throw new TransactionException("Nested active queries are not supported yet.");
        }
        mDatabase.startTransaction(TransactionIsolationLevel.COMMITTED_READ);
        mIsActive = true;
    }

    public void registerTemporaryTable(String tempTableName) {
        mTempTables.add(tempTableName);
    }

    public PowerfulDocumentDatabase getDocumentDatabase() {
        return mDatabase;
    }

    /**
     * The statement is prepared from the assembled text on the database's JDBC connection.
     */
    public PreparedStatement getPreparedStatement() throws SQLException, SeriousStorageException {
        return super.getPreparedStatement(getDocumentDatabase().getJDBConnection());
    }

    private QueryState[] extendArray(QueryState[] originalArray) {
        // Grows by DEFAULT_DEPTH and keeps existing states; for example, length 8 becomes 16.
        QueryState[] extendedArray = new QueryState[originalArray.length + DEFAULT_DEPTH];
        System.arraycopy(originalArray, 0, extendedArray, 0, originalArray.length);
        Arrays.fill(extendedArray, originalArray.length, extendedArray.length, null);
        return extendedArray;
    }

    /**
     * Grows the array when the current level is past its end, so startSubquery never indexes out
     * of bounds; for example, level 8 with length 8 triggers growth to 16.
     */
    private QueryState getQueryState() {
        if (mCurrentLevel >= mQueryStates.length) {
            mQueryStates = extendArray(mQueryStates);
        }
        if (mQueryStates[mCurrentLevel] == null) {
            mQueryStates[mCurrentLevel] = new QueryState();
        }
        return mQueryStates[mCurrentLevel];
    }

    public void startSubquery() {
        mCurrentLevel++;
        // The reset is needed because a slot can still hold flags from an earlier subquery at this
        // depth; without it, the new subquery's first table would get ", " instead of " from ".
        getQueryState().reset();
    }

    /**
     * Never goes below level 0; the outer level's flags were untouched, so its clauses continue
     * with separators.
     */
    public void finishSubquery() {
        if (mCurrentLevel > 0) {
            mCurrentLevel--;
        }
    }

    private void addFromSeparatorfNeeded() {
        if (getQueryState().isFromStarted()) {
            addQueryPart(", ");
        } else {
            addQueryPart(" from ");
        }
    }

    /**
     * The operator of the first condition is dropped; for example, ("a = 1", "and") then ("b = 2",
     * "or") yields " where a = 1 or b = 2".
     */
    private void addWhereOperatorIfNeeded(String operator) {
        if (getQueryState().isWhereStarted()) {
            addQueryPart(" ");
            addQueryPart(operator);
            addQueryPart(" ");
        } else {
            addQueryPart(" where ");
        }
    }

    private void addOrderBySeparatorfNeeded() {
        if (getQueryState().isOrderByStarted()) {
            addQueryPart(", ");
        } else {
            addQueryPart(" order by ");
        }
    }

    public void setFromStarted() {
        getQueryState().setFromStarted(true);
    }

    public void setWhereStarted() {
        getQueryState().setWhereStarted(true);
     }

    public void setOrderByStarted() {
        getQueryState().setOrderByStarted(true);
    }

    public void addTable(String tableName) {
        addFromSeparatorfNeeded();
        addQueryPart(tableName);
        setFromStarted();
    }

    /**
     * The alias is appended directly before the table name; no separator is added between them
     * here.
     */
    public void addTable(String alias, String tableName) {
        addFromSeparatorfNeeded();
        addQueryPart(alias);
        addQueryPart(tableName);
        setFromStarted();
    }

    public void addCondition(String condition, String operator) {
        addWhereOperatorIfNeeded(operator);
        addQueryPart(condition);
        setWhereStarted();
     }

    /**
     * The typed overloads differ only in the parameter value handed to addQueryPart with the
     * fragment.
     */
    public void addCondition(String query, String operator, Object param) {
        addWhereOperatorIfNeeded(operator);
        addQueryPart(query, param);
        setWhereStarted();
    }

    public void addCondition(String query, String operator, long[] params) {
        addWhereOperatorIfNeeded(operator);
        addQueryPart(query, params);
        setWhereStarted();
    }

    public void addCondition(String query, String operator, Iterator params) {
        addWhereOperatorIfNeeded(operator);
        addQueryPart(query, params);
        setWhereStarted();
    }

    public void addCondition(String query, String operator, int param) {
        addWhereOperatorIfNeeded(operator);
        addQueryPart(query, param);
        setWhereStarted();
    }

    public void addCondition(String query, String operator, long param) {
        addWhereOperatorIfNeeded(operator);
        addQueryPart(query, param);
        setWhereStarted();
    }

    public void addCondition(String query, String operator, boolean param) {
        addWhereOperatorIfNeeded(operator);
        addQueryPart(query, param);
        setWhereStarted();
    }

    /**
     * For example, columns x then y yield " order by x, y".
     */
    public void addOrderColumn(String columnName) {
        addOrderBySeparatorfNeeded();
        addQueryPart(columnName);
        setOrderByStarted();
    }

    /**
     * Flags for one nesting level; reset clears all three so the next clause fragment starts with
     * its keyword.
     */
    protected static class QueryState {
        private boolean mIsFromStarted = false;
        private boolean mIsWhereStarted = false;
        private boolean mIsOrderByStarted = false;

        public void reset() {
            mIsFromStarted = false;
            mIsWhereStarted = false;
            mIsOrderByStarted = false;
        }

        public boolean isFromStarted() {
            return mIsFromStarted;
        }

        public boolean isWhereStarted() {
            return mIsWhereStarted;
        }

        public boolean isOrderByStarted() {
            return mIsOrderByStarted;
        }

        public void setFromStarted(boolean _fromStarted) {
            mIsFromStarted = _fromStarted;
        }

        public void setWhereStarted(boolean _whereStarted) {
            mIsWhereStarted = _whereStarted;
        }

        public void setOrderByStarted(boolean _orderByStarted) {
            mIsOrderByStarted = _orderByStarted;
        }
    }
}
