/*
 * Exposes named JdbcConnectionPool instances through the JDBC DriverManager. Loading the class
 * registers one driver instance. Pools add and remove themselves in a shared static map keyed by
 * pool name. connect turns a URL made of the prefix plus a pool name into that pool and checks out
 * a pooled connection from it. Because the map is static, a lookup works no matter which driver
 * instance DriverManager uses. Properties passed to connect are not used; they only cause a
 * warning on the pool's log writer.
 */
package de.dorrevia.jdbc.pool;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcConnectionPoolDriver implements Driver
{
   public static final String URL_PREFIX = "jdbc:dorrevia:pool:";
   private static final Log LOGGER = LogFactory.getLog(JdbcConnectionPoolDriver.class);
   
   /**
    * Maps pool name to JdbcConnectionPool; registering a second pool under an existing name
    * replaces the first, and unRegisterPool removes whatever pool is stored under the given pool's
    * name.
    */
   private static final Map POOLS = Collections.synchronizedMap(new HashMap());
   private static final int MAJOR_VERSION = 1;
   private static final int MINOR_VERSION = 0;
   
   /**
    * Becomes true only through testAsserts, which runs only when assertions are enabled for this
    * class.
    */
   private static boolean assertsOn = false;
   
   // Register this driver with the DriverManager when the class is loaded
   static
   {
      // This block comes after the static field initializers, so LOGGER and assertsOn are already
      // set when the constructor runs here.
      try
      {
         Driver driver = new JdbcConnectionPoolDriver();
         DriverManager.registerDriver(driver);
      }
      catch (SQLException ex)
      {
         ex.printStackTrace();
      }
   }
   
   public JdbcConnectionPoolDriver()
   {
      if (assertsOn())
         LOGGER.info("Assertions are on");
      else
         LOGGER.info("Assertions are off");
   }
   
   static int getNumberOfRegisteredPools()
   {
      return POOLS.size();
   }
   
   static void registerPool(JdbcConnectionPool pool)
   {
      POOLS.put(pool.getName(), pool);
   }
   
   static void unRegisterPool(JdbcConnectionPool pool)
   {
      POOLS.remove(pool.getName());
   }
   
   static JdbcConnectionPool getPool(String poolName)
   {
      return (JdbcConnectionPool) POOLS.get(poolName);
   }
   
   static Iterator getPoolNames()
   {
      // Iterating a synchronized map's key set needs the map's own lock; copying the keys into a
      // list lets callers iterate a snapshot without holding it.
      synchronized (POOLS)
      {
         return new ArrayList(POOLS.keySet()).iterator();
      }
   }
   
   private static boolean testAsserts()
   {
      assertsOn = true;
      return true;
   }
   
   private static boolean assertsOn()
   {
      // The assert expression is evaluated only when assertions are enabled, so with them off
      // assertsOn stays false and is returned unchanged.
      assert testAsserts();
      return assertsOn;
   }
   
   @Override
   public Connection connect(String url, Properties props) throws SQLException
   {
      // Returning null for a URL without the prefix lets DriverManager try its other registered
      // drivers.
      if (!url.startsWith(URL_PREFIX))
         return null;
      // E.g. "jdbc:dorrevia:pool:main" gives the pool name "main".
      String poolName = url.substring(URL_PREFIX.length());
      // The URL is already known to belong to this driver, so an unknown pool name raises
      // SQLException instead of returning null.
      JdbcConnectionPool pool = (JdbcConnectionPool) POOLS.get(poolName);
      if (pool == null)
         throw new SQLException("Pool with name '" + poolName + "' is unknown.");
      
      // Warn that the properties are being ignored
      if (props.size() > 0)
      {
         PrintWriter logWriter = pool.getLogWriter();
         if (logWriter != null)
         {
            logWriter.println("WARNING: Properties for connect are being ignored: " + props);
         }
      }
      
      JdbcConnectionPoolConnection result = pool.checkout();
      // Checked only with assertions on: a freshly checked-out connection must be in auto-commit
      // mode, both on the wrapper and on the physical connection.
      assert result.getAutoCommit() == true;
      assert result.getRealConnectionInternally().getAutoCommit() == true;
      return result;
   }
   
   @Override
   public boolean acceptsURL(String url) throws SQLException
   {
      // Only the prefix is tested, so this returns true for a pool name that connect then rejects.
      return url.startsWith(URL_PREFIX);
   }
   
   @Override
   public DriverPropertyInfo[] getPropertyInfo(String url, Properties props) throws SQLException
   {
      return new DriverPropertyInfo[0];
   }
   
   @Override
   public int getMajorVersion()
   {
      return MAJOR_VERSION;
   }
   
   @Override
   public int getMinorVersion()
   {
      return MINOR_VERSION;
   }
   
   @Override
   public boolean jdbcCompliant()
   {
      return false;
   }

   /**
    * @see java.sql.Driver#getParentLogger()
    */
   @Override
   public Logger getParentLogger() throws SQLFeatureNotSupportedException {
      throw new SQLFeatureNotSupportedException();
   }
   
}
