/*
 * Gives access to one DocumentDatabase and hands out resource providers built on it, sharing a
 * cache and a change notifier supplied by its creator. The constructor is protected and the
 * changer setter is package-private, so only this package or subclasses can build and wire a
 * store. setResourceChanger has to come before getResourceProvider for providers to be registered
 * for change events.
 */
package de.dorrevia.mtext.docstore;

import de.dorrevia.mtext.docstore.provider.DefaultResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProviderFactory;
import de.dorrevia.mtext.docstore.provider.ResourceCaches;
import de.dorrevia.mtext.docstore.provider.ResourceChanger;
import de.dorrevia.mtext.docstore.provider.SimpleDocumentDatabaseProvider;
import de.dorrevia.mtext.docstore.storage.ConnectionException;
import de.dorrevia.mtext.docstore.storage.DocumentDatabase;
import de.dorrevia.mtext.docstore.storage.TransactionException;

public class ServerSideResourceStore extends ResourceStore {
    protected DocumentDatabase mDatabase;
    protected IResourceProviderFactory mResourceProviderFactory;
    private final ResourceCaches mCache;
    private ResourceChanger mResourceChanger;
    private String mDatabaseName;

    /**
     * server side constructor
     */
    protected ServerSideResourceStore(ResourceCaches cache, DocumentDatabase database, String databaseName) {
        mCache = cache;
        mDatabase = database;
        mDatabaseName = databaseName;
    }

    /**
     * database connect operation
     * @deprecated
     */
    @Deprecated
    public void connect() throws ConnectionException {
        getDatabase().connect();
    }

    /**
     * database disconnect operation
     * @deprecated
     */
    @Deprecated
    public void disconnect() throws ConnectionException, TransactionException {
        getDatabase().disconnect();
    }

    public DocumentDatabase getDatabase() {
        return mDatabase;
    }

    @Override
    public IResourceProvider getResourceProvider() {
        // The factory is built on the first call unless a subclass has already set it, and is
        // reused after that; it captures the database, the name and the shared cache as they are
        // at that moment.
        if (mResourceProviderFactory == null) {
            mResourceProviderFactory = new DefaultResourceProvider.Factory(
                    new SimpleDocumentDatabaseProvider(mDatabase), mDatabaseName, getCache(), true);
        }
        // Each call yields a new provider; once registered here, it stays with the changer until
        // it is passed to unregisterResourceChangeListener.
        final IResourceProvider resourceProvider = mResourceProviderFactory.newResourceProvider();
        registerResourceChangeListener(resourceProvider);
        return resourceProvider;
    }

    public void registerResourceChangeListener(IResourceProvider resourceProvider) {
        // Does nothing before a changer is set or for providers that don't listen for changes;
        // providers created before setResourceChanger are never registered afterwards.
        if (mResourceChanger != null && (resourceProvider instanceof IResourceChangeListener)) {
            mResourceChanger.addResourceChangeListener((IResourceChangeListener) resourceProvider);
        }
    }

    public void unregisterResourceChangeListener(IResourceProvider resourceProvider) {
        if (mResourceChanger != null && (resourceProvider instanceof IResourceChangeListener)) {
            mResourceChanger.removeResourceChangeListener((IResourceChangeListener) resourceProvider);
        }
    }

    private ResourceCaches getCache() {
        return mCache;
    }

    /**
     * Package-private, so package code such as ServerSideResourceStoreFactory wires the changer
     * right after construction.
     */
    void setResourceChanger(ResourceChanger changer) {
        mResourceChanger = changer;
    }

    public String getDatabaseName() {
        return mDatabaseName;
    }
}
