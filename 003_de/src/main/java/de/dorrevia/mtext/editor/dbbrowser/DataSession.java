package de.dorrevia.mtext.editor.dbbrowser;

import java.awt.Window;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A JDBC connection to the database of a control file.
 */
public class DataSession
{
  private final Window mParent;

  private final DataSetup mSetup;

  private Connection mConnection;

  /**
   * Opens the connection.
   *
   * @param parent the window used as parent of error messages
   * @param setup the database setup from the control file
   */
  public static DataSession connect(Window parent, DataSetup setup) throws ClassNotFoundException, SQLException
  {
    if (setup.getDriver() != null)
    {
      Class.forName(setup.getDriver());
    }
    DataSession result = new DataSession(parent, setup);
    result.mConnection = DriverManager.getConnection(setup.getUrl(), setup.getUser(), setup.getPassword());
    return result;
  }

  private DataSession(Window parent, DataSetup setup)
  {
    mParent = parent;
    mSetup = setup;
  }

  /**
   * Runs the statement of the setup. The values of the named parameters are bound to its "?"
   * markers in order; a parameter that is not given is bound as null.
   */
  public QueryResult executeQuery(Properties parameters) throws Exception
  {
    PreparedStatement statement = mConnection.prepareStatement(mSetup.getStatement());
    try
    {
      String[] names = mSetup.getParameterNames();
      for (int index = 0; index < names.length; index++)
      {
        statement.setString(index + 1, parameters.getProperty(names[index]));
      }
      return new QueryResult(mParent, new JdbcResultProvider(statement, statement.executeQuery()));
    }
    catch (Exception e)
    {
      statement.close();
      throw e;
    }
  }

  public void release() throws SQLException
  {
    if (mConnection != null)
    {
      mConnection.close();
      mConnection = null;
    }
  }

  /**
   * Hands out the rows of a result set.
   */
  private static class JdbcResultProvider implements ResultProvider
  {
    private final PreparedStatement mStatement;

    private final ResultSet mResultSet;

    private final ResultSetMetaData mMetaData;

    JdbcResultProvider(PreparedStatement statement, ResultSet resultSet) throws SQLException
    {
      mStatement = statement;
      mResultSet = resultSet;
      mMetaData = resultSet.getMetaData();
    }

    public String getColumnName(int columnIndex) throws SQLException
    {
      return mMetaData.getColumnLabel(columnIndex + 1);
    }

    public Object getRecordItem(int index) throws SQLException
    {
      return mResultSet.getObject(index + 1);
    }

    public boolean nextRecord() throws SQLException
    {
      return mResultSet.next();
    }

    public int getColumnCount() throws SQLException
    {
      return mMetaData.getColumnCount();
    }

    public void release() throws SQLException
    {
      mResultSet.close();
      mStatement.close();
    }
  }
}
