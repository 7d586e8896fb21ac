/*
 * Opens JDBC connections for a URL and property set, either through a driver object it creates
 * itself or through DriverManager. The constructor picks the path: a driver class found through a
 * loader built from the dorrevia.env.dbdrivers path list is instantiated and kept, otherwise the
 * class is only loaded by name. Both getConnection methods use the kept driver when it is set and
 * DriverManager when it is null.
 */
package de.dorrevia.mtext.util;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.File;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A simple DataSource that opens connections through a JDBC driver.
 */
public class SimpleDataSource implements DataSource {
  protected String mDatabaseURL = null;
  protected String mDriverClassName = null;
  protected Properties mConnectionProperties = null;

  /**
   * Set only when the driver class was loaded and instantiated through the shared URL loader; null
   * means connections go through DriverManager.
   */
  private Driver mDriver;
  /**
   * The loader is static. It is built by the first instance that has a driver name and is then
   * shared by all instances, so later changes to dorrevia.env.dbdrivers are not seen.
   */
  private static ClassLoader mUrlClassLoader;

  public SimpleDataSource(String driverName, String url, Properties properties) throws ClassNotFoundException, SQLException {
    mDriverClassName = driverName;
    mDatabaseURL = url;
    mConnectionProperties = properties;

    // Only load external driver through special class loader.
    if (driverName != null && !"".equals(driverName)) {
      // The property is read only while the loader is still null; if it is empty no loader is
      // built, so a later instance reads it again.
      if (mUrlClassLoader == null) {
        String driverClassPath = System.getProperty("dorrevia.env.dbdrivers", "");

        if (driverClassPath.length() > 0) {
          ArrayList<URL> classPath = new ArrayList<>();
          StringTokenizer tok = new StringTokenizer(driverClassPath, File.pathSeparator);

          while (tok.hasMoreTokens()) {
            File f = new File(tok.nextToken());

            // Missing or unconvertible entries are logged at level 3 and skipped, so the loader
            // gets whatever entries remain, possibly none.
            if (f.exists()) {
              try {
                classPath.add(f.toURL());
              } catch (MalformedURLException e) {
                Debug.message("Configured db driver has invalid URL: " + f.toString(), 3);
              }
            } else {
              Debug.message("Configured db driver not found: " + f.toString(), 3);
            }
          }

          // The parent is this class's own loader, so a driver class not in the listed files can
          // still be found on the normal class path.
          mUrlClassLoader = URLClassLoader.newInstance(classPath.toArray(new URL[classPath.size()]), this.getClass().getClassLoader());
        }
      }

      if (mUrlClassLoader != null) {
        // ClassNotFoundException reaches the caller when neither the URL loader nor its parent
        // knows the class; instantiation errors below are only logged and leave mDriver null.
        Class driverClass = mUrlClassLoader.loadClass(driverName);
        try {
          mDriver = (Driver) driverClass.newInstance();
        } catch (InstantiationException e) {
          Debug.message("Configured db driver instantiation error: " + e.toString(), 3);
        } catch (IllegalAccessException e) {
          Debug.message("Configured db driver instantiation error: " + e.toString(), 3);
        }
      }
    }

    // Loading the class by name lets a JDBC driver register itself with DriverManager, which
    // getConnection then relies on.
    if (mDriver == null) {
      Class.forName(driverName);
    }
  }

  public SimpleDataSource(String driver, String url, String user, String password) throws ClassNotFoundException, SQLException {
    this(driver, url, getProperties(user, password));
  }

  /**
   * A null user or password leaves that key out instead of storing it.
   */
  private static Properties getProperties(String user, String password) {
    Properties options = new Properties();

    if (user != null) {
      options.setProperty("user", user);
    }
    if (password != null) {
      options.setProperty("password", password);
    }

    return options;
  }

  @Override
  public Connection getConnection() throws SQLException {
    // Driver.connect bypasses DriverManager; by the JDBC contract it returns null rather than
    // throwing when the driver does not accept the URL.
    if (mDriver != null) {
      return mDriver.connect(mDatabaseURL, mConnectionProperties);
    }

    return DriverManager.getConnection(mDatabaseURL, mConnectionProperties);
  }

  @Override
  public Connection getConnection(String username, String password) throws SQLException {
    if (mDriver != null) {
      // These credentials replace the constructor's property set, so its other properties are not
      // passed on this path.
      Properties info = getProperties(username, password);
      return mDriver.connect(mDatabaseURL, info);
    }

    return DriverManager.getConnection(mDatabaseURL, username, password);
  }

  @Override
  public PrintWriter getLogWriter() throws SQLException {
    throw new UnsupportedOperationException("Method getLogWriter() not yet implemented.");
  }

  @Override
  public void setLogWriter(PrintWriter out) throws SQLException {
    throw new UnsupportedOperationException("Method setLogWriter() not yet implemented.");
  }

  @Override
  public void setLoginTimeout(int seconds) throws SQLException {
    // Sets the JVM-wide DriverManager timeout, which affects every other DriverManager user too.
    DriverManager.setLoginTimeout(seconds);
  }

  @Override
  public int getLoginTimeout() throws SQLException {
    return DriverManager.getLoginTimeout();
  }

  @Override
  public boolean isWrapperFor(Class iface) throws SQLException {
    return false;  // no support for this
  }

  @Override
  public Object unwrap(Class iface) throws SQLException {
    throw new SQLException("SimpleDataSource unwrap failed for " + iface.getName());
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
