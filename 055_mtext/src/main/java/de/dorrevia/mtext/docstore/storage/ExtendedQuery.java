package de.dorrevia.mtext.docstore.storage;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This class is simple string buffer, that helps to assemble a prepared database query
 * out of the parts.
 * 
 */
public class ExtendedQuery extends AssembledQuery
{

  //  the number by which the size of the query states field is increased
  private static final int DEFAULT_DEPTH = 8;

  // The current document database for that the query will be search
  private PowerfulDocumentDatabase mDatabase = null;

  // the currently started subquery
  private int mCurrentLevel = 0;
  // describes the currently started subquery
  private QueryState[] mQueryStates = null;
  // The temporary tables allocated for executing statement
  private List<String> mTempTables = null;

  /**
   * True only between switchToActive and close; it blocks a second transaction start and lets
   * close end only a transaction this query began.
   */
  private boolean mIsActive = false;


  /**
   * Initializes; called by subclasses
   * 
   * @param link
   *          The document database for that query can be executed.
   * @throws SeriousStorageException
   */
  public ExtendedQuery(PowerfulDocumentDatabase link) throws SeriousStorageException
  {
    mDatabase = link;
    mTempTables = new ArrayList<String> (1);
    mIsActive = false;
    // we need a separate query state for each level of subqueries
    mQueryStates = new QueryState[DEFAULT_DEPTH];
    mCurrentLevel = 0;
    // The array starts all null, so getQueryState creates the level 0 state on demand before it is
    // reset.
    getQueryState().reset();
  }

  /**
   * Temporary tables are disposed even when commit is false. A failure on any one of them turns
   * the commit into a rollback, but the remaining tables are still disposed.
   */
  public void close(boolean commit) throws SeriousStorageException, SQLException
  {
    boolean doCommit = commit;
    while (!mTempTables.isEmpty()) {
      // Removing from the end disposes tables in reverse order of registration. Each entry leaves
      // the list before disposal is tried, so the loop ends even if disposal fails.
      String tmpTable = mTempTables.remove (mTempTables.size() - 1);
      try {
        mDatabase.disposeTemporaryTable (tmpTable);
      }
      catch (SeriousStorageException except) {
        doCommit = false;
      }
      catch (SQLException except) {
        doCommit = false;
      }
    }
    if (mIsActive) {
      mDatabase.closeTransaction(doCommit);
      mIsActive = false;
    }
  }

  /**
   * Only one transaction per query; a second call before close throws instead of starting another.
   */
  public void switchToActive() throws ConnectionException, TransactionException
  {
    if (mIsActive)
      throw new TransactionException ("Nested active queries are not supported yet.");
    mDatabase.startTransaction(TransactionIsolationLevel.COMMITTED_READ);
    mIsActive = true;
  }

  public void registerTemporaryTable (String tableName)
  {
    mTempTables.add(tableName);
  }

  /**
   * Returns the document database for that this query was created.
   * 
   * @return The document database.
   */
  public PowerfulDocumentDatabase getDocumentDatabase()
  {
    return mDatabase;
  }

  /**
   * Shortcut to getPreparedStatement(Connection); prepares unscrollable generic statement.
   */
  public PreparedStatement getPreparedStatement() throws SQLException, SeriousStorageException
  {
    return this.getPreparedStatement(getDocumentDatabase().getJDBConnection());
  }

  /****
   * Returns a larger array that contains all entries from the specified array.
   * 
   * @param array
   *          The array that should be increased.
   * @return The new, larger array.
   */
  private QueryState[] extendArray(QueryState[] array)
  {
    // The array grows by DEFAULT_DEPTH each time, e.g. from 8 to 16 slots when level 8 is first
    // reached.
    int newLength = array.length + DEFAULT_DEPTH;
    QueryState[] result = new QueryState[newLength];
    System.arraycopy(array, 0, result, 0, array.length);
    Arrays.fill(result, array.length, result.length, null);
    return result;
  }

  /**
   * Returns the state of the currently defined query level.
   * 
   */
  private QueryState getQueryState()
  {
    // The level rises by one per startSubquery, so a single extension is always enough.
    if (mCurrentLevel >= mQueryStates.length)
      mQueryStates = this.extendArray(mQueryStates);

    // States are created lazily and kept after finishSubquery. A reused level keeps its old flags
    // until startSubquery resets them.
    if (mQueryStates[mCurrentLevel] == null)
      mQueryStates[mCurrentLevel] = new QueryState();
    return mQueryStates[mCurrentLevel];
  }

  /** Starts a subquery. */
  public void startSubquery()
  {
    // Resetting the new level makes the subquery's first table, condition and order column open
    // their own " from ", " where " and " order by ".
    mCurrentLevel++;
    getQueryState().reset();
  }

  /** Finish a subquery. */
  public void finishSubquery()
  {
    // At level 0 this does nothing. The outer level's flags are untouched, so its clauses continue
    // with separators rather than keywords.
    if (mCurrentLevel > 0)
      mCurrentLevel--;
  }

