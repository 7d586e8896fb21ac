package de.dorrevia.mtext.docstore.storage;

import java.sql.Connection;

/**
 * Provides one of the known readable transaction isolation levels.
 *
 */
public final class TransactionIsolationLevel
{
  /**
   * See {@link Connection#TRANSACTION_READ_UNCOMMITTED}
   */
  public final static TransactionIsolationLevel DIRTY_READ =
      new TransactionIsolationLevel("Dirty read", Connection.TRANSACTION_READ_UNCOMMITTED);

  /**
   * See {@link Connection#TRANSACTION_READ_COMMITTED}
   */
  public final static TransactionIsolationLevel COMMITTED_READ =
      new TransactionIsolationLevel("Committed read", Connection.TRANSACTION_READ_COMMITTED);

  /**
   * See {@link Connection#TRANSACTION_REPEATABLE_READ}
   */
  public final static TransactionIsolationLevel REPEATABLE_READ =
      new TransactionIsolationLevel("Repeatable read", Connection.TRANSACTION_REPEATABLE_READ);

  /**
   * See {@link Connection#TRANSACTION_SERIALIZABLE}
   */
  public final static TransactionIsolationLevel SERIALIZED =
      new TransactionIsolationLevel("Serialized", Connection.TRANSACTION_SERIALIZABLE);


  private final int levelId;
  private final String name;

  /**
   * The constructor is private, so the four constants above are the only instances and can be
   * compared by identity.
   */
  private TransactionIsolationLevel(String name, int levelId)
  {
    this.levelId = levelId;
    this.name = name;
  }

  @Override
  public String toString()
  {
    // Returns the display name, such as "Committed read", not the JDBC level. Pass getLevelId() to
    // Connection.setTransactionIsolation instead.
    return name;
  }

  /**
   * @return Identifier as defined by JDBC, see {@link Connection}
   */
  public int getLevelId()
  {
    return levelId;
  }
}
