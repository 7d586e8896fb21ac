/*
 * Keeps a map from each service interface to its registered implementations and fills it lazily:
 * getService and getServices first ask the optional ContextProvider when isContextOverridable
 * allows it, then read the map, and run discoverServices when the interface has no entry yet. The
 * base discovery creates the ServiceDiscovery through GWT.create once, and it registers
 * implementations for every interface in one pass. The singleton is the JVM subclass, which
 * instead loads implementations through ServiceLoader from the default loader and from each added
 * class loader. Adding or removing a class loader clears the singleton's map and notifies
 * listeners, so the next lookup discovers again.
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
  /**
   * The singleton is the JVM subclass, so lookups through getInstance use ServiceLoader discovery
   * and the ContextOverridable check.
   */
  private final static ServiceRegistry INSTANCE = new ServiceRegistryImpl();

  /**
   * Guarded by synchronizing on the map itself. An absent key means "not discovered yet", which is
   * why emptied lists are removed rather than kept.
   */
  protected final Map<Class<?>, List<?>> mServices = new HashMap<Class<?>, List<?>>();

  /**
   * Static and shared by every registry; these loaders are searched after the default
   * ServiceLoader lookup.
   */
  @GwtIncompatible
  private static List<ClassLoader> mClassLoaders = Collections.synchronizedList(new ArrayList<ClassLoader>());

  /**
   * Set after the single GWT discovery pass; clearServices does not reset it.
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

  /**
   * Appends without checking for duplicates, so registration order is lookup order and the first
   * registered implementation is what getService returns.
   */
  public <T> void registerService(final Class<T> serviceInterfaceClass, final T serviceImpl)
  {
    synchronized (mServices)
    {
      List<T> list = (List<T>) mServices.get(serviceInterfaceClass);
      if (list == null)
      {
        list = new ArrayList<T>();
        mServices.put(serviceInterfaceClass, list);
      }
      list.add(serviceImpl);
    }
  }

  /**
   * Dropping the key when its list becomes empty lets the next lookup of that interface run
   * discovery again.
   */
  public <T> void unregisterService(final Class<T> serviceInterfaceClass, final T serviceImpl)
  {
    synchronized (mServices)
    {
      List<T> list = (List<T>) mServices.get(serviceInterfaceClass);
      if (list != null)
      {
        list.remove(serviceImpl);
        if (list.isEmpty())
        {
          mServices.remove(serviceInterfaceClass);
        }
      }
    }
  }

  /**
   * A context instance wins over all registrations. Otherwise this returns the registry's own
   * list, or null when discovery registered nothing.
   */
  public <T> Iterable<T> getServices(final Class<T> serviceInterfaceClass)
  {
    if (mContextProvider != null && isContextOverridable(serviceInterfaceClass))
    {
      T contextService = mContextProvider.<T> getContextInstance(serviceInterfaceClass);
      if (contextService != null)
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
        // Called while holding the mServices lock; registerService takes the same lock again,
        // which Java monitors allow.
        discoverServices(serviceInterfaceClass);
        list = (List<T>) mServices.get(serviceInterfaceClass);
      }
    }

    return list;
  }

  public <T> T getService(final Class<T> serviceInterfaceClass)
  {
    if (mContextProvider != null && isContextOverridable(serviceInterfaceClass))
    {
      T contextService = mContextProvider.<T> getContextInstance(serviceInterfaceClass);
      if (contextService != null)
      {
        return contextService;
      }
    }

    final Iterable<T> services = getServices(serviceInterfaceClass);

    if (services != null)
    {
      Iterator<T> iterator = services.iterator();
      if (iterator.hasNext())
      {
        return iterator.next();
      }

    }

    // Reached both when getServices returned null and when it returned an empty list.
    throw new IllegalStateException("No service implementation available for interface " + serviceInterfaceClass.getCanonicalName());
  }

  protected <T> boolean isContextOverridable(final Class<T> serviceInterfaceClass)
  {
    // Base rule: no interface can be answered by the ContextProvider.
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
    // Clearing the cache makes the next lookup search the new loader too.
    clearServices();
  }

  @GwtIncompatible
  private static void clearServices()
  {
    // Reset cached variant to enforce fresh search on next call.
    synchronized (INSTANCE.mServices)
    {
      INSTANCE.mServices.clear();
    }
    Listener[] list;
    synchronized (INSTANCE.mListeners)
    {
      // Listeners are copied under the lock and called outside it, so a listener may add or remove
      // listeners without holding the lock.
      list = INSTANCE.mListeners.toArray(new Listener[0]);
    }
    for (Listener listener : list)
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

  /**
   * Implemented by the GWT Service-Discovery to register all available service implementations.<br>
   * In Java there is a generic registration implemented based on {@link ServiceLoader}.
   */
  public interface ServiceDiscovery
  {
    <T> void discoverServices();
  }

  /**
   * The argument is ignored here, because one GWT discovery pass registers services for all
   * interfaces.
   */
  protected <T> void discoverServices(final Class<T> serviceInterfaceClass)
  {
    if (!mGwtServicesDiscovered)
    {
      final ServiceDiscovery discovery = GWT.create(ServiceDiscovery.class);
      discovery.discoverServices();
      mGwtServicesDiscovered = true;
    }
  }

  public interface Listener
  {
    void servicesCleared();
  }

  public interface ContextProvider
  {
    <T> T getContextInstance(final Class<T> serviceInterfaceClass);
  }

  public interface ContextOverridable {}

  /**
   * The standard implementation using Java's service-lookup mechanics.
   */
  private static class ServiceRegistryImpl extends ServiceRegistry
  {
    @Override
    @GwtIncompatible
    protected <T> void discoverServices(final Class<T> serviceInterfaceClass)
    {
      synchronized (serviceInterfaceClass)
      {
        // Re-checked inside the lock so that only the first caller loads. If no implementation is
        // found the key stays absent, and every later lookup searches again.
        if (mServices.get(serviceInterfaceClass) == null)
        {
          final ServiceLoader<T> loader = ServiceLoader.load(serviceInterfaceClass);

          for (final T t : loader)
          {
            registerService(serviceInterfaceClass, t);
          }

          // Iterating a synchronized list requires holding its lock, as
          // Collections.synchronizedList specifies.
          synchronized (mClassLoaders)
          {
            for (final Iterator<ClassLoader> it = mClassLoaders.iterator(); it.hasNext();)
            {
              final ClassLoader classLoader = it.next();
              final ServiceLoader<T> pluginLoader = ServiceLoader.load(serviceInterfaceClass, classLoader);

              for (final T t : pluginLoader)
              {
                registerService(serviceInterfaceClass, t);
              }
            }
          }
        }
      }
    }

    @Override
    @GwtIncompatible
    protected <T> boolean isContextOverridable(final Class<T> serviceInterfaceClass)
    {
      // Only interfaces extending the ContextOverridable marker may be answered by the
      // ContextProvider.
      return ContextOverridable.class.isAssignableFrom(serviceInterfaceClass);
    }

  }

}
