/*
 * Builds a fixed provider chain in the constructor and lets callers find and change the database
 * server name on its configuration layer. After construction, calls flow from this project-search
 * provider through a ConfigurationResourceProvider, then a CachingResourceProvider, to the
 * provider passed in.
 */
package de.dorrevia.mtext.docstore.provider;

/**
 * Sets up a default IResourceProvider.
 *
 * The decorated IResourceProvider is wrapped with:
 * - Caching
 * - Configuration (database server name)
 * - Project reference search
 */
public class BaseDefaultResourceProvider extends ProjectSearchResourceProvider
{
    public BaseDefaultResourceProvider(IResourceProvider decorated)
    {
        // Defaults give a fresh ResourceCaches and a null database server name.
        this(decorated, new ResourceCaches(), null);
    }

    public BaseDefaultResourceProvider(IResourceProvider decorated, String databaseServerName)
    {
        this(decorated, new ResourceCaches(), databaseServerName);
    }
    
    public BaseDefaultResourceProvider(IResourceProvider decorated, ResourceCaches resourceCaches)
    {
        this(decorated, resourceCaches, null);
    }
    
    /**
     * setDecorated is applied twice, so the final order is this, then configuration, then caching,
     * then decorated. getDecorated after the first call already returns the caching provider.
     */
    public BaseDefaultResourceProvider(IResourceProvider decorated, ResourceCaches resourceCaches, String databaseServerName)
    {
        super(decorated);
        
        // Caching provider directly wraps the decorated provider
        CachingResourceProvider caching = new CachingResourceProvider(getDecorated(), resourceCaches);
        setDecorated(caching);
        
        // Configuration provider on top of the caching provider
        setDecorated(new ConfigurationResourceProvider(getDecorated(), databaseServerName));
    }
    
    public void setDatabaseServerName(String databaseServerName)
    {
        ConfigurationResourceProvider configResourceProvider = getConfiguratonResourceProvider();
        // If the chain has no configuration layer, a new one is placed directly below this
        // provider, around whatever it currently decorates.
        if (configResourceProvider == null) {
            setDecorated(new ConfigurationResourceProvider(getDecorated(), databaseServerName));
        } else {
            configResourceProvider.setDatabaseServerName(databaseServerName);            
        }
    }
    
    public String getDatabaseServerName()
    {
        ConfigurationResourceProvider configResourceProvider = getConfiguratonResourceProvider();
        // Returns an empty string, not null, when no configuration layer exists.
        return (configResourceProvider != null) ? configResourceProvider.getDatabaseServerName() : ""; //$NON-NLS-1$
    }

    public ConfigurationResourceProvider getConfiguratonResourceProvider()
    {
        // Walks down from this provider through ResourceProviderDecorator.getDecorated and returns
        // the first ConfigurationResourceProvider. The walk ends at the first provider that is not
        // a decorator.
        IResourceProvider current = this;
        while (current != null)
        {
            if (current instanceof ConfigurationResourceProvider)
            {
                return (ConfigurationResourceProvider) current;
            }
            if (current instanceof ResourceProviderDecorator)
            {
                current = ((ResourceProviderDecorator) current).getDecorated();
            }
            else
            {
                current = null;
            }
        }
        return null;
    }
}
