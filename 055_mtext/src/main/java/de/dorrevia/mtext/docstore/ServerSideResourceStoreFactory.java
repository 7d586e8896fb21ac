/*
 * Builds ServerSideResourceStore objects, each with its own DocumentDatabase over one shared
 * DataSource. All of them share one ResourceCaches, one ResourceChanger and a database name that
 * is looked up once. The DataSource comes either from settings read from the server ini context or
 * straight from the caller. Replacing the changer later hands the new one to the old one as its
 * delegate, and stores built afterwards get the new one directly.
 */
package de.dorrevia.mtext.docstore;

import de.dorrevia.mtext.docstore.options.DataSourceManager;
import de.dorrevia.mtext.docstore.options.DatabaseOptions;
import de.dorrevia.mtext.docstore.options.JdbcConnectionPoolOptions;
import de.dorrevia.mtext.docstore.provider.ResourceCaches;
import de.dorrevia.mtext.docstore.provider.ResourceChanger;
import de.dorrevia.mtext.docstore.storage.DatabaseInformation;
import de.dorrevia.mtext.docstore.storage.DocumentDatabase;
import de.dorrevia.mtext.docstore.storage.DocumentDatabaseFactory;
import de.dorrevia.mtext.docstore.storage.StorageException;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.Options;
import de.dorrevia.util.context.Context;

import java.sql.SQLException;

import javax.naming.NamingException;
import javax.sql.DataSource;

public class ServerSideResourceStoreFactory implements ResourceCachesHolder {
    public static final String MTEXT_OPTIONS_URL = "file:ini:mtextserver.ini";
    public static final String SECTION_MTEXTSERVER = "MTextServer";
    public static final String SECTION_DATABASE = "Database";

    private final DataSource mDataSource;
    private String mDbPrefix;
    private DatabaseOptions mDbOptions;
    /**
     * One cache instance for every store this factory creates, also returned by getCache and
     * getResourceCaches.
     */
    private final ResourceCaches mCache = new ResourceCaches(true);
    private ResourceChanger mResourceChanger;
    private String mDatabaseName;
    private final int mDbTypeId;

    public ServerSideResourceStoreFactory() throws SQLException, ClassNotFoundException, NamingException {
        // Database settings come from the MTextServer/Database section, and pool settings from the
        // MTextServer section of the same context.
        Context context = Options.locateContext(MTEXT_OPTIONS_URL);
        final String[] sectionPath = new String[] { SECTION_MTEXTSERVER, SECTION_DATABASE };
        mDbOptions = new DatabaseOptions();
        mDbOptions.readContext(sectionPath, context);
        JdbcConnectionPoolOptions jdbcPoolOptions = new JdbcConnectionPoolOptions();
        jdbcPoolOptions.readContext(SECTION_MTEXTSERVER, context);
        mDataSource = DataSourceManager.createDataSource(mDbOptions, jdbcPoolOptions, "MTextServerDatabasePool");
        setDbPrefix(mDbOptions.getDatabaseSchema());
        mResourceChanger = new ResourceChanger();
        mDbTypeId = mDbOptions.getDatabaseId();
    }

    /**
     * Used when the caller already has a DataSource; mDbOptions stays null here and is passed on
     * as null to DocumentDatabaseFactory.
     */
    public ServerSideResourceStoreFactory(DataSource dataSource, String dbSchema, int dbTypeId) {
        mDataSource = dataSource;
        setDbPrefix(dbSchema);
        mResourceChanger = new ResourceChanger();
        mDbTypeId = dbTypeId;
    }

    private void setDbPrefix(String dbSchema) {
        mDbPrefix = dbSchema;
        // Schema "ABC" becomes "ABC.", "ABC." is kept as it is, and null or empty stays unchanged
        // so that no prefix is added.
        if (mDbPrefix != null && mDbPrefix.length() > 0 && !mDbPrefix.endsWith(".")) {
            mDbPrefix = mDbPrefix + '.';
        }
    }

    private DocumentDatabase createDatabase() throws StorageException {
        // Each call creates a new database object over the shared DataSource.
        DocumentDatabase database = DocumentDatabaseFactory.getDocumentDatabase(mDataSource, mDbTypeId,
                Debug.getLog(), mDbOptions);
        database.setDatabasePrefix(mDbPrefix);
        return database;
    }

    public ServerSideResourceStore createResourceStore() throws StorageException {
        DocumentDatabase database = createDatabase();
        ServerSideResourceStore serverSideResourceStore = new ServerSideResourceStore(
                getCache(), database, getDatabaseName(database));
        // Done before the store is returned, so that providers it creates register with the
        // changer.
        serverSideResourceStore.setResourceChanger(mResourceChanger);
        return serverSideResourceStore;
    }

    private String getDatabaseName(DocumentDatabase database) {
        // Looked up once, through the first database passed in; databases of later stores are not
        // queried.
        if (mDatabaseName == null) {
            DatabaseInformation databaseInformation = database.tryGetDatabaseInformation();
            mDatabaseName = databaseInformation.getDatabaseName();
        }
        return mDatabaseName;
    }

    public ResourceCaches getCache() {
        return mCache;
    }

    @Override
    public void setResourceChanger(ResourceChanger resourceChanger) {
        // The old changer gets the new one as its delegate before being replaced, so stores
        // already holding the old one are linked to the new one, while stores created from now on
        // get the new one directly.
        mResourceChanger.setDelegate(resourceChanger);
        this.mResourceChanger = resourceChanger;
    }

    @Override
    public ResourceCaches getResourceCaches() {
        return mCache;
    }
}
