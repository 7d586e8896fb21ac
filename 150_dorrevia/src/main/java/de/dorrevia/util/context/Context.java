package de.dorrevia.util.context;

import java.net.URL;
import java.util.Iterator;

/**
 * This is the common interface of all application contexts. All implementations of configuration managers / accessors
 * use this interface to communicate with clients. Therefore all implementations have to implement and fulfill the
 * specification of this interface.
 * </p>
 * Application contexts are normally small configuration data units which are available for other components of the
 * application. The application has to load the context from external sources. The context can be thought of as a local
 * storage and retrieval tree of configuration data where the data stores have names and are hierarchically placed
 * below the context as a parent.
 */
public interface Context {

	/**
	 * The prefix which is allowed for system properties which shall be accessed by getting values from the context.
	 */
	public static final String PROPERTIES_PREFIX = "dorrevia.env.";
	
	/**
	 * Returns the string value at the given path with the given name.
	 * @param path the path to the value to the context information
	 * @param name the name of the context information inside the path
	 * @param defaultValue the default value which is returned if the context data is not available
	 * @return the element string value
	 */
	public String getString(String[] path, String name, String defaultValue);
	
	/**
	 * Returns a string array value from the context. A string array is gathered from a single context value by
	 * splitting the context value at commas ',' characters. Opening and closing square brackets '[' and ']' are
	 * removed. 
	 * @param path the path where the context value with the given name and type is stored
	 * @param name the name of the value to retrieve
	 * @param defaultValue the default value which is returned if the context data is not available or has another type
	 * @return the array of strings which was made up by the value from the context
	 */
	public String[] getStringArray(String[] path, String name, String[] defaultValue);
	
	/**
	 * Returns the integer value at the given path with the given name.
	 * @param path the path to the value to the context information
	 * @param name the name of the context information inside the path
	 * @param defaultValue the default value which is returned if the context data is not available
	 * @return the element integer value
	 * @throws ContextNumberFormatException if the given data could not be interpreted as a number 
	 */
	public int getInteger(String[] path, String name, int defaultValue) throws ContextNumberFormatException;
	
	/**
	 * Returns the boolean value at the given path with the given name.
	 * @param path the path to the value to the context information
	 * @param name the name of the context information inside the path
	 * @param defaultValue the default value which is returned if the context data is not available
	 * @return the element boolean value
	 * @throws ContextBooleanFormatException if the given data could not be interpreted as a boolean 
	 */
	public boolean getBoolean(String[] path, String name, boolean defaultValue) throws ContextBooleanFormatException;

	/**
	 * Returns the type of the data element with the given name below the path.
	 * @param path the path to the context element
	 * @param name the name of the data element
	 * @return the type of the named element below the given path
	 */
	public abstract DataType getEntryType(String[] path, String name);

	/**
	 * Returns the names of all context elements at the given path. Only elements with "own names" are returned.
	 * Elements which are just numbered are ignored. If there are elements with the same entry name returned names are
	 * normally used only once.
	 * @param path the path where the names of all stored elements are requested
	 * @return an iterator over all elements of the given path
	 */
	public abstract Iterator<String> getEntryNames(String[] path);

	/**
	 * Returns an iterator over all section names contained below the given path. Names are unique, no name can be
	 * requested multiple times from the returned iterator.
	 * @param path the path to the context where the section names are retrieved from 
	 * @return the iterator over the section names
	 */
	public abstract Iterator<String> getSectionNames(String[] path);

	/**
	 * Returns the current path of the context. This path can be used to access subpaths with methods like
	 * {@link #getSubContext(String[])} or {@link #getParent()}.
	 * @return the "current" path
	 */
	public abstract String[] getCurrentPath();

	/**
	 * Returns the root context of this context. If this is the root context itself it is returned.
	 * @return the root context of this context
	 */
	public abstract Context getRoot() throws ContextException;

	/**
	 * Returns the parent context of the current context. If this is the root context itself null is returned.
	 * @return the parent context of the current context, null for the root context
	 */
	public abstract Context getParent() throws ContextException;

	/**
	 * Returns a context instance which is a sub context of the current context. Please note that changes on
	 * of the contexts (like configuration changes, refreshes) are reflected by the other contexts (shared
	 * changes on a context tree).
	 * @param path the path to go down the current context to reach the returned context
	 * @return the sub context on the given path
	 */
	public abstract Context getSubContext(String... path) throws ContextException;

	/**
	 * Returns the URL of the context. If the context has no file location this method return null.
	 * @return the url of the context, null if there is none 
	 */
	public abstract URL getURL();

	/**
	 * Refreshes the context. Only successful refreshes are done. If there is a format exception reading changed information
	 * the context is not changed.
	 * @throws ContextException if the context could not be refreshed because of not found, format or similar errors
	 */
	public abstract void refresh() throws ContextException;

	/**
	 * Returns true if this context is case sensitive. If the context is case sensitive searching strings with
	 * different cases for letters like names or section names yields to not found.
	 * @return true if this context is case sensitive, false if this context case does not matter
	 */
	public abstract boolean isCaseSensitive();
	
	/**
	 * Returns if the context automatically refreshes the contexts of associated file contexts (files, URLs, and so one)
	 * after a given amount of time when someone wants to access the context.
	 * @return true if the context is refreshed before accessing the entries
	 */
	public abstract boolean isAutomaticRefresh();
	
	/**
	 * Returns if one of the underlying configuration sources of this context has changed and should be updated. This
	 * information is normally automatically checked before accessing context data if {@link #isAutomaticRefresh()}
	 * returns true. Otherwise the data is not accessed and only the modification information is returned.
	 * @return true if the context is changed, false otherwise
	 */
	public abstract boolean isChanged();
}
