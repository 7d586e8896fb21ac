/*
 * Holds the connection settings of a document database and loads them from a hierarchical Context
 * configuration. readContext is the entry point. It may redirect to a named data-source section,
 * then reads each setting with the current value as fallback. When no type is given, it fills one
 * in from the server string, and it reads a Variables subsection only when auto-create is on.
 * toString(rootPath) writes the loaded state back as property lines through prop2String, and
 * getDatabaseId maps the type name to a numeric id through DocumentDatabaseFactory. The type and
 * the variables start as null, so they only mean something after readContext or the matching
 * setters.
 */
package de.dorrevia.mtext.docstore.options;

import de.dorrevia.mtext.docstore.storage.DocumentDatabaseFactory;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.AbstractOptions;
import de.dorrevia.mtext.util.misc.DBTools;
import de.dorrevia.util.context.Context;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DatabaseOptions extends AbstractOptions {

    /**
     * Name of the subsection below the database section that holds free-form name/value variables;
     * readVariables reads it and toString prints it.
     */
    public static final String SUBSECTION_VARIABLES = "Variables";

    public static final String PROPERTY_NAME_DATASOURCE = "DataSource";
    public static final String PROPERTY_NAME_DATABASE = "Database";
    public static final String PROPERTY_NAME_DBDRIVER = "DBDriver";
    public static final String PROPERTY_NAME_DBSERVER = "DBServer";
    public static final String PROPERTY_NAME_DBUSER = "DBUser";
    public static final String PROPERTY_NAME_DBPASSWORD = "DBPassword";
    public static final String PROPERTY_NAME_USEDBCONNPOOL = "DBConnPool";
    public static final String PROPERTY_NAME_DBSCHEMA = "DBSchema";
    public static final String PROPERTY_NAME_CONTAINER_DS_NAME = "ContainerDSName";
    public static final String PROPERTY_NAME_USE_TEMPORARY_BLOBS = "UseTemporaryBlobs";
    public static final String PROPERTY_NAME_DB_AUTOCREATE = "AutoCreate";

    private String mDatabaseType;
    private String mDatabaseDriver;
    private String mDatabaseServer;
    private String mDatabaseUser;
    private String mDatabasePassword;
    private String mDatabaseSchema;
    private boolean mUseDBConnPool;
    private String mContainerDSName;
    private boolean mUseTemporaryBlobs;
    private boolean mIsAutoCreateEnabled;
    private Map<String, String> mVariables;

    /**
     * The database type is not set here and stays null until readContext reads or guesses it;
     * temporary blobs and auto-create start as false and the variables map as null.
     */
    @SuppressFBWarnings("SECHCP")
    public DatabaseOptions() {
        // Initial with empty (but not null) values.
        setDatabaseDriver("");
        setDatabaseServer("");
        setDatabaseUser("");
        setDatabasePassword("");
        setDatabaseSchema("");
        setUseDBConnPool(true);
        setContainerDSName("");
    }

    @Override
    public String toString(String rootPath) {
        // Writes every setting except the data-source redirect and the password; the data source
        // is only used during readContext and is not kept in a field.
        StringBuffer result = new StringBuffer();
        String path = rootPath;
        prop2String(result, path, PROPERTY_NAME_DBDRIVER, getDatabaseDriver());
        prop2String(result, path, PROPERTY_NAME_DBSERVER, getDatabaseServer());
        prop2String(result, path, PROPERTY_NAME_DATABASE, getDatabaseType());
        prop2String(result, path, PROPERTY_NAME_DBUSER, getDatabaseUser());
        prop2String(result, path, PROPERTY_NAME_DBSCHEMA, getDatabaseSchema());
        prop2String(result, path, PROPERTY_NAME_USEDBCONNPOOL, isUseDBConnPool());
        prop2String(result, path, PROPERTY_NAME_CONTAINER_DS_NAME, getContainerDSName());
        prop2String(result, path, PROPERTY_NAME_USE_TEMPORARY_BLOBS, isUseTemporaryBlobs());
        prop2String(result, path, PROPERTY_NAME_DB_AUTOCREATE, isAutoCreateEnabled());

        // Variables are printed only when a map is held, which after readContext means auto-create
        // was enabled; each goes under rootPath + ".Variables" in the map's iteration order, which
        // a HashMap does not fix.
        if (mVariables != null) {
            String subpath = path + "." + SUBSECTION_VARIABLES;
            Set<Map.Entry<String, String>> entrySet = mVariables.entrySet();
            Iterator<Map.Entry<String, String>> entries = entrySet.iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                prop2String(result, subpath, entry.getKey(), entry.getValue());
            }
        }
        return result.toString();
    }

    public String getDatabaseType() {
        return mDatabaseType;
    }

    public void setDatabaseType(String databaseType) {
        mDatabaseType = databaseType;
    }

    public String getDatabaseDriver() {
        return mDatabaseDriver;
    }

    public void setDatabaseDriver(String databaseDriver) {
        mDatabaseDriver = databaseDriver;
    }

    public String getDatabaseServer() {
        return mDatabaseServer;
    }

    public void setDatabaseServer(String databaseServer) {
        mDatabaseServer = databaseServer;
    }

    public String getDatabaseUser() {
        return mDatabaseUser;
    }

    public void setDatabaseUser(String databaseUser) {
        mDatabaseUser = databaseUser;
    }

    public String getDatabasePassword() {
        return mDatabasePassword;
    }

    public void setDatabasePassword(String databasePassword) {
        mDatabasePassword = databasePassword;
    }

    public String getDatabaseSchema() {
        return mDatabaseSchema;
    }

    public void setDatabaseSchema(String databaseSchema) {
        mDatabaseSchema = databaseSchema;
    }

    public boolean isUseDBConnPool() {
        return mUseDBConnPool;
    }

    public void setUseDBConnPool(boolean useDBConnPool) {
        mUseDBConnPool = useDBConnPool;
    }

    // If a data source is configured, the settings are read from its section instead.
    public void readContext(String[] sectionPath, Context context) {
        // Kept only for the debug message, because sectionPath may be replaced below.
        String[] originalSection = sectionPath;
        String dataSource = null;

        // Reset the type so it is guessed from the server when not configured.
        setDatabaseType(null);
        dataSource = context.getString( sectionPath, PROPERTY_NAME_DATASOURCE, dataSource);
        // A data source redirects every later read, the Variables included, to a top-level section
        // named after it; for example DataSource=MainDB makes the path {"MainDB"}, however deep
        // the original section was.
        if (dataSource != null) {
            sectionPath = new String[]{dataSource};
        }

        // Each read passes the current value as default, so a key missing from the section leaves
        // what an earlier call or setter stored.
        setDatabaseDriver( context.getString( sectionPath, PROPERTY_NAME_DBDRIVER, getDatabaseDriver()));
        setDatabaseServer( context.getString( sectionPath, PROPERTY_NAME_DBSERVER, getDatabaseServer()));
        // Because the type was just reset to null, the default here is null and the check below
        // fires only when the section defines no Database entry.
        setDatabaseType( context.getString( sectionPath, PROPERTY_NAME_DATABASE, getDatabaseType()));

        if (getDatabaseType() == null) {
            setDatabaseType( DBTools.guessDBType( getDatabaseServer()));
        }
        // Logged at debug level 5; the part in parentheses prints "null" when no data source was
        // configured.
        Debug.message("M/Text database type for " + Arrays.toString( originalSection) + " is (" + dataSource + "): " + getDatabaseType(), 5);

        setDatabaseUser( context.getString( sectionPath, PROPERTY_NAME_DBUSER, getDatabaseUser()));
        // Unlike the other settings, the raw entry is fetched with a null default and passed
        // together with the current password to getPasswordValue, which returns the value that is
        // stored.
        setDatabasePassword( getPasswordValue(context.getString( sectionPath, PROPERTY_NAME_DBPASSWORD, null),
                getDatabasePassword()));
        setDatabaseSchema( context.getString( sectionPath, PROPERTY_NAME_DBSCHEMA, getDatabaseSchema()));
        setUseDBConnPool(getContextBoolean(context, sectionPath, PROPERTY_NAME_USEDBCONNPOOL, isUseDBConnPool()));
        setContainerDSName( context.getString( sectionPath, PROPERTY_NAME_CONTAINER_DS_NAME, getContainerDSName()));
        // These two defaults are fixed literals rather than the current values, so a section
        // without the key resets temporary blobs to true and auto-create to false on every call.
        setUseTemporaryBlobs(getContextBoolean(context, sectionPath, PROPERTY_NAME_USE_TEMPORARY_BLOBS, true));
        setAutoCreate( getContextBoolean( context, sectionPath, PROPERTY_NAME_DB_AUTOCREATE, false));

        // Variables are read only when auto-create is on; otherwise any earlier map is dropped,
        // which also keeps them out of toString.
        mVariables = isAutoCreateEnabled() ? readVariables( sectionPath, context) : null;
    }

    /**
     * Builds a new array one element longer without changing rootPath; {"DB","Main"} with
     * "Variables" gives {"DB","Main","Variables"}.
     */
    private String[] getSubpath( String[] rootPath, String subsection) {
        String[] path = new String[rootPath.length + 1];
        System.arraycopy( rootPath, 0, path, 0, rootPath.length);
        path[path.length - 1] = subsection;
        return path;
    }

    public Map<String, String> readVariables( String[] rootPath, Context context) {
        String[] path = getSubpath( rootPath, SUBSECTION_VARIABLES);

        Map<String, String> result = new HashMap<String, String>();
        // Every entry name under the Variables subsection becomes a key with "" as fallback value;
        // a section with no entries gives an empty map, not null.
        Iterator<String> varNames = context.getEntryNames( path);
        while( varNames.hasNext()) {
            String varName = varNames.next();
            String varValue = context.getString( path, varName, "");
            result.put( varName, varValue);
        }
        return result;
    }

    /**
     * Depends on the type string, so it reflects readContext's reading or guess or an explicit
     * setDatabaseType; before either of these it passes null to the factory.
     */
    public int getDatabaseId() {
        return DocumentDatabaseFactory.getIdFromName( getDatabaseType());
    }

    public String getContainerDSName() {
        return mContainerDSName;
    }

    public void setContainerDSName(String containerDSName) {
        mContainerDSName = containerDSName;
    }

    public boolean isUseTemporaryBlobs() {
        return mUseTemporaryBlobs;
    }

    /**
     * Package-private, so only classes in this package can override the value readContext sets.
     */
    void setUseTemporaryBlobs(boolean useTemporaryBlobs) {
        mUseTemporaryBlobs = useTemporaryBlobs;
    }

    /**
     * Returns the held map itself, so changes the caller makes to it show up in toString.
     */
    public Map<String, String> getVariables() {
        return mVariables;
    }

    public void setVariables(Map<String, String> variables) {
        mVariables = variables;
    }

    public boolean isAutoCreateEnabled() {
        return mIsAutoCreateEnabled;
    }

    public void setAutoCreate(boolean isEnabled) {
        mIsAutoCreateEnabled = isEnabled;
    }
}
