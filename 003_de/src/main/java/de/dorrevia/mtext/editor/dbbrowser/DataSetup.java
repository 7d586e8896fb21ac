package de.dorrevia.mtext.editor.dbbrowser;

import de.dorrevia.util.context.ContextException;

/**
 * How to reach the data, read from the [database] section of the control file: the JDBC driver
 * class (optional), URL, user and password, the query statement and the names of the parameters
 * whose values are bound, in order, to the statement's "?" markers.
 */
public class DataSetup
{
  private static final String[] SECTION = { "database" };

  private String mDriver;

  private String mUrl;

  private String mUser;

  private String mPassword;

  private String mStatement;

  private String[] mParameterNames;

  public static DataSetup readDataSetup(ControlDataReader reader) throws ContextException
  {
    DataSetup result = new DataSetup();
    result.mDriver = reader.getString(SECTION, "driver", null);
    result.mUrl = reader.getString(SECTION, "url");
    result.mUser = reader.getString(SECTION, "user", null);
    result.mPassword = reader.getString(SECTION, "password", null);
    result.mStatement = reader.getString(SECTION, "statement");
    String parameters = reader.getString(SECTION, "parameters", null);
    result.mParameterNames = parameters == null ? new String[0] : StringSplitter.split(parameters, " ,");
    return result;
  }

  private DataSetup()
  {
  }

  public String getDriver()
  {
    return mDriver;
  }

  public String getUrl()
  {
    return mUrl;
  }

  public String getUser()
  {
    return mUser;
  }

  public String getPassword()
  {
    return mPassword;
  }

  public String getStatement()
  {
    return mStatement;
  }

  public String[] getParameterNames()
  {
    return mParameterNames;
  }
}
