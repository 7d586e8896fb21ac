package de.dorrevia.mtext.util.options;

import de.dorrevia.util.context.Context;

/**
 * This interface defines which aspects of the context are used by the application. The interface makes it easier to define the context implementation by the application. So even if the SerieM context is
 * unavailable on certain systems, the application can still be compiled.
 * 
 */
public interface IContext
{
	/**
	 * Get a string value from the context.
	 * 
	 * @param section
	 *           section in the hierarchical context
	 * @param key
	 *           name of the entry
	 * @param defaultValue
	 *           default value to return if no entry is found.
	 * @return the value of the given entry. Either the value in the context or the defaultValue if no entry is found.
	 */
	public String getString(String section[], String key, String defaultValue);

	/**
	 * Get a boolean value from the context.
	 * 
	 * @param section
	 *           section in the hierarchical context
	 * @param key
	 *           name of the entry
	 * @param defaultValue
	 *           default value to return if no entry is found.
	 * @return the value of the given entry. Either the value in the context or the defaultValue if no entry is found.
	 */
	public boolean getBoolean(String section[], String key, boolean defaultValue);

	/**
	 * Get an integer value from the context.
	 * 
	 * @param section
	 *           section in the hierarchical context
	 * @param key
	 *           name of the entry
	 * @param defaultValue
	 *           default value to return if no entry is found.
	 * @return the value of the given entry. Either the value in the context or the defaultValue if no entry is found.
	 */
	public int getInteger(String section[], String key, int defaultValue);

	/**
	 * Get the underlying {@link Context} implementation, in order to support other functions of this class
	 */
	public Context getContext();
}
