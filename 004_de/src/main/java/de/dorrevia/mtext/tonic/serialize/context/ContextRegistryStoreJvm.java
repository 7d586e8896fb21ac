/*
 * Keeps context stacks per thread: each thread gets its own MapContextRegistryStore on first
 * access, and every operation forwards to the current thread's map. Initialising the class also
 * gives ServiceRegistry a context provider that answers lookups through ContextRegistry.
 */
package de.dorrevia.mtext.tonic.serialize.context;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

@Service(platform = Service.Platform.JVM)
public class ContextRegistryStoreJvm implements ContextRegistryStore {
	private ThreadLocal<MapContextRegistryStore> mContexts = new ThreadLocal<MapContextRegistryStore>() {
		@Override
		protected MapContextRegistryStore initialValue() {
			// Builds a new HashMap for each thread, so contexts pushed on one thread are not
			// visible on another.
			return new MapContextRegistryStore(new HashMap<>());
		}
	};
	
	static {
		ServiceRegistry.getInstance().setContextProvider(new ServiceRegistry.ContextProvider() {
			@Override
			public <T> T getContextInstance(Class<T> serviceInterfaceClass) {
				// The raw Class cast skips ContextRegistry's Context bound, so any service
				// interface class can be passed through.
				return (T) ContextRegistry.getInstance().get((Class) serviceInterfaceClass);
			}
		});
	}

	@Override
	public MapContextRegistryStore getContexts() {
		// Returns the live map of the calling thread, not a copy.
		return mContexts.get();
	}
	
	@Override
	public void setContexts(MapContextRegistryStore contexts) {
		// Replaces only the calling thread's map; other threads keep theirs.
		mContexts.set(contexts);
	}
	
	@Override
	public <T> T get(Class<T> contextClass) {
		return mContexts.get().get(contextClass);
	}
	
	@Override
	public <T> List<T> getAll(Class<T> contextClass) {
		return mContexts.get().getAll(contextClass);
	}
	
	@Override
	public <T> List<T> getAll(String contextClassName) {
		return mContexts.get().getAll(contextClassName);
	}
	
	@Override
	public <T> void push(Class<T> contextClass, T context) {
		mContexts.get().push(contextClass, context);
	}
	
	@Override
	public <T> T pop(Class<T> contextClass) {
		return mContexts.get().pop(contextClass);
	}
	
	@Override
	public <T> boolean remove(Class<T> contextClass, T context) {
		return mContexts.get().remove(contextClass, context);
	}
	
	@Override
	public Set<String> keySet() {
		return mContexts.get().keySet();
	}
}
