/*
 * Keeps, per service interface, a list of implementations and fills it lazily the first time that
 * interface is requested. On the JVM the singleton is the nested subclass. It fills a missing
 * entry through ServiceLoader, first with the default loader and then with each added plugin class
 * loader. Adding or removing a loader clears all entries and notifies listeners, so later lookups
 * rediscover. Under GWT the GwtIncompatible members are dropped, so the base discoverServices
 * creates the deferred-binding ServiceDiscovery once instead. An optional ContextProvider can
 * supply a single instance ahead of the registered list, for interfaces the subclass treats as
 * context overridable.
 */
package de.dorrevia.mtext.tonic.utils.shared.service;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.shared.GwtIncompatible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

public class ServiceRegistry
{
	public interface ContextOverridable {}

	public interface ContextProvider
	{
		<T> T getContextInstance(Class<T> serviceInterfaceClass);
	}

	private static class ServiceRegistryImpl extends ServiceRegistry
	{
		@Override
		@GwtIncompatible
		protected <T> void discoverServices(Class<T> serviceInterfaceClass)
		{
			synchronized(serviceInterfaceClass)
			{
				if(mServices.get(serviceInterfaceClass) == null)
				{
					// If ServiceLoader finds no implementation, no entry is created, so every
					// later lookup of that interface runs discovery again.
					ServiceLoader<T> loader = ServiceLoader.load(serviceInterfaceClass);
					for(T service : loader)
					{
						registerService(serviceInterfaceClass, service);
					}
					synchronized(mClassLoaders)
					{
						Iterator<ClassLoader> it = mClassLoaders.iterator();
						while(it.hasNext())
						{
							ClassLoader classLoader = it.next();
							ServiceLoader<T> pluginLoader = ServiceLoader.load(serviceInterfaceClass, classLoader);
							for (T service : pluginLoader)
							{
								registerService(serviceInterfaceClass, service);
							}
						}
					}
				}
			}
		}

        @Override
        @GwtIncompatible
        protected <T> boolean isContextOverridable(Class<T> serviceInterfaceClass)
        {
            // Only interfaces extending ContextOverridable let the ContextProvider replace the
            // registered implementations.
            return ContextOverridable.class.isAssignableFrom(serviceInterfaceClass);
        }
	}

	public interface ServiceDiscovery
	{
		public <T> void discoverServices();
	}

	public interface Listener
	{
		void servicesCleared();
	}

	private static final ServiceRegistry INSTANCE = new ServiceRegistryImpl();

	/**
	 * Maps each interface to its implementations in registration order; a key exists only while at
	 * least one implementation is registered for it.
	 */
	protected final Map<Class<?>, List<?>> mServices = new HashMap<Class<?>, List<?>>();

	/**
	 * Static and kept across clears, so plugin loaders stay in the search after services are
	 * dropped.
	 */
	@GwtIncompatible
	private static List<ClassLoader> mClassLoaders = Collections.synchronizedList(new ArrayList<ClassLoader>());

	/**
	 * Set after the generated discovery has run and never reset, so under GWT discovery happens at
	 * most once, even after clears or removals.
	 */
	private boolean mGwtServicesDiscovered;

	private final List<Listener> mListeners = new ArrayList<Listener>();

	private ContextProvider mContextProvider;

	public void setContextProvider(ContextProvider contextProvider)
	{
		mContextProvider = contextProvider;
	}

	public ContextProvider getContextProvider()
	{
		return mContextProvider;
	}

	public <T> void registerService(Class<T> serviceInterfaceClass, T serviceImpl)
	{
		synchronized (mServices)
		{
			List<T> list = (List<T>) mServices.get(serviceInterfaceClass);
			if (list == null)
			{
				list = new ArrayList<T>();
				mServices.put(serviceInterfaceClass, list);
			}
			// Duplicates are not checked: registering the same instance twice lists it twice.
			list.add(serviceImpl);
		}
	}

