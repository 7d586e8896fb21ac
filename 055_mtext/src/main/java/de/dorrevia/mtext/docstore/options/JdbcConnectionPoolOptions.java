/*
 * Holds JDBC pool tuning values with built-in defaults, lets readContext override them from
 * configuration, and hands them on through putProperties or as text through toString.
 * DataSourceManager calls putProperties on the same Properties object that already holds the
 * database user and password, right before building a JdbcConnectionPool. The credentials and the
 * tuning therefore reach the pool in a single object. Fields are protected, so subclasses can
 * change the values before putProperties copies them out.
 */
package de.dorrevia.mtext.docstore.options;

import de.dorrevia.mtext.util.misc.AbstractOptions;
import de.dorrevia.util.context.Context;

import java.util.Properties;

/**
 * Pool tuning settings, read from rootSection.JdbcPool and passed to JdbcConnectionPool as
 * Properties whose keys are prefixed "de.dorrevia.jdbc.pool.".
 */
public class JdbcConnectionPoolOptions extends AbstractOptions
{

    public static final String SECTION_JDBCPOOL = "JdbcPool";
    public static final String PROPERTY_NAME_INITIALSIZE = "initialSize";
    public static final String PROPERTY_NAME_MAXSIZE = "maxSize";
    public static final String PROPERTY_NAME_MAXCONATTEMPTS = "maxGetConnectionAttempts";
    public static final String PROPERTY_NAME_MAXCONWAITTIME = "getConnectionWaitTime";
    public static final String PROPERTY_NAME_VALIDITYCHECKTABLE = "validityCheckTable";
    public static final String PROPERTY_NAME_VALIDITYCHECKOUT = "validityCheckOnCheckOut";
    public static final String PROPERTY_NAME_VALIDITYCHECKIN = "validityCheckOnCheckIn";
    public static final String PROPERTY_NAME_GROWBLOCKSIZE = "growBlockSize";
    public static final String PROPERTY_NAME_MAXCONIDLETIME = "maxConnectionIdleTime";
    public static final String PROPERTY_NAME_CONCHECKINTERVAL = "idleConnectionCheckInterval";
    public static final String PROPERTY_NAME_PREPSTMTCACHESIZE = "preparedStatementCacheSize";

    protected int mInitialSize = 4;

    protected int mMaxSize = 16;

    protected int mMaxGetConnectionAttempts = 32;

    protected int mGetConnectionWaitTime = 50;

    /**
     * Passed on unchanged as a string; it is only written to properties and text here.
     */
    protected String mValidityCheckTable = "syscat.tables";

    protected boolean mValidityCheckOnCheckOut = false;

    protected boolean mValidityCheckOnCheckIn = false;

    protected int mGrowBlockSize = 4;

    protected int mMaxConnectionIdleTime = 2000;

    protected int mIdleConnectionCheckInterval = 1000;

    protected int mPreparedStatementCacheSize = 64;

    public JdbcConnectionPoolOptions()
    {
        mValidityCheckOnCheckOut = false;
        mGrowBlockSize = 4;
        mMaxConnectionIdleTime = 2000;
        mIdleConnectionCheckInterval = 1000;
        mPreparedStatementCacheSize = 64;
    }

    /**
     * Properties values here are stored as strings, so numbers are converted with String.valueOf.
     */
    private void put(Properties properties, String name, int value)
    {
        // For example, name "maxSize" with value 16 stores "de.dorrevia.jdbc.pool.maxSize" = "16".
        properties.put("de.dorrevia.jdbc.pool." + name, String.valueOf(value));
    }

    private void put(Properties properties, String name, boolean value)
    {
        // Booleans become the strings "true" or "false".
        properties.put("de.dorrevia.jdbc.pool." + name, String.valueOf(value));
    }

    private void put(Properties properties, String name, String value)
    {
        // String values are stored as they are, under the same prefixed key scheme.
        properties.put("de.dorrevia.jdbc.pool." + name, value);
    }

    /**
     * Writes exactly eleven prefixed keys and overwrites any earlier entries of the same name.
     * Other entries, such as user and password, are left untouched.
     */
    public void putProperties(Properties properties)
    {
        put(properties, PROPERTY_NAME_INITIALSIZE, mInitialSize);
        put(properties, PROPERTY_NAME_MAXSIZE, mMaxSize);
        put(properties, PROPERTY_NAME_MAXCONATTEMPTS, mMaxGetConnectionAttempts);
        put(properties, PROPERTY_NAME_MAXCONWAITTIME, mGetConnectionWaitTime);
        put(properties, PROPERTY_NAME_VALIDITYCHECKTABLE, mValidityCheckTable);
        put(properties, PROPERTY_NAME_VALIDITYCHECKOUT, mValidityCheckOnCheckOut);
        put(properties, PROPERTY_NAME_VALIDITYCHECKIN, mValidityCheckOnCheckIn);
        put(properties, PROPERTY_NAME_GROWBLOCKSIZE, mGrowBlockSize);
        put(properties, PROPERTY_NAME_MAXCONIDLETIME, mMaxConnectionIdleTime);
        put(properties, PROPERTY_NAME_CONCHECKINTERVAL, mIdleConnectionCheckInterval);
        put(properties, PROPERTY_NAME_PREPSTMTCACHESIZE, mPreparedStatementCacheSize);
    }

