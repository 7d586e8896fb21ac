package de.dorrevia.util.context.impl;

import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates and keeps the contexts of the application, one per resource locator.
 * <p>
 * A resource locator names the context file, e.g. <code>file:ini:///C:\serie m\serie_m.ini</code>,
 * <code>file:ini:mtextserver.ini</code> (relative to <code>user.dir</code>) or a plain URL like
 * <code>file:/opt/kw/kwcontext.ini</code>, <code>jar:file:/app.jar!/kwcontext.ini</code> or <code>http://host/ctx.ini</code>.
 * The file is read in ini format, see {@link IniContext}.
 */
public final class ContextFactoryImpl {

	/** The created root contexts by their resource locator, in creation order. */
	private static final Map<String, Context> INSTANCES = new LinkedHashMap<String, Context>();

	private ContextFactoryImpl() {
	}

	/**
	 * Returns the root context of the given resource locator. The context is read on the first call and kept until
	 * {@link #releaseInstance(String)} is called for the same locator.
	 * @param resourceLocator the locator of the context file
	 * @return the root context of the file
	 * @throws ContextException if the locator is null or invalid, or the file could not be read or parsed
	 */
	public static Context getInstance(String resourceLocator) throws ContextException {
		if (resourceLocator == null) {
			throw new ContextException("No context resource locator given.");
		}
		synchronized (INSTANCES) {
			Context result = INSTANCES.get(resourceLocator);
			if (result == null) {
				result = IniContext.create(resourceLocator);
				INSTANCES.put(resourceLocator, result);
			}
			return result;
		}
	}

	/**
	 * Forgets the context of the given resource locator, so that the next {@link #getInstance(String)} reads it anew.
	 * @param resourceLocator the locator the context was created with
	 */
	public static void releaseInstance(String resourceLocator) {
		synchronized (INSTANCES) {
			INSTANCES.remove(resourceLocator);
		}
	}

	/**
	 * Returns the resource locators of all contexts currently held.
	 * @return an iterator over a snapshot of the locators
	 */
	public static Iterator<String> getContextResourceLocators() {
		synchronized (INSTANCES) {
			return new ArrayList<String>(INSTANCES.keySet()).iterator();
		}
	}
}