	public <T> void unregisterService(Class<T> serviceInterfaceClass, T serviceImpl)
	{
		synchronized (mServices)
		{
			List<T> list = (List<T>) mServices.get(serviceInterfaceClass);
			if (list != null)
			{
				list.remove(serviceImpl);
				if (list.isEmpty())
				{
					// Dropping the emptied list makes the next lookup for this interface run
					// discovery again.
					mServices.remove(serviceInterfaceClass);
				}
			}
		}
	}

	public <T> Iterable<T> getServices(Class<T> serviceInterfaceClass)
	{
		// A non-null context instance wins and is returned alone; a null one falls through to the
		// registered list.
		if((mContextProvider != null) && isContextOverridable(serviceInterfaceClass))
		{
			T contextService = mContextProvider.getContextInstance(serviceInterfaceClass);
			if(contextService != null)
			{
				return Collections.singleton(contextService);
			}
		}
		List<T> list;
		synchronized (mServices)
		{
			list = (List<T>) mServices.get(serviceInterfaceClass);
			if (list == null)
			{
				discoverServices(serviceInterfaceClass);
				list = (List<T>) mServices.get(serviceInterfaceClass);
			}
		}
		// Null when discovery registered nothing for the interface.
		return list;
	}

	/**
	 * Returns the service registered as implementation of the given service interface.
	 *
	 * @param serviceInterfaceClass The service interface class.
	 * @param <T>                   The service interface class.
	 * @return The registered implementation of the interface.
	 * @throws IllegalStateException If no implementation is registered.
	 */
	public <T> T getService(Class<T> serviceInterfaceClass)
	{
		if((mContextProvider != null) && isContextOverridable(serviceInterfaceClass))
		{
			T contextService = mContextProvider.getContextInstance(serviceInterfaceClass);
			if(contextService != null)
			{
				return contextService;
			}
		}
		Iterable<T> services = getServices(serviceInterfaceClass);
		if (services != null)
		{
			Iterator<T> iterator = services.iterator();
			if (iterator.hasNext())
			{
				// With several implementations, the one registered first is returned.
				return iterator.next();
			}
		}
		throw new IllegalStateException("No service implementation available for interface " + serviceInterfaceClass.getCanonicalName());
	}

    /**
     * Returns true if a service registered for the given interface class is probably
     * context overridable.
     * If the implementation of this method returns false than
     * {@link ServiceRegistry.ContextProvider#getContextInstance(Class)} will not be called.
     *
     * @param serviceInterfaceClass The interface class.
     * @param <T>
     * @return
     */
    protected <T> boolean isContextOverridable(Class<T> serviceInterfaceClass)
    {
        return false;
    }

	public static ServiceRegistry getInstance()
	{
		return INSTANCE;
	}

	@GwtIncompatible
	public static void addClassLoader(ClassLoader loader)
	{
		mClassLoaders.add(loader);
		// Clearing makes every interface rediscover so the new loader's implementations are
		// included; instances registered by hand are dropped as well.
		clearServices();
	}

	@GwtIncompatible
	private static void clearServices()
	{
		synchronized (INSTANCE.mServices)
		{
			INSTANCE.mServices.clear();
		}
		Listener[] list;
		synchronized (INSTANCE.mListeners)
		{
			// Listeners are copied and then called outside the lock, so a listener may add or
			// remove listeners while being notified.
			list = INSTANCE.mListeners.toArray(new Listener[0]);
		}
		for(Listener listener : list)
		{
			listener.servicesCleared();
		}
	}

	public void addListener(Listener listener)
	{
		synchronized (mListeners)
		{
			mListeners.add(listener);
		}
	}

	public void removeListener(Listener listener)
	{
		synchronized (mListeners)
		{
			mListeners.remove(listener);
		}
	}

	@GwtIncompatible
	public static void removeClassLoader(ClassLoader loader)
	{
		mClassLoaders.remove(loader);
		clearServices();
	}

	protected <T> void discoverServices(Class<T> serviceInterfaceClass)
	{
		if (!mGwtServicesDiscovered)
		{
			// The requested interface is ignored here: discovery runs once for all interfaces, and
			// afterwards lookups only read the map.
			ServiceDiscovery discovery = GWT.create(ServiceDiscovery.class);
			discovery.discoverServices();
			mGwtServicesDiscovered = true;
		}
	}

}
