package de.dorrevia.countingengine.handlers;

import java.sql.SQLException;

/**
 * This is a handler of bad insert queries to PostgreSQL, Oracle and SQL server.
 */
public class CountingInsertSQLExceptionHandler {

  private static final String DATABASE_TYPE_ORACLE = "oracle";
  private static final String DATABASE_TYPE_POSTGRESQL = "postgresql";
  private static final String DATABASE_TYPE_MS_SQL = "mssql";

  private CountingInsertSQLExceptionHandler() {
    throw new IllegalStateException("Utility class for handle insert SQL exception");
  }

  /**
   * Check whether sql exception has unique constrain exception.
   *
   * @param databaseType database system in which the sql exception was thrown
   * @param e sql exception which database throws
   * @return if it is unique constrain violation
   */
  public static boolean violatesUniqueConstraint(String databaseType, SQLException e) {
    // A null databaseType throws here. Names are matched case-insensitively, and an unknown type
    // always yields false.
    switch (databaseType.toLowerCase()) {
      case DATABASE_TYPE_ORACLE:
        // Oracle reports SQLState 23000 for several integrity errors, so ORA-00001 in the cause's
        // message picks out the unique case. This expects a non-null cause.
        return "23000".equals(e.getSQLState()) && e.getCause().getMessage().contains("ORA-00001");
      case DATABASE_TYPE_POSTGRESQL:
        return "23505".equals(e.getSQLState());
      case DATABASE_TYPE_MS_SQL:
        // SQL Server error numbers 2601 and 2627 both mean a duplicate key.
        return (2601 == e.getErrorCode() || 2627 == e.getErrorCode());
      default:
        return false;
    }

  }
}