  /** Appends the part within from* parts and its separator if necessary. */
  private void addFromSeparatorfNeeded()
  {
    if (getQueryState().isFromStarted())
      this.addQueryPart(", ");
    else
      this.addQueryPart(" from ");
  }

  /**
   * The first condition of a level gets " where " and its operator is ignored; later ones are
   * joined by the operator. For example, ("a=?", "and") then ("b=?", "or") gives " where a=? or
   * b=?".
   */
  private void addWhereOperatorIfNeeded(String operator)
  {
    if (getQueryState().isWhereStarted()) {
      addQueryPart(" ");
      addQueryPart(operator);
      addQueryPart(" ");
    }
    else
      addQueryPart(" where ");
  }

  /** Appends the part within order by* parts and its separator if necessary. */
  private void addOrderBySeparatorfNeeded()
  {
    if (getQueryState().isOrderByStarted())
      addQueryPart(", ");
    else
      addQueryPart(" order by ");
  }

  /** Indicates, that now an additional table can be defined for the query. */
  public void setFromStarted()
  {
    getQueryState().setFromStarted(true);
  }

  /** Indicates, that now an additional where part can be defined. */
  public void setWhereStarted()
  {
    getQueryState().setWhereStarted(true);
  }

  /** Indicates, that now an additional order by part can be defined. */
  public void setOrderByStarted()
  {
    getQueryState().setOrderByStarted(true);
  }

  /**
   * The first table of a level is preceded by " from ", later ones by ", ". For example, "x" then
   * "y" gives " from x, y".
   */
  public void addTable(String tableName)
  {
    addFromSeparatorfNeeded();
    addQueryPart(tableName);
    setFromStarted();
  }

  /**
   * Prefix and name are concatenated with no separator, e.g. ("p.", "y") gives "p.y".
   */
  public void addTable(String tablePrefix, String tableName)
  {
    addFromSeparatorfNeeded();
    addQueryPart(tablePrefix);
    addQueryPart(tableName);
    setFromStarted();
  }

  public void addCondition(String condition, String operator)
  {
    addWhereOperatorIfNeeded(operator);
    addQueryPart(condition);
    setWhereStarted();
  }

  public void addCondition(String condition, String operator, Object parameter)
  {
    addWhereOperatorIfNeeded(operator);
    addQueryPart(condition, parameter);
    setWhereStarted();
  }

  public void addCondition(String condition, String operator, long[] parameter)
  {
    addWhereOperatorIfNeeded(operator);
    addQueryPart(condition, parameter);
    setWhereStarted();
  }

  public void addCondition(String condition, String operator, Iterator params)
  {
    addWhereOperatorIfNeeded(operator);
    addQueryPart(condition, params);
    setWhereStarted();
  }

  public void addCondition(String condition, String operator, int parameter)
  {
    addWhereOperatorIfNeeded(operator);
    addQueryPart(condition, parameter);
    setWhereStarted();
  }

  public void addCondition(String condition, String operator, long parameter)
  {
    addWhereOperatorIfNeeded(operator);
    addQueryPart(condition, parameter);
    setWhereStarted();
  }

  public void addCondition(String condition, String operator, boolean parameter)
  {
    addWhereOperatorIfNeeded(operator);
    addQueryPart(condition, parameter);
    setWhereStarted();
  }

  /**
   * The first column of a level is preceded by " order by ", later ones by ", ".
   */
  public void addOrderColumn(String columnName)
  {
    addOrderBySeparatorfNeeded();
    addQueryPart(columnName);
    setOrderByStarted();
  }

  ////////////////////////////////////////////////////////////////////////////
  ///// Inner class to store state of a single subquery recursion level /////
  ////////////////////////////////////////////////////////////////////////////

  protected static class QueryState
  {
    // Is it allowed to append another table in a from clause
    private boolean mIsFromStarted = false;
    // Is it allowed to append another expression in a where clause?
    private boolean mIsWhereStarted = false;
    // Is it allowed to append another column in a order by clause?
    private boolean mIsOrderByStarted = false;

    /**
     * Resets all flags, so that no clause is regarded as started.
     */
    public void reset()
    {
      mIsFromStarted  = false;
      mIsWhereStarted = false;
      mIsOrderByStarted = false;
    }

    public boolean isFromStarted()
    {
      return mIsFromStarted;
    }

    public boolean isWhereStarted()
    {
      return mIsWhereStarted;
    }

    public boolean isOrderByStarted()
    {
      return mIsOrderByStarted;
    }

    public void setFromStarted(boolean value)
    {
      mIsFromStarted = value;
    }

    public void setWhereStarted(boolean value)
    {
      mIsWhereStarted = value;
    }

    public void setOrderByStarted(boolean value)
    {
      mIsOrderByStarted = value;
    }

  } // QueryState

}
