package de.dorrevia.mtext.tonic.serialize.context;

import java.util.List;
import java.util.Set;

/**
 * Holds one stack of contexts per context class name: get reads the top and pop removes it.
 */
public interface ContextRegistryStore {

	/**
	 * Returns the current context, or null, if there is none.
	 * 
	 * @return the current context, or null, if there is none.
	 * 
	 * IMPORTANT NOTE: Every push() must be followed by a pop() by the calling
	 * method after work. If pushs, ... are not removed, memory leaks could appear.
	 */
	public <T> T get(Class<T> type);

	/**
	 * Returns all contexts for the specified context class. Note: IMPORTANT NOTE in get().
	 * 
	 * @return all contexts for the specified context class.
	 */
	public default <T> List<T> getAll(Class<T> type) {
		// Keys are Class.getName(), so the String overload needs the binary name, e.g.
		// "Outer$Inner" for a nested class.
		return getAll(type.getName());
	}

	/**
	 * Returns all contexts for the specified context class. Note: IMPORTANT NOTE in get().
	 * 
	 * @return all contexts for the specified context class.
	 */
	public <T> List<T> getAll(String type);

	/**
	 * Adds the specified context object for the respective type. Note: IMPORTANT NOTE in get().
	 */
	public <T> void push(Class<T> type, T context);

	/**
	 * Removes the current context and returns it, or null, if there is none. Note: IMPORTANT NOTE in get().
	 * 
	 * @return the removed context.
	 */
	public <T> T pop(Class<T> type);

	/**
	 * Removes the specified context from the registry. Note: IMPORTANT NOTE in get().
	 * 
	 * @return true, if the context was part of the registry and has been removed.
	 */
	public <T> boolean remove(Class<T> contextClass, T context);

	/**
	 * Returns a key set of all saved contexts.
	 */
	public Set<String> keySet();
	
	/**
	 * @return A MapContextRegistryStore which contains all saved contexts.
	 */
	public MapContextRegistryStore getContexts();
	
	/**
	 * All saved contexts are set to the context service for other needs.
	 * 
	 * @param contexts is a MapContextRegistryStore which contains all contexts. 
	 */
	public void setContexts(MapContextRegistryStore contexts);
}
