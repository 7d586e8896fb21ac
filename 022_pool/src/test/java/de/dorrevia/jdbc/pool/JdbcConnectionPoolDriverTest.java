/*
 * Runs the pooling driver end to end against in-memory Derby databases. Each test builds pools
 * through createPool, which gives every pool its own name and database, records it for teardown
 * and creates an ITEMS table through the pool's own driver URL. After each test, destroyPools
 * destroys every recorded pool. The tests check physical connection reuse, URL handling, rejected
 * settings, failing checkouts, transaction handling on check-in, rejection of objects kept after
 * check-in, and reuse of cached prepared statements.
 */
package de.dorrevia.jdbc.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pooling driver over an embedded in-memory Derby database.
 */
class JdbcConnectionPoolDriverTest
{
   /**
    * Driver class name handed to every pool together with its Derby memory URL.
    */
   private static final String DERBY_DRIVER = "org.apache.derby.iapi.jdbc.AutoloadedDriver";

   /**
    * Static, so it keeps counting across all tests in the class and no two pools share a name or
    * database; the third pool created is "pool3" over "jdbc:derby:memory:pooltest3".
    */
   private static int counter = 0;

   /**
    * Filled by each test so that destroyPools can tear the pools down even when the test fails.
    */
   private final List<JdbcConnectionPool> pools = new ArrayList<>();

   @BeforeAll
   static void keepDerbyLogInTarget()
   {
      // Derby reads this property for its log file, so it must be set before the first Derby
      // connection is opened.
      System.setProperty("derby.stream.error.file", "target/derby.log");
   }

   @AfterEach
   void destroyPools()
   {
      for (JdbcConnectionPool pool : pools)
      {
         try
         {
            // A test that already destroyed its pool makes destroy throw IllegalStateException;
            // that case is ignored so the remaining pools are still destroyed.
            pool.destroy();
         }
         catch (IllegalStateException alreadyDestroyed)
         {
            // destroyed by the test
         }
      }
   }

   /**
    * Settings come in name/value pairs, each name getting the pool prefix; createPool("maxSize",
    * "1") sets PROPERTIES_PREFIX + "maxSize" to "1". An odd count runs past the end of the array.
    */
   private JdbcConnectionPool createPool(String... settings) throws Exception
   {
      counter++;
      Properties properties = new Properties();
      for (int i = 0; i < settings.length; i += 2)
         properties.setProperty(JdbcConnectionPool.PROPERTIES_PREFIX + settings[i], settings[i + 1]);
      JdbcConnectionPool pool = new JdbcConnectionPool("pool" + counter, "jdbc:derby:memory:pooltest" + counter + ";create=true",
            DERBY_DRIVER, properties, (PrintWriter) null);
      pools.add(pool);
      // The table is created through the pool's driver URL, so the connection goes back to the
      // pool when this block closes it.
      try (Connection connection = DriverManager.getConnection(JdbcConnectionPoolDriver.URL_PREFIX + pool.getName());
           Statement statement = connection.createStatement())
      {
         statement.executeUpdate("create table ITEMS (ID int primary key, NAME varchar(20))");
      }
      return pool;
   }

   /**
    * Closes its statement and result set but leaves the connection open for the caller.
    */
   private static int countItems(Connection connection) throws SQLException
   {
      try (Statement statement = connection.createStatement();
           ResultSet resultSet = statement.executeQuery("select count(*) from ITEMS"))
      {
         // count(*) always yields exactly one row, so the result of next is not checked.
         resultSet.next();
         return resultSet.getInt(1);
      }
   }

