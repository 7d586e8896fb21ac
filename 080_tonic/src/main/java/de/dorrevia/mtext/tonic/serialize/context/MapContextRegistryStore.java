/*
 * Keeps one stack of contexts per class name, so the top of each stack is the active context for
 * that class. push creates a stack on first use, and pop and remove drop a stack once it is empty.
 * backup and restore copy every stack so a whole set of contexts can be put back later.
 */
package de.dorrevia.mtext.tonic.serialize.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class MapContextRegistryStore implements ContextRegistryStore {

	/**
	 * Keyed by Class.getName(). The map passed to the constructor is used as given, not copied.
	 */
	private final Map<String, Stack<?>> mContexts;

	public MapContextRegistryStore(Map<String, Stack<?>> contexts) {
		mContexts = contexts;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(Class<T> contextClass) {
		Stack<T> stack = (Stack<T>)mContexts.get(contextClass.getName());
		return stack == null || stack.isEmpty() ? null : stack.peek();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> getAll(String contextClassName) {
		Stack<T> stack = (Stack<T>)mContexts.get(contextClassName);
		// Returns the live stack, oldest first, so changes made through the list alter the store.
		return stack == null ? Collections.emptyList() : stack;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void push(Class<T> contextClass, T context) {
		Stack<T> stack = (Stack<T>)mContexts.get(contextClass.getName());
		if (stack == null) {
			stack = new Stack<T>();
			mContexts.put(contextClass.getName(), stack);
		}
		stack.push(context);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T pop(Class<T> contextClass) {
		Stack<T> stack = (Stack<T>)mContexts.get(contextClass.getName());
		T result = null;
		if (stack != null) {
			if (!stack.isEmpty()) {
				result = stack.pop();
			}
			// We should not keep empty stacks
			if (stack.isEmpty()) {
				// Dropping the key keeps keySet limited to classes that still have contexts.
				mContexts.remove(contextClass.getName());
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> boolean remove(Class<T> contextClass, T context) {
		Stack<T> stack = (Stack<T>)mContexts.get(contextClass.getName());
		boolean result = false;
		if (stack != null) {
			if (!stack.isEmpty()) {
				// Removes the first equal element, which is the oldest matching push and not
				// necessarily the top.
				result = stack.remove(context);
			}
			// We should not keep empty stacks
			if (stack.isEmpty()) {
				mContexts.remove(contextClass.getName());
			}
		}
		return result;
	}

	@Override
	public Set<String> keySet() {
		return mContexts.keySet();
	}

	@Override
	public MapContextRegistryStore getContexts() {
		return null;
	}

	@Override
	public void setContexts(MapContextRegistryStore contexts) {
	}
	/**
	 * Returns a copy of the current context map.
	 * 
	 * @return a copy of the current context map.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Stack<?>> backup() {
		Map<String, Stack<?>> backup = new HashMap<String, Stack<?>>();

		for (Map.Entry<String, Stack<?>> entry: mContexts.entrySet()) {
			Stack<Context> contexts = (Stack<Context>)entry.getValue();
			if (contexts != null) {
				// Stack.clone copies the list but not the contexts, so later pushes and pops do
				// not change the backup.
				Stack<Context> contextStackCopy = (Stack<Context>)contexts.clone();
				backup.put(entry.getKey(), contextStackCopy);
			}
		}

		return backup;
	}

	/**
	 * Puts a copy of the specified context map into the current context map.
	 * 
	 * @param backup
	 *            the context map returned by {@link #backup()}.
	 */
	@SuppressWarnings("unchecked")
	public void restore(Map<String, Stack<?>> backup) {
		// Clearing first drops classes pushed after the backup. Cloning again lets the same backup
		// be restored more than once.
		mContexts.clear();

		for (Map.Entry<String, Stack<?>> entry: backup.entrySet()) {
			Stack<Context> contexts = (Stack<Context>)entry.getValue();
			if (contexts != null) {
				Stack<Context> contextStackCopy = (Stack<Context>)contexts.clone();
				mContexts.put(entry.getKey(), contextStackCopy);
			}
		}
	}
}
