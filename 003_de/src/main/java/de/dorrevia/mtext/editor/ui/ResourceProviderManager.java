package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.provider.DefaultResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProviderFactory;
import de.dorrevia.mtext.docstore.provider.SwitchingResourceProvider;
import de.dorrevia.mtext.format.intermediate.MTextIFRendererFactory;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class managing the {@link IResourceProvider} instances for opened documents.
 */
class ResourceProviderManager
{
	/** Singleton instance. */
	private static ResourceProviderManager INSTANCE = null;

	/** Map containing the {@link MTextIFRendererFactory} instances for opened documents. */
	private Map<MTextClient, MTextIFRendererFactory> mIFRendererFactory =
		Collections.synchronizedMap(new HashMap<MTextClient, MTextIFRendererFactory>());

	/** Map containing the {@link IResourceProvider} instances for opened documents. */
	private ConcurrentHashMap<MTextClient, IResourceProvider> mResourceProviders = new ConcurrentHashMap<>();

	/** Map containing the {@link IServerSideProvider} instances for opened documents. */
	private ConcurrentHashMap<MTextClient, IClientServerSideProvider> mClientServerSideProviders = new ConcurrentHashMap<>();

	/** List containing the used {@link IServerSideProvider} instances. */
	private List<IServerSideProvider> mServerSideProviderList = new ArrayList<>();

	/** List containing the used {@link IResourceProvider} instances. */
	private List<IResourceProvider> mResourceProviderList = new ArrayList<>();

	/** Map containing the {@link IResourceProviderFactory} instances for opened documents. */
	private ConcurrentHashMap<MTextClient, IResourceProviderFactory> mResourceProviderFactories = new ConcurrentHashMap<>();

	/** {@link #mResourceProviderFactories} for "remote" resources (resources on server). */
	private ConcurrentHashMap<MTextClient, IResourceProviderFactory> mRemoteResourceProviderFactories = new ConcurrentHashMap<>();
	
	/** Common {@link IResourceProviderFactory} to be used. */
	private IResourceProviderFactory mCommonResourceProviderFactory = null;
	