   @Test
   void driverHandsOutPooledConnectionAndTakesItBack() throws Exception
   {
      JdbcConnectionPool pool = createPool();
      String url = JdbcConnectionPoolDriver.URL_PREFIX + pool.getName();

      Connection connection = DriverManager.getConnection(url);
      assertTrue(connection instanceof JdbcConnectionPoolConnection);
      assertEquals(1, pool.getNumberOfUsedConnections());
      // Kept to prove that the next checkout reuses this physical connection.
      Connection realConnection = ((JdbcConnectionPoolConnection) connection).getRealConnection();

      PreparedStatement insert = connection.prepareStatement("insert into ITEMS values (?, ?)");
      insert.setInt(1, 7);
      insert.setString(2, "seven");
      assertEquals(1, insert.executeUpdate());
      insert.close();

      Statement statement = connection.createStatement();
      ResultSet resultSet = statement.executeQuery("select NAME from ITEMS where ID = 7");
      assertSame(statement, resultSet.getStatement());
      assertSame(connection, statement.getConnection());
      assertTrue(resultSet.next());
      assertEquals("seven", resultSet.getString("NAME"));
      resultSet.close();
      statement.close();

      connection.close();
      assertTrue(connection.isClosed());
      // After check-in the connection is idle but still held by the pool: none used, one in total.
      assertEquals(0, pool.getNumberOfUsedConnections());
      assertEquals(1, pool.getNumberOfConnections());

      // The same physical connection comes back for the next caller.
      Connection again = DriverManager.getConnection(url);
      assertSame(realConnection, ((JdbcConnectionPoolConnection) again).getRealConnection());
      assertEquals(1, countItems(again));
      again.close();
   }

   @Test
   void driverRejectsForeignAndUnknownUrls() throws Exception
   {
      JdbcConnectionPoolDriver driver = new JdbcConnectionPoolDriver();
      // A URL without the pool prefix is not accepted, and connect returns null so DriverManager
      // can try other drivers.
      assertFalse(driver.acceptsURL("jdbc:derby:memory:x"));
      assertNull(driver.connect("jdbc:derby:memory:x", new Properties()));
      SQLException unknown = assertThrows(SQLException.class,
            () -> driver.connect(JdbcConnectionPoolDriver.URL_PREFIX + "noSuchPool", new Properties()));
      assertTrue(unknown.getMessage().contains("noSuchPool"));

      JdbcConnectionPool pool = createPool();
      String url = JdbcConnectionPoolDriver.URL_PREFIX + pool.getName();
      // Destroying the pool makes its URL unknown to the driver and makes later calls on the pool
      // throw IllegalStateException.
      pool.destroy();
      assertThrows(SQLException.class, () -> driver.connect(url, new Properties()));
      assertThrows(IllegalStateException.class, pool::getName);
   }

   @Test
   void invalidSettingsAreRejected()
   {
      // Each setting is rejected on its own: an initial size of zero, an initial size above the
      // maximum (3 over 2) and a grow block of zero.
      assertThrows(IllegalArgumentException.class, () -> createPool("initialSize", "0"));
      assertThrows(IllegalArgumentException.class, () -> createPool("initialSize", "3", "maxSize", "2"));
      assertThrows(IllegalArgumentException.class, () -> createPool("growBlockSize", "0"));
   }

   @Test
   void checkoutFailsWhenAllConnectionsAreInUse() throws Exception
   {
      // With one connection, a single attempt and a 10 ms wait, a second checkout fails quickly
      // while the first connection is out. It succeeds again once the first is closed.
      JdbcConnectionPool pool = createPool("maxSize", "1", "maxGetConnectionAttempts", "1",
            "getConnectionWaitTime", "10");
      String url = JdbcConnectionPoolDriver.URL_PREFIX + pool.getName();
      Connection first = DriverManager.getConnection(url);
      assertThrows(JdbcConnectionPoolSQLException.class, () -> DriverManager.getConnection(url));
      first.close();
      DriverManager.getConnection(url).close();
   }

