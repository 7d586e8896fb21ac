/*
 * Holds the sizing, timeout and validation settings of a JDBC connection pool, each with a
 * built-in default. readContext overlays these defaults with values from the JdbcPool subsection
 * of a given section. putProperties copies the resulting values into a java.util.Properties under
 * a fixed key prefix, and toString renders them as property lines. Both output methods go through
 * the same eleven fields, so a new setting must be added to readContext, putProperties and
 * toString to be loaded, passed on and shown.
 */
package de.dorrevia.mtext.docstore.options;

import de.dorrevia.mtext.util.misc.AbstractOptions;
import de.dorrevia.util.context.Context;

import java.util.Properties;

public class JdbcConnectionPoolOptions extends AbstractOptions {

    /**
     * Name of the subsection below the caller's section that holds the pool settings; with root
     * "DB" the keys live under {"DB","JdbcPool"}.
     */
    public static final String SECTION_JDBCPOOL = "JdbcPool";

    public final static String PROPERTY_NAME_INITIALSIZE = "initialSize";
    public final static String PROPERTY_NAME_MAXSIZE = "maxSize";
    public final static String PROPERTY_NAME_MAXCONATTEMPTS = "maxGetConnectionAttempts";
    public final static String PROPERTY_NAME_MAXCONWAITTIME = "getConnectionWaitTime";
    public final static String PROPERTY_NAME_VALIDITYCHECKTABLE = "validityCheckTable";
    public final static String PROPERTY_NAME_VALIDITYCHECKOUT = "validityCheckOnCheckOut";
    public final static String PROPERTY_NAME_VALIDITYCHECKIN = "validityCheckOnCheckIn";
    public final static String PROPERTY_NAME_GROWBLOCKSIZE = "growBlockSize";
    public final static String PROPERTY_NAME_MAXCONIDLETIME = "maxConnectionIdleTime";
    public final static String PROPERTY_NAME_CONCHECKINTERVAL = "idleConnectionCheckInterval";
    public final static String PROPERTY_NAME_PREPSTMTCACHESIZE = "preparedStatementCacheSize";

    /**
     * Defaults used when the configuration lacks a key; the fields are protected, so subclasses
     * can read and assign them directly.
     */
    protected int mInitialSize = 4;
    protected int mMaxSize = 16;
    protected int mMaxGetConnectionAttempts = 32;
    protected int mGetConnectionWaitTime = 50;
    /**
     * Default table name for connection validity checks; unlike the numeric settings it is a
     * string and is copied into the properties unchanged.
     */
    protected String mValidityCheckTable = "syscat.tables";
    protected boolean mValidityCheckOnCheckOut = false;
    protected boolean mValidityCheckOnCheckIn = false;
    protected int mGrowBlockSize = 4;
    protected int mMaxConnectionIdleTime = 2000;
    protected int mIdleConnectionCheckInterval = 1000;
    protected int mPreparedStatementCacheSize = 64;

    public JdbcConnectionPoolOptions() {
    }

    // Pool settings are passed on as properties with the pool prefix.
    private void put(Properties properties, String name, int value) {
        properties.put("de.dorrevia.jdbc.pool." + name, String.valueOf(value));
    }

    /**
     * Booleans become the strings "true" or "false", so whoever reads the properties has to parse
     * them back.
     */
    private void put(Properties properties, String name, boolean value) {
        properties.put("de.dorrevia.jdbc.pool." + name, String.valueOf(value));
    }

    /**
     * The string is stored as given; because Properties extends Hashtable, a null value would
     * throw NullPointerException.
     */
    private void put(Properties properties, String name, String value) {
        properties.put("de.dorrevia.jdbc.pool." + name, value);
    }

    public void putProperties(Properties properties) {
        // Every setting becomes a string property. For example, maxSize 16 gives
        // "de.dorrevia.jdbc.pool.maxSize" = "16". Existing entries with the same keys are replaced.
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

    public void readContext(String rootSection, Context context) {
        // The path always has exactly two levels: the given root section and JdbcPool below it.
        String[] sectionPath = new String[]{rootSection, JdbcConnectionPoolOptions.SECTION_JDBCPOOL};

        // Each value falls back to the field's current value, so missing keys keep the class
        // defaults on the first call and the earlier results on later calls.
        mInitialSize = getContextInteger(context, sectionPath, PROPERTY_NAME_INITIALSIZE, mInitialSize);
        mMaxSize = getContextInteger(context, sectionPath, PROPERTY_NAME_MAXSIZE, mMaxSize);
        mMaxGetConnectionAttempts = getContextInteger(context, sectionPath, PROPERTY_NAME_MAXCONATTEMPTS, mMaxGetConnectionAttempts);
        mGetConnectionWaitTime = getContextInteger(context, sectionPath, PROPERTY_NAME_MAXCONWAITTIME, mGetConnectionWaitTime);
        mValidityCheckTable = context.getString(sectionPath, PROPERTY_NAME_VALIDITYCHECKTABLE, mValidityCheckTable);
        mValidityCheckOnCheckOut = getContextBoolean(context, sectionPath, PROPERTY_NAME_VALIDITYCHECKOUT, mValidityCheckOnCheckOut);
        mValidityCheckOnCheckIn = getContextBoolean(context, sectionPath, PROPERTY_NAME_VALIDITYCHECKIN, mValidityCheckOnCheckIn);
        mGrowBlockSize = getContextInteger(context, sectionPath, PROPERTY_NAME_GROWBLOCKSIZE, mGrowBlockSize);
        mMaxConnectionIdleTime = getContextInteger(context, sectionPath, PROPERTY_NAME_MAXCONIDLETIME, mMaxConnectionIdleTime);
        mIdleConnectionCheckInterval = getContextInteger(context, sectionPath, PROPERTY_NAME_CONCHECKINTERVAL, mIdleConnectionCheckInterval);
        mPreparedStatementCacheSize = getContextInteger(context, sectionPath, PROPERTY_NAME_PREPSTMTCACHESIZE, mPreparedStatementCacheSize);
    }

    @Override
    public String toString() {
        // With the empty root the printed path starts with a dot, as in ".JdbcPool".
        return toString("");
    }

    @Override
    public String toString(String rootPath) {
        StringBuffer result = new StringBuffer();
        // Adds the JdbcPool subsection, so toString("DB") prints the keys under "DB.JdbcPool", the
        // same path readContext reads from.
        String path = rootPath + "." + SECTION_JDBCPOOL;

        // The same eleven settings in the same order as putProperties, but under the configuration
        // key names rather than the prefixed property names.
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