	/**
	 * Gets the singleton instance.
	 * 
	 * @return Instance
	 */
	public static synchronized ResourceProviderManager getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new ResourceProviderManager();
		}

		return INSTANCE;
	}

	/**
	 * Sets a server side provider.
	 * If provider is a {@link IClientServerSideProvider} It will be assigned
	 * to the single client. Otherwise the provider will be used for all other clients.
	 * @param serverSideProvider
	 */
	public void setServerSideProvider(IServerSideProvider serverSideProvider)
	{
		synchronized (this) {
			if (serverSideProvider instanceof IClientServerSideProvider) {
				IClientServerSideProvider csProvider = (IClientServerSideProvider) serverSideProvider;
				// The provider is also added to the shared list below, so it can serve as the
				// fallback for other clients.
				mClientServerSideProviders.put(csProvider.getMTextCLient(), csProvider);
			}
			// List order records recency. The last element is the fallback in
			// getServerSideProvider and wraps default resource providers.
			if (mServerSideProviderList.contains(serverSideProvider)) {
				// Move provider to end of list
				mServerSideProviderList.remove(serverSideProvider);
			}
			mServerSideProviderList.add(serverSideProvider);
		}
	}
	
	/**
	 * Gets a IServerSideProvider for given client.
	 * @param client
	 * @return IServerSideProvider
	 */
	public IServerSideProvider getServerSideProvider(MTextClient client)
	{
		synchronized (this) {
			// Lookup order: the client's own provider, then the most recently set one, then a new
			// doc store provider. A new provider is added to the list so later calls reuse it.
			IServerSideProvider result = null;
			if (client != null) {
				result = mClientServerSideProviders.get(client);
			}
			if (result != null) {
				if (!mServerSideProviderList.contains(result)) {
					mServerSideProviderList.add(result);
				}
				return result;
			}
			int size = mServerSideProviderList.size();
			if (size > 0) {
				// return latest used provider
				return mServerSideProviderList.get(size -1);
			}
			UI ui = UI.getInstance();
			result = DocStoreServerSideProvider.createDocStoreServerSideProvider(ui.getDatabaseProvider());
			mServerSideProviderList.add(result);
			return result;
		}
	}

	/**
	 * Gets an {@link IResourceProvider}.
	 * 
	 * @param client The client to get the resource provider for.
	 * 
	 * @return IResourceProvider instance
	 */
	public IResourceProvider getResourceProvider(MTextClient client)
	{
		return getResourceProvider(client, true);
	}
	
	/**
	 * Gets an {@link IResourceProvider}.
	 * 
	 * @param client The client to get the resource provider for.
	 * @param create if true, a resource provider is created (if no one exists)
	 * @return IResourceProvider instance
	 */
	public IResourceProvider getResourceProvider(MTextClient client, boolean create)
	{
		synchronized (this)
		{
			IResourceProvider resProvider = null;
			if (client != null) {
				resProvider = mResourceProviders.get(client);
				// The create flag only applies to a non-null client; a null client always gets or
				// creates a provider.
				if (resProvider == null){
					if (!create) {
						return null;
					}
					// First use of provider
					resProvider = getResourceProviderFactory(client).newResourceProvider();
					// Stored unwrapped first, then replaced by the wrapped instance when the
					// client has its own server side provider. The map therefore ends up holding
					// what is returned.
					mResourceProviders.put(client, resProvider);
					IClientServerSideProvider csProvider = mClientServerSideProviders.get(client);
					if (csProvider != null) {
						resProvider = csProvider.wrapResourceProvider(resProvider);
						mResourceProviders.put(client, resProvider);
					}
				}
			}
			if (resProvider != null) {
				// The contains check keeps each provider in the list once.
				if (!mResourceProviderList.contains(resProvider)) {
					mResourceProviderList.add(resProvider);
				}
				return resProvider;
			}
			int size = mResourceProviderList.size();
			// A null client reuses the most recently listed provider.
			if (size > 0) {
				return mResourceProviderList.get(size -1);
			}
			// Create default provider
			size = mServerSideProviderList.size();
			// The default provider comes from the common factory. It is wrapped by the latest
			// server side provider if one is set.
			resProvider = getResourceProviderFactory(client).newResourceProvider();
			if (size > 0) {
				resProvider =  mServerSideProviderList.get(size -1).wrapResourceProvider(resProvider);
			}
			mResourceProviderList.add(resProvider);
			return resProvider;
		}
	}

	/**
	 * @param client The client to get the factory for.
	 * @return IResourceProviderFactory
	 */
	public IResourceProviderFactory getResourceProviderFactory(MTextClient client)
	{
		synchronized (this)
		{
			// A null client uses the common slot. Resolution order is the system property class,
			// then the local factory, switched with a remote factory when one is registered. The
			// result is cached, so the property is read once per client.
			IResourceProviderFactory factory = null;
			if (client == null)
			{
				factory = mCommonResourceProviderFactory;
			}
			else
			{
				factory = mResourceProviderFactories.get(client);
			}

			if (factory == null)
			{
				final String resourceProviderFactoryClass = System.getProperty("dorrevia.mtext.editor.resourceProvider");
				if (resourceProviderFactoryClass != null)
				{
					try
					{
						factory = (IResourceProviderFactory) Class.forName(resourceProviderFactoryClass).newInstance();
					}
					catch (InstantiationException e)
					{
						// Instantiation failures are only logged (level 2), and resolution falls
						// through to the default factory.
						Debug.message("Cannot instantiate resource provider factory " + resourceProviderFactoryClass + ":" + e.getMessage(), 2);
					}
					catch (IllegalAccessException e)
					{
						Debug.message("Cannot instantiate resource provider factory " + resourceProviderFactoryClass + ":" + e.getMessage(), 2);
					}
					catch (ClassNotFoundException e)
					{
						Debug.message("Cannot instantiate resource provider factory " + resourceProviderFactoryClass + ":" + e.getMessage(), 2);
					}
				}

				if (factory == null)
				{
					final UI ui = UI.getInstance();
					IResourceProviderFactory localResourceProviderFactory = new DefaultResourceProvider.Factory(
						ui.getDatabaseProvider(),
						ui.getConfiguration().getDatabaseServerName(),
						false);

					IResourceProviderFactory remoteFactory = null;
					if (client != null)
					{
						remoteFactory = mRemoteResourceProviderFactories.get(client);
					}
					else if (!mRemoteResourceProviderFactories.isEmpty())
					{
						// With no client, an arbitrary registered remote factory is taken.
						// ConcurrentHashMap iteration order is unspecified.
						remoteFactory = mRemoteResourceProviderFactories.values().iterator().next();
					}

					if (remoteFactory != null)
					{
						factory = new SwitchingResourceProvider.Factory(localResourceProviderFactory, remoteFactory);
					}
					else
					{
						factory = localResourceProviderFactory;
					}
				}

				if (client == null)
				{
					mCommonResourceProviderFactory = factory;
				}
				else
				{
					mResourceProviderFactories.put(client, factory);
				}
			}

			return factory;
		}
	}

	/**
	 * Sets a resource provider factory to be used to retrieve remote resources
	 * @param client
	 * @param resourceProviderFactory
	 */
	public void setRemoteResourceProviderFactory(MTextClient client, IResourceProviderFactory resourceProviderFactory) {
		synchronized (this) {
			// Only consulted while the client's factory is not yet cached, so registering later
			// does not affect an already resolved client. ConcurrentHashMap rejects a null client
			// or factory with a NullPointerException.
			mRemoteResourceProviderFactories.put(client, resourceProviderFactory);
		}
	}
	
	/**
	 * Gets whether a server side provider is set.
	 * @return boolean
	 */
	public boolean isServerSiderProviderSet() {
		synchronized (this) {
			return !mServerSideProviderList.isEmpty();
		}
	}
	
	/**
	 * Sets sandbox mode (dummy resource provider factory and sandbox server side provider).
	 */
	public void setSandboxMode() {
		// Fills in only what is still unset, so an existing factory or server side provider is
		// kept.
		if (mCommonResourceProviderFactory == null) {
			setResourceProviderFactory(null, new DummyResourceProvider.Factory());
		}
		if (!isServerSiderProviderSet()) {
			setServerSideProvider(new SandboxServerSideProvider());
		}
	}

	/**
	 * Sets an resource provider factory.
	 * 
	 * @param client The client to set the factory for.
	 * @param resourceProviderFactory New factory
	 */
	public void setResourceProviderFactory(MTextClient client, IResourceProviderFactory resourceProviderFactory)
	{
		synchronized (this) {
			if (client == null)
			{
				// Drops all cached providers so the next lookups create them from the new common
				// factory. Per-client factories stay.
				mCommonResourceProviderFactory = resourceProviderFactory;
				// Reset the providers
				mResourceProviders.clear();
				mResourceProviderList.clear();
				return;
			}
			// The first client-specific factory also becomes the common one if none is set.
			if (mCommonResourceProviderFactory == null) {
				mCommonResourceProviderFactory = resourceProviderFactory;
			}
			// Check if the client has already a provider
			IResourceProvider resProvider = mResourceProviders.remove(client);
			if (resProvider != null) {
				mResourceProviderList.remove(resProvider);
			}
			mResourceProviderFactories.put(client, resourceProviderFactory);
		}
	}

	/**
	 * Removes a client and its providers and factories.
	 * 
	 * @param client The client to remove.
	 */
	public void removeMTextClient(MTextClient client)
	{
		synchronized (this) {
			// client must not be null; ConcurrentHashMap.remove throws a NullPointerException for
			// a null key.
			IResourceProvider resProvider = mResourceProviders.remove(client);
			if (resProvider != null) {
				mResourceProviderList.remove(resProvider);
			}
			IServerSideProvider provider = mClientServerSideProviders.remove(client);
			if (provider != null) {
				mServerSideProviderList.remove(provider);
			}
			mResourceProviderFactories.remove(client);
			mRemoteResourceProviderFactories.remove(client);
			mIFRendererFactory.remove(client);
		}
	}

	/**
	 * Gets the formatter factory relevant for a client.
	 * 
	 * @param ui The UI.
	 * @param client The client.
	 * @return MTextIFRendererFactory instance
	 * @throws ConfigurationException Error getting the configuration
	 */
	public MTextIFRendererFactory getIFRendererFactory(UI ui, MTextClient client) throws ConfigurationException
	{
		// Checked again under the lock so only one factory is built per client. The factory keeps
		// the resource provider current at creation until resetFormatterConfiguration clears it.
		MTextIFRendererFactory result = mIFRendererFactory.get(client);
		if (result == null)
		{
			synchronized (this)
			{
				result = mIFRendererFactory.get(client);
				if (result == null)
				{
					result = new MTextIFRendererFactory(
						ui.getAutoCorrectionConfiguration(client),
						ui.getBarcodeResolver());
					result.setFontAliasesOverride(ui.getFontNameAliases(client));
					result.setResourceProvider(getResourceProvider(client));
					mIFRendererFactory.put(client, result);
				}
			}
		}

		return result;
	}

	/**
	 * Resets the formatter configuration by clearing the {@link #mIFRendererFactory} map, so that
	 * factories are created anew on the next request.
	 */
	void resetFormatterConfiguration()
	{
		synchronized (this)
		{
			mIFRendererFactory.clear();
		}
	}
}
