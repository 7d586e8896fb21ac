/*
 * A single shared front end for per-type context stacks, where every call delegates to the
 * ContextRegistryStore obtained from ServiceRegistry when the instance is built. Contexts are
 * pushed and popped by class. callWithContexts wraps a call so that the contexts supplied by the
 * given ContextSources are pushed before it and popped after it, even when it throws.
 */
package de.dorrevia.mtext.tonic.serialize.context;

import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ContextRegistry {
	/**
	 * Resolved once, while INSTANCE is being created, and never replaced.
	 */
	private final ContextRegistryStore mStore = ServiceRegistry.getInstance().getService(ContextRegistryStore.class);
	
	private static final ContextRegistry INSTANCE = new ContextRegistry();

	public <T extends Context> T get(Class<T> contextClass) {
		return mStore.get(contextClass);
	}
	
	public <T extends Context> List<T> getAll(Class<T> contextClass) {
		return mStore.getAll(contextClass);
	}
	
	public <T extends Context> List<T> getAll(String contextClassName) {
		return mStore.getAll(contextClassName);
	}
	
	public <T extends Context> void push(Class<T> contextClass, T context) {
		mStore.push(contextClass, context);
	}
	
	public <T extends Context> T pop(Class<T> contextClass) {
		return mStore.pop(contextClass);
	}
	
	public <T extends Context> boolean remove(Class<T> contextClass, T context) {
		return mStore.remove(contextClass, context);
	}
	
	public static ContextRegistry getInstance() {
		return INSTANCE;
	}

	public <V> V callWithContexts(Callable<V> callable, ContextSource... contextSources) throws SerializationException {
		List<Class<? extends Context>> contexts = pushContexts(contextSources);
		
		try {
			return callable.call();
		} finally {
			popContexts(contexts);
		}
	}

	public List<Class<? extends Context>> pushContexts(ContextSource... contextSources) {
		List<Class<? extends Context>> result = new ArrayList<Class<? extends Context>>();
		for (ContextSource source : contextSources) {
			for (ContextSource.Entry<?> entry : source.getContexts()) {
				// Unchecked cast so that the wildcard entry type fits push's single type
				// parameter.
				Class<Context> contextClass = (Class<Context>) entry.getContextClass();
				push(contextClass, entry.getContext());
				result.add(contextClass);
			}
		}
		
		// Holds one class per pushed entry, in push order, repeated when a class is pushed more
		// than once. Pass it unchanged to popContexts so that each push gets one pop.
		return result;
	}
	
	public void popContexts(List<Class<? extends Context>> pushedContexts) {
		for (Class<? extends Context> contextClass : pushedContexts) {
			pop(contextClass);
		}		
	}

	public MapContextRegistryStore getAllContexts() {
		return mStore.getContexts();
	}
	
	public void setAllContexts(MapContextRegistryStore contexts) {
		mStore.setContexts(contexts);
	}
	
	public Set<String> keySet() {
		return mStore.keySet();
	}
}
