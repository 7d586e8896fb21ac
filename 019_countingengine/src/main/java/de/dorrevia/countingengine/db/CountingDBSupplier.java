package de.dorrevia.countingengine.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Supplies the database connection, type and schema used for counting
 */
public interface CountingDBSupplier {
	Connection getConnection() throws SQLException;
	String getDBType();
	String getDBSchema();
}
