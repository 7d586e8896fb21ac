/*
 * Holds the database connection settings for one configuration section, filled from a Context by
 * readContext and written out as text by toString(String). readContext can redirect to another
 * section through the DataSource property and uses each current value as the default. It guesses
 * the database type from the server string when none is configured and reads a Variables
 * subsection only when auto-create is enabled. DataSourceManager uses these getters to choose
 * between a container data source and a direct JDBC connection. getDatabaseId turns the type name
 * into a numeric id through DocumentDatabaseFactory.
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

public class DatabaseOptions extends AbstractOptions
{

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

    @SuppressFBWarnings("SECHCP")
    public DatabaseOptions()
    {
        // Strings start empty rather than null, so readContext has defaults and
        // DataSourceManager's comparison of the container name with "" works before any
        // configuration is read. The database type stays null, and temporary blobs and auto-create
        // start false.
        setDatabaseDriver("");
        setDatabaseServer("");
        setDatabaseUser("");
        setDatabasePassword("");
        setDatabaseSchema("");
        // Pooling is on unless configuration turns it off.
        setUseDBConnPool(true);
        setContainerDSName("");
    }

    public String toString(String rootPath)
    {
        StringBuffer result = new StringBuffer();
        String path = rootPath;
        // Each setting is written under rootPath through prop2String; the password is not among
        // them.
        prop2String(result, path, PROPERTY_NAME_DBDRIVER, getDatabaseDriver());
        prop2String(result, path, PROPERTY_NAME_DBSERVER, getDatabaseServer());
        prop2String(result, path, PROPERTY_NAME_DATABASE, getDatabaseType());
        prop2String(result, path, PROPERTY_NAME_DBUSER, getDatabaseUser());
        prop2String(result, path, PROPERTY_NAME_DBSCHEMA, getDatabaseSchema());
        prop2String(result, path, PROPERTY_NAME_USEDBCONNPOOL, isUseDBConnPool());
        prop2String(result, path, PROPERTY_NAME_CONTAINER_DS_NAME, getContainerDSName());
        prop2String(result, path, PROPERTY_NAME_USE_TEMPORARY_BLOBS, isUseTemporaryBlobs());
        prop2String(result, path, PROPERTY_NAME_DB_AUTOCREATE, isAutoCreateEnabled());
        // Variables exist only after readContext with auto-create enabled, or after setVariables.
        if (mVariables != null)
        {
            // For example rootPath "db" gives entries under "db.Variables".
            String subpath = path + "." + SUBSECTION_VARIABLES;

            Set<Map.Entry<String, String>> entrySet = mVariables.entrySet();
            Iterator<Map.Entry<String, String>> entries = entrySet.iterator();
            while (entries.hasNext())
            {
                Map.Entry<String, String> entry = entries.next();
                prop2String(result, subpath, entry.getKey(), entry.getValue());
            }
        }
        return result.toString();
    }

    /**
     * @return the mDatabaseType
     */
    public String getDatabaseType()
    {
        return mDatabaseType;
    }

    /**
     * @param databaseType the mDatabaseType to set
     */
    public void setDatabaseType(String databaseType)
    {
        mDatabaseType = databaseType;
    }

    /**
     * @return the mDatabaseDriver
     */
    public String getDatabaseDriver()
    {
        return mDatabaseDriver;
    }

    /**
     * @param databaseDriver the mDatabaseDriver to set
     */
    public void setDatabaseDriver(String databaseDriver)
    {
        mDatabaseDriver = databaseDriver;
    }

    /**
     * @return the mDatabaseServer
     */
    public String getDatabaseServer()
    {
        return mDatabaseServer;
    }

    /**
     * @param databaseServer the mDatabaseServer to set
     */
    public void setDatabaseServer(String databaseServer)
    {
        mDatabaseServer = databaseServer;
    }

    /**
     * @return the mDatabaseUser
     */
    public String getDatabaseUser()
    {
        return mDatabaseUser;
    }

    /**
     * @param databaseUser the mDatabaseUser to set
     */
    public void setDatabaseUser(String databaseUser)
    {
        mDatabaseUser = databaseUser;
    }

    /**
     * @return the mDatabasePassword
     */
    public String getDatabasePassword()
    {
        return mDatabasePassword;
    }

    /**
     * @param databasePassword the mDatabasePassword to set
     */
    public void setDatabasePassword(String databasePassword)
    {
        mDatabasePassword = databasePassword;
    }

    /**
     * @return the mDatabaseSchema
     */
    public String getDatabaseSchema()
    {
        return mDatabaseSchema;
    }

    /**
     * @param databaseSchema the mDatabaseSchema to set
     */
    public void setDatabaseSchema(String databaseSchema)
    {
        mDatabaseSchema = databaseSchema;
    }

    /**
     * @return the mUseDBConnPool
     */
    public boolean isUseDBConnPool()
    {
        return mUseDBConnPool;
    }

    /**
     * @param useDBConnPool the mUseDBConnPool to set
     */
    public void setUseDBConnPool(boolean useDBConnPool)
    {
        mUseDBConnPool = useDBConnPool;
    }

    public void readContext(String[] sectionPath, Context context)
    {
        // keep originalSection for the log message later...
        String[] originalSection = sectionPath;

        // and now the real options 
        String dataSource = null;
        // reset databaseType first...
        setDatabaseType(null);
        // Resetting the type to null first lets the null check below tell that no Database entry
        // was found. Otherwise a type from an earlier read would stay and no guess would be made.
        dataSource = context.getString(sectionPath, PROPERTY_NAME_DATASOURCE, dataSource);
        if (dataSource != null)
        {
            // When DataSource names another section, every following setting is read from that
            // single top-level section instead, e.g. DataSource=Shared reads Shared.DBServer. The
            // original path is kept only for the log message.
            sectionPath = new String[] { dataSource };
        }
        // Each getter supplies the current value as default, so a missing entry keeps the
        // constructor value or the one from an earlier read.
        setDatabaseDriver(context.getString(sectionPath, PROPERTY_NAME_DBDRIVER, getDatabaseDriver()));
        setDatabaseServer(context.getString(sectionPath, PROPERTY_NAME_DBSERVER, getDatabaseServer()));
        setDatabaseType(context.getString(sectionPath, PROPERTY_NAME_DATABASE, getDatabaseType()));
        if (getDatabaseType() == null)
        {
            // With no explicit Database entry, DBTools derives the type from the server string.
            setDatabaseType(DBTools.guessDBType(getDatabaseServer()));
        }
        Debug.message("M/Text database type for " + Arrays.toString(originalSection) + " is (" + dataSource + "): "
                + getDatabaseType(),5);
        setDatabaseUser(context.getString(sectionPath, PROPERTY_NAME_DBUSER, getDatabaseUser()));
        // The raw entry is read with a null default and handed to getPasswordValue together with
        // the current password to produce the stored value.
        setDatabasePassword(getPasswordValue(context.getString(sectionPath, PROPERTY_NAME_DBPASSWORD, null),
                getDatabasePassword()));
        setDatabaseSchema(context.getString(sectionPath, PROPERTY_NAME_DBSCHEMA, getDatabaseSchema()));
        setUseDBConnPool(getContextBoolean(context, sectionPath, PROPERTY_NAME_USEDBCONNPOOL, isUseDBConnPool()));
        setContainerDSName(context.getString(sectionPath, PROPERTY_NAME_CONTAINER_DS_NAME, getContainerDSName()));
        // Unlike the other settings, these two ignore the current value: a missing
        // UseTemporaryBlobs gives true and a missing AutoCreate gives false on every read.
        setUseTemporaryBlobs(getContextBoolean(context, sectionPath, PROPERTY_NAME_USE_TEMPORARY_BLOBS, true));
        setAutoCreate(getContextBoolean(context, sectionPath, PROPERTY_NAME_DB_AUTOCREATE, false));
        // Variables come from the section actually used after any redirection; with auto-create
        // off, variables from an earlier read are cleared to null.
        mVariables = isAutoCreateEnabled() ? readVariables(sectionPath, context) : null;
    }

    private String[] getSubpath(String[] rootPath, String subsection)
    {
        // For example ["db"] and "Variables" give ["db", "Variables"]; rootPath itself is left
        // unchanged.
        String[] path = new String[rootPath.length + 1];
        System.arraycopy(rootPath, 0, path, 0, rootPath.length);
        path[path.length - 1] = subsection;
        return path;
    }

    public Map<String, String> readVariables(String[] rootPath, Context context)
    {
        String[] path = getSubpath(rootPath, SUBSECTION_VARIABLES);
        Map<String, String> result = new HashMap<String, String>();
        // Every entry name in the subsection becomes a map key, and a missing value is stored as
        // "".
        Iterator<String> varNames = context.getEntryNames(path);
        while (varNames.hasNext())
        {
            String varName = varNames.next();
            String varValue = context.getString(path, varName, "");
            result.put(varName, varValue);
        }

        return result;
    }

    public int getDatabaseId()
    {
        // Relies on the database type set by readContext or setDatabaseType.
        return DocumentDatabaseFactory.getIdFromName(getDatabaseType());
    }

    public String getContainerDSName()
    {
        return mContainerDSName;
    }

    public void setContainerDSName(String containerDSName)
    {
        this.mContainerDSName = containerDSName;
    }

    public boolean isUseTemporaryBlobs()
    {
        return mUseTemporaryBlobs;
    }

    /**
     * Package-private, so only code in this package can change the flag apart from readContext.
     */
    void setUseTemporaryBlobs(boolean useTemporaryBlobs)
    {
        this.mUseTemporaryBlobs = useTemporaryBlobs;
    }

    public Map<String, String> getVariables()
    {
        return mVariables;
    }

    public void setVariables(Map<String, String> variables)
    {
        this.mVariables = variables;
    }

    public boolean isAutoCreateEnabled()
    {
        return mIsAutoCreateEnabled;
    }

    public void setAutoCreate(boolean isEnabled)
    {
        this.mIsAutoCreateEnabled = isEnabled;
    }

}