   @Test
   void checkoutFailsWithSQLExceptionWhenNewConnectionsFailValidation() throws Exception
   {
      // The pool is built directly rather than through createPool, which would fail when it opens
      // a connection to create the table.
      counter++;
      Properties properties = new Properties();
      // The validity check runs against a table that does not exist, so every new connection fails
      // it and the checkout throws.
      properties.setProperty(JdbcConnectionPool.PROPERTIES_PREFIX + "validityCheckTable", "NO_SUCH_TABLE");
      properties.setProperty(JdbcConnectionPool.PROPERTIES_PREFIX + "validityCheckOnCheckIn", "true");
      JdbcConnectionPool pool = new JdbcConnectionPool("pool" + counter, "jdbc:derby:memory:pooltest" + counter + ";create=true",
            DERBY_DRIVER, properties, (PrintWriter) null);
      pools.add(pool);
      assertThrows(JdbcConnectionPoolSQLException.class,
            () -> DriverManager.getConnection(JdbcConnectionPoolDriver.URL_PREFIX + pool.getName()));
   }

   @Test
   void statementsTellTheConnectionAboutTransactions() throws Exception
   {
      JdbcConnectionPool pool = createPool();
      String url = JdbcConnectionPoolDriver.URL_PREFIX + pool.getName();

      // A rollback reaches the database only because the statement marked a transaction as open.
      Connection connection = DriverManager.getConnection(url);
      // Trace: row 1 is inserted and rolled back, row 2 is inserted and left uncommitted. Closing
      // commits it, so the next caller sees auto-commit on and exactly one row.
      connection.setAutoCommit(false);
      Statement statement = connection.createStatement();
      statement.executeUpdate("insert into ITEMS values (1, 'one')");
      connection.rollback();
      PreparedStatement insert = connection.prepareStatement("insert into ITEMS values (?, ?)");
      insert.setInt(1, 2);
      insert.setString(2, "two");
      insert.executeUpdate();
      insert.close();
      // Close commits what is left open and restores auto-commit.
      connection.close();

      Connection next = DriverManager.getConnection(url);
      assertTrue(next.getAutoCommit());
      assertEquals(1, countItems(next));
      next.close();
   }

   @Test
   void statementsOfReturnedConnectionAreRejected() throws Exception
   {
      JdbcConnectionPool pool = createPool();
      Connection connection = DriverManager.getConnection(JdbcConnectionPoolDriver.URL_PREFIX + pool.getName());
      Statement statement = connection.createStatement();
      ResultSet resultSet = statement.executeQuery("select ID from ITEMS");
      // Closing the connection returns it to the pool. The statement, result set and connection
      // kept from it must then all throw, while closing them still works.
      connection.close();

      assertThrows(SQLException.class, () -> statement.executeQuery("select ID from ITEMS"));
      assertThrows(SQLException.class, resultSet::next);
      assertThrows(SQLException.class, connection::createStatement);
      resultSet.close();
      statement.close();
   }

   @Test
   void closedPreparedStatementsAreReusedFromTheCache() throws Exception
   {
      // A cache of two prepared statements per pool. The data source hands out pool connections
      // without going through DriverManager.
      JdbcConnectionPool pool = createPool("preparedStatementCacheSize", "2");
      JdbcConnectionPoolDataSource dataSource = new JdbcConnectionPoolDataSource(pool);
      String sql = "select NAME from ITEMS where ID = ?";

      Connection connection = dataSource.getConnection();
      assertTrue(connection.getMetaData().supportsStatementPooling());
      assertSame(connection, connection.getMetaData().getConnection());
      PreparedStatement first = connection.prepareStatement(sql);
      first.setInt(1, 1);
      // Closing puts the statement into the cache instead of closing it physically.
      first.close();
      // A cached statement is invalid for its previous holder, also for a second close.
      assertThrows(SQLException.class, () -> first.setInt(1, 1));
      assertThrows(SQLException.class, first::close);
      connection.close();

      Connection next = dataSource.getConnection();
      PreparedStatement second = next.prepareStatement(sql);
      // Preparing the same SQL returns the cached object itself, now bound to the new connection.
      assertSame(first, second);
      assertSame(next, second.getConnection());
      second.setInt(1, 1);
      try (ResultSet resultSet = second.executeQuery())
      {
         // The table is empty in this test, so the query finds no row for ID 1.
         assertFalse(resultSet.next());
      }
      second.close();
      next.close();
   }
}
