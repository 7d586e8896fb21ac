package de.dorrevia.mtext.tonic.serialize.context;

import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * EntityRegistry for the current context of a thread.<br/>
 * The context is stored per class and uses a stack to get the active instance
 * for one context class (e.g. for XML serialization: FromXmlReader).
 */
public class ContextRegistry {

	/**
	 * Store holding a context stack for each context class.
	 */
	private final ContextRegistryStore mStore;

	/**
	 * The store is looked up once, when an instance is constructed, from whatever
	 * ContextRegistryStore the ServiceRegistry returns then.
	 */
	private final static ContextRegistry INSTANCE = new ContextRegistry();

	public ContextRegistry() {
		mStore = ServiceRegistry.getInstance().getService(ContextRegistryStore.class);
	}

	/**
	 * Returns the current context, or null, if there is none.
	 * 
	 * !!! After using the context, always call pop(), when no longer needed.
	 * 
	 * @return the current context, or null, if there is none.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Context> T get(Class<T> contextClass) {
		return mStore.get(contextClass);
	}

	/**
	 * Returns all contexts for the specified context class.
	 * 
	 * @return all contexts for the specified context class.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Context> List<T> getAll(Class<T> contextClass) {
		return mStore.getAll(contextClass);
	}

	/**
	 * Returns all contexts for the specified context class name.
	 * 
	 * @return all contexts for the specified context class name.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Context> List<T> getAll(String contextClassName) {
		return mStore.<T>getAll(contextClassName);
	}

	/**
	 * Adds the specified context.
	 * 
	 * !!! After using the context, always call pop(), when no longer needed.
	 */
	public <T extends Context> void push(Class<T> contextClass, T context) {
		mStore.push(contextClass, context);
	}

	/**
	 * Removes the current context and returns it, or null, if there is none.
	 * 
	 * @return the removed context.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Context> T pop(Class<T> contextClass) {
		return mStore.pop(contextClass);
	}

	/**
	 * Removes the specified context from the registry.
	 * 
	 * @return true, if the context was part of the registry and has been removed.
	 */
	public <T extends Context> boolean remove(Class<T> contextClass, T context) {
		return mStore.remove(contextClass, context);
	}

	public static ContextRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Pops in finally so the contexts go even when call throws. Pops go by class, so a context the
	 * callable pushed and left in place is popped instead of the one pushed here.
	 */
	public <V> V callWithContexts(Callable<V> callable, ContextSource...contextSources) throws SerializationException {
		
		List<Class<? extends Context>> contexts = pushContexts(contextSources);
		
		try {
			return callable.call();
		} finally {
			popContexts(contexts);
		}
	}

	/**
	 * Pushes all contexts from one or more sources. After calling this method,
	 * {@link #popContexts(List)} must be called with the returned list.
	 * 
	 * @return a list of all context classes, which have been pushed.
	 */
	public List<Class<? extends Context>> pushContexts(ContextSource...contextSources) {
		// One class is recorded per pushed entry, duplicates included, so popContexts pops each
		// stack exactly as often as it was pushed.
		List<Class<? extends Context>> result = new ArrayList<>();
		for (ContextSource source: contextSources) {
			for (ContextSource.Entry<?> entry: source.getContexts()) {
				@SuppressWarnings("unchecked")
				Class<Context> contextClass = (Class<Context>)entry.getContextClass();
				push(contextClass, entry.getContext());
				result.add(contextClass);
			}
		}
		return result;
	}

	/**
	 * Pops all contexts from the list, which has been returned from pushContexts().
	 */
	public void popContexts(List<Class<? extends Context>> pushedContexts) {
		// Pops run in push order; stacks are kept per class, so only repeats of one class depend
		// on order, and each of those takes the top.
		for (Class<? extends Context> contextClass: pushedContexts) {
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