    public void readContext(String rootSection, Context context)
    {
        // Two-level path, e.g. rootSection "Database" reads Database.JdbcPool.maxSize.
        String[] sectionPath = new String[] { rootSection, SECTION_JDBCPOOL };
        // The current value is the default, so a missing key keeps the built-in value or one from
        // an earlier read. Calling readContext again with another section layers the new values
        // over the old.
        mInitialSize = getContextInteger(context, sectionPath, PROPERTY_NAME_INITIALSIZE, mInitialSize);
        mMaxSize = getContextInteger(context, sectionPath, PROPERTY_NAME_MAXSIZE, mMaxSize);
        mMaxGetConnectionAttempts = getContextInteger(context, sectionPath, PROPERTY_NAME_MAXCONATTEMPTS,
                mMaxGetConnectionAttempts);
        mGetConnectionWaitTime = getContextInteger(context, sectionPath, PROPERTY_NAME_MAXCONWAITTIME,
                mGetConnectionWaitTime);
        // The table name is read directly as a string instead of through an AbstractOptions
        // helper.
        mValidityCheckTable = context.getString(sectionPath, PROPERTY_NAME_VALIDITYCHECKTABLE, mValidityCheckTable);
        mValidityCheckOnCheckOut = getContextBoolean(context, sectionPath, PROPERTY_NAME_VALIDITYCHECKOUT,
                mValidityCheckOnCheckOut);
        mValidityCheckOnCheckIn = getContextBoolean(context, sectionPath, PROPERTY_NAME_VALIDITYCHECKIN,
                mValidityCheckOnCheckIn);
        mGrowBlockSize = getContextInteger(context, sectionPath, PROPERTY_NAME_GROWBLOCKSIZE, mGrowBlockSize);
        mMaxConnectionIdleTime = getContextInteger(context, sectionPath, PROPERTY_NAME_MAXCONIDLETIME,
                mMaxConnectionIdleTime);
        mIdleConnectionCheckInterval = getContextInteger(context, sectionPath, PROPERTY_NAME_CONCHECKINTERVAL,
                mIdleConnectionCheckInterval);
        mPreparedStatementCacheSize = getContextInteger(context, sectionPath, PROPERTY_NAME_PREPSTMTCACHESIZE,
                mPreparedStatementCacheSize);
    }

    @Override
    public String toString()
    {
        // An empty root makes every path start with ".JdbcPool".
        return toString("");
    }

    public String toString(String rootPath)
    {
        StringBuffer result = new StringBuffer();
        // For example rootPath "Database" gives "Database.JdbcPool".
        String path = rootPath + "." + SECTION_JDBCPOOL;
        // Same keys and order as putProperties, but printed without the "de.dorrevia.jdbc.pool."
        // prefix.
        prop2String(result, path, PROPERTY_NAME_INITIALSIZE, mInitialSize);
        prop2String(result, path, PROPERTY_NAME_MAXSIZE, mMaxSize);
        prop2String(result, path, PROPERTY_NAME_MAXCONATTEMPTS, mMaxGetConnectionAttempts);
        prop2String(result, path, PROPERTY_NAME_MAXCONWAITTIME, mGetConnectionWaitTime);
        prop2String(result, path, PROPERTY_NAME_VALIDITYCHECKTABLE, mValidityCheckTable);
        prop2String(result, path, PROPERTY_NAME_VALIDITYCHECKOUT, mValidityCheckOnCheckOut);
        prop2String(result, path, PROPERTY_NAME_VALIDITYCHECKIN, mValidityCheckOnCheckIn);
        prop2String(result, path, PROPERTY_NAME_GROWBLOCKSIZE, mGrowBlockSize);
        prop2String(result, path, PROPERTY_NAME_MAXCONIDLETIME, mMaxConnectionIdleTime);
        prop2String(result, path, PROPERTY_NAME_CONCHECKINTERVAL, mIdleConnectionCheckInterval);
        prop2String(result, path, PROPERTY_NAME_PREPSTMTCACHESIZE, mPreparedStatementCacheSize);
        return result.toString();
    }
}
