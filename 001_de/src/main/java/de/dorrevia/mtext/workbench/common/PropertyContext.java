package de.dorrevia.mtext.workbench.common;

import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextBooleanFormatException;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.context.ContextHelper;
import de.dorrevia.util.context.ContextNumberFormatException;
import de.dorrevia.util.context.DataType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Kapselt die Eigenschaften.
 */
public class PropertyContext implements Context {
	/**
	 * Key-Klasse, die auch Gross/Kleinschreibung ignoriert
	 */
	private static class PropertyKey {
		private final String mKey;

		public PropertyKey(String key) {
			mKey = key;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The hash case-folds each character as equalsIgnoreCase does, so keys equal under it
			// land in the same bucket. Change hashCode and equals together or lookups break.
			result = prime * result + ((mKey == null) ? 0 : foldedHash(mKey));
			return result;
		}

		private static int foldedHash(String value) {
			int hash = 0;
			for (int i = 0; i < value.length(); i++) {
				hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(value.charAt(i)));
			}
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final PropertyKey other = (PropertyKey) obj;
			if (mKey == null) {
				if (other.mKey != null)
					return false;
			}
			else if (!mKey.equalsIgnoreCase(other.mKey))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return mKey;
		}

		/**
		 * getter of property mKey
		 * 
		 * @return Returns the mKey.
		 */
		public String getKey() {
			return mKey;
		}
	}

	private static class PropertyMap extends HashMap<PropertyKey, String> {
		/**
		 * Keys that differ only in case exist once here, and the spelling stored in the key is
		 * kept.
		 */
		Properties toProperties() {
			Properties result = new Properties();
			for (PropertyKey key : keySet())
				result.setProperty(key.getKey(), get(key));
			return result;
		}
	}

	private final Context mOuterContext;
	/**
	 * Maps a section key (the "|"-joined path) to its entries. The map is shared with every
	 * parent, root and sub context created from this one, so a write through any of them is seen
	 * by all.
	 */
	private final HashMap<String, PropertyMap> mProperties;
	private final String[] mCurrentPath;

	private IServerSpecificPropertyContext mServerSpecificPropertyContext;

	// ----- Constructors & Destructor -----
	public PropertyContext(Context outerContext) {
		this(outerContext, null, new HashMap<String, PropertyMap>());
	}

	private PropertyContext(Context outerContext, String[] subContext,
			HashMap<String, PropertyMap> properties) {
		mOuterContext = outerContext;
		mProperties = properties;
		// A null path means the root, stored as an empty array.
		mCurrentPath = subContext == null ? new String[0] : subContext;
	}

	/**
	 * For example, {"A","b"} gives "a|b" and the empty path gives "". A "|" inside a name cannot
	 * be told apart from a nesting level.
	 */
	private String getSectionKey(String[] sectionPath) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < sectionPath.length; i++) {
			if (i > 0)
				result.append("|"); //$NON-NLS-1$
			result.append(sectionPath[i]);
		}
		return result.toString().toLowerCase();
	}

	private String[] resolveSectionKey(String sectionKey) {
		// StringTokenizer drops empty tokens, so "a||b" gives two elements and "" gives an empty
		// array.
		StringTokenizer tok = new StringTokenizer(sectionKey, "|"); //$NON-NLS-1$
		String[] result = new String[tok.countTokens()];
		int i = 0;
		while (tok.hasMoreTokens()) {
			result[i] = tok.nextToken();
			i++;
		}
		return result;
	}

	public Properties getProperties(String[] sectionPath) {
		PropertyMap properties = internalGetProperties(sectionPath);
		// Returns a fresh copy, so changes to it do not reach this context.
		return properties == null ? new Properties() : properties.toProperties();
	}

	private PropertyMap internalGetProperties(String[] sectionPath) {
		// Only here does a null path mean this context's current path. setProperties needs a
		// non-null path.
		return mProperties.get(getSectionKey(sectionPath == null ? mCurrentPath : sectionPath));
	}

	public void setProperties(String[] sectionPath, Properties properties) {
		PropertyMap copy = new PropertyMap();
		Enumeration keys = properties.propertyNames();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = properties.get(key);
			copy.put(new PropertyKey(key == null ? null : key.toString()),
					value == null ? null : value.toString());
		}
		// Replaces the whole section, so entries missing from the argument are dropped.
		mProperties.put(getSectionKey(sectionPath), copy);
	}

	private String getPropertyValue(String[] sectionPath, String entry) {
		PropertyMap prop = internalGetProperties(sectionPath);
		if (prop != null)
			return prop.get(new PropertyKey(entry));
		return null;
	}

	/**
	 * Returns a boolean environment constant based on the value of a string key
	 * in the context. This method accomplishes the conversion of the textual
	 * value to a boolean and permits variable expansion on the key.
	 * 
	 * @param sectionPath
	 *            The section to get key from
	 * @param entry
	 *            The name of the entry in the section
	 * @param defaultValue
	 *            Default values when key not found
	 * @return A boolean constant or the default value
	 */
	@Override
	public boolean getBoolean(String[] sectionPath, String entry, boolean defaultValue)
			throws ContextBooleanFormatException {
		String value = getPropertyValue(sectionPath, entry);
		if (value != null) {
			// A blank local value gives the default without asking the outer context. Only a
			// missing entry falls through to the outer context.
			if (value.trim().length() == 0)
				return defaultValue;
			return ContextHelper.convertToBoolean(ContextHelper.resolveEnvVars(value.trim()));
		}
		else {
			return mOuterContext == null ? defaultValue : mOuterContext.getBoolean(sectionPath,
					entry, defaultValue);
		}
	}

	/**
	 * @return Returns the current context path.
	 */
	public String[] getCurrentPath() {
		return mCurrentPath;
	}

	/**
	 * Returns the names of all entries of a section
	 * 
	 * @param sectionPath
	 *            The section to get entries for
	 * @return An Iterator with all String entry names in it
	 */
	@Override
	public Iterator getEntryNames(String[] sectionPath) {
		// Local names go in first, and outer names are added only if not already present. The
		// comparison is case-sensitive, so "Key" and "key" can both appear.
		SortedSet result = new TreeSet();
		PropertyMap prop = internalGetProperties(sectionPath);
		if (prop != null) {
			Iterator<PropertyKey> props = prop.keySet().iterator();
			while (props.hasNext())
				result.add(props.next().getKey());
		}
		if (mOuterContext != null) {
			Iterator it = mOuterContext.getEntryNames(sectionPath);
			while (it.hasNext()) {
				Object name = it.next();
				if (!result.contains(name))
					result.add(name);
			}
		}
		return Collections.unmodifiableSet(result).iterator();
	}

	/**
	 * Returns the data type of the value belonging to an entry
	 * 
	 * @param sectionPath
	 *            The section to get key from
	 * @param entry
	 *            Key to look for
	 * @return The data type of the associated value
	 */
	@Override
	public DataType getEntryType(String[] sectionPath, String entry) {
		// Types come only from the outer context, even for local entries.
		return mOuterContext == null ? DataType.UNKNOWN : mOuterContext.getEntryType(sectionPath,
				entry);
	}

	/**
	 * Returns an integer environment constant based on the value of a string
	 * key in the context. This method accomplishes the conversion of the
	 * textual value to an integer and permits variable expansion on the key.
	 * 
	 * @param sectionPath
	 *            The section to get key from
	 * @param entry
	 *            The name of the entry in the section
	 * @param defaultValue
	 *            Default values when key not found
	 * @return An integer constant or the default value
	 */
	@Override
	public int getInteger(String[] sectionPath, String entry, int defaultValue)
			throws ContextNumberFormatException {
		String value = getPropertyValue(sectionPath, entry);
		if (value != null) {
			value = value.trim();
			if (value.length() == 0)
				return defaultValue;
			try {
				return Integer.parseInt(ContextHelper.resolveEnvVars(value));
			}
			catch (NumberFormatException e) {
				// The message shows the section key of the given path, or of the current path if null.
				throw new ContextNumberFormatException("Section: '" + getSectionKey(sectionPath == null ? mCurrentPath : sectionPath) //$NON-NLS-1$
						+ "', Entry: '" + entry + "', Invalid value: '" + value + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		else
			return mOuterContext == null ? defaultValue : mOuterContext.getInteger(sectionPath,
					entry, defaultValue);
	}

	/**
	 * Returns a sub-context having a parent of the current context. If this
	 * context does not have a parent, null will be returned.
	 * 
	 * @return The parent context or null
	 */
	@Override
	public Context getParent() throws ContextException {
		// A root context has no parent. The parent drops the last path element and shares the same
		// map.
		if (mCurrentPath.length == 0)
			return null;
		else {
			String[] parent = Arrays.copyOf(mCurrentPath, mCurrentPath.length - 1);
			return new PropertyContext(mOuterContext == null ? null : mOuterContext.getParent(),
					parent, mProperties);
		}
	}

	/**
	 * Returns a root context derived from this context
	 * 
	 * @return The root context derived from the context
	 */
	@Override
	public Context getRoot() throws ContextException {
		return mCurrentPath.length == 0 ? this : new PropertyContext(mOuterContext == null ? null
				: mOuterContext.getRoot(), null, mProperties);
	}

	/**
	 * True only for a strictly deeper path whose leading elements match, ignoring case. For
	 * example, {"a"} and {"A","b"} give true, while {"a"} and {"a"} give false.
	 */
	private boolean isSubsection(String[] sectionPath, String[] subsection) {
		if (subsection.length > sectionPath.length) {
			for (int i = 0; i < sectionPath.length; i++) {
				if (!subsection[i].equalsIgnoreCase(sectionPath[i]))
					return false;
			} // for i
			return true;
		}
		else
			return false;
	}

	/**
	 * Returns an iterator with sub context section names
	 * 
	 * @param sectionPath
	 *            The name of the section to get sub-sections from
	 * @return An Iterator with the names of the sub-sections
	 */
	@Override
	public Iterator getSectionNames(String[] sectionPath) {
		// Case-insensitive, so a name found both locally and in the outer context appears once, in
		// the spelling added first.
		SortedSet result = new TreeSet(String.CASE_INSENSITIVE_ORDER);
		Iterator<String> it = mProperties.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String[] section = resolveSectionKey(key);
			if (isSubsection(sectionPath, section))
				result.add(section[sectionPath.length]);
		}
		if (mOuterContext != null) {
			it = mOuterContext.getSectionNames(sectionPath);
			while (it.hasNext()) {
				result.add(it.next());
			}
		}
		return Collections.unmodifiableSet(result).iterator();
	}

	/**
	 * Returns a string environment constant based on the value of a string key
	 * in the context. This method permits variable expansion on the value.
	 * 
	 * @param sectionPath
	 *            The section to get key from
	 * @param entry
	 *            The name of the entry in the section
	 * @param defaultValue
	 *            The value default values when key not found
	 * @return A string constant or the defaultValue
	 */
	@Override
	public String getString(String[] sectionPath, String entry, String defaultValue) {
		String value = getPropertyValue(sectionPath, entry);
		if (value != null) {
			if (value.trim().length() == 0)
				return defaultValue;
			return ContextHelper.resolveEnvVars(value.trim());
		}
		else
			return mOuterContext == null ? defaultValue : mOuterContext.getString(sectionPath,
					entry, defaultValue);
	}

	/**
	 * Returns a string array based on the value of a string key in the context.
	 * 
	 * @param sectionPath
	 *            The section to get key from
	 * @param entry
	 *            The name of the entry in the section
	 * @param defaultValue
	 *            Default values when key not found
	 * @return A string array or the default value
	 */
	@Override
	public String[] getStringArray(String[] sectionPath, String entry, String[] defaultValue) {
		// String arrays are never read from the local properties.
		return mOuterContext == null ? defaultValue : mOuterContext.getStringArray(sectionPath,
				entry, defaultValue);
	}

	/**
	 * Returns a sub-context derived from the current context
	 * 
	 * @param sectionPath
	 *            The name of the section to get as a root
	 * @return The sub context derived from the current context
	 */
	@Override
	public Context getSubContext(String[] sectionPath) throws ContextException {
		// The given path is taken as absolute and is not appended to the current path.
		return mOuterContext == null ? new PropertyContext(null, sectionPath, mProperties)
				: new PropertyContext(mOuterContext.getSubContext(sectionPath), sectionPath,
						mProperties);
	}

	/**
	 * This context has no backing URL.
	 * 
	 * @return Always null
	 */
	public URL getURL() {
		return null;
	}

	/**
	 * Indicates if the context supports automatic refresh. A refresh operation
	 * occurs automatically when the context is accessed on demand.
	 * 
	 * @return True when an automatic refresh of the context is to be made. False
	 *         when refreshing is manual.
	 * @see #refresh()
	 */
	@Override
	public boolean isAutomaticRefresh() {
		return mOuterContext == null ? true : mOuterContext.isAutomaticRefresh();
	}

	/**
	 * Determines whether or not properties are case sensitive
	 * 
	 * @return Always false, properties are not case sensitive.
	 */
	public boolean isCaseSensitive() {
		return false;
	}

	/**
	 * Indicates if the source of this section was modified since this object
	 * was initially created. This method provides a light-weight change
	 * notification method. When this method returns false, refreshing the
	 * context has no meaning as nothing has been changed.
	 * 
	 * @return The outer context's state, false without outer context
	 * @see #refresh()
	 */
	@Override
	public boolean isChanged() {
		return mOuterContext == null ? false : mOuterContext.isChanged();
	}

	/**
	 * Refreshes the outer context, if there is one.
	 */
	@Override
	public void refresh() throws ContextException {
		if (mOuterContext != null)
			mOuterContext.refresh();
	}

	/**
	 * Writes "[key]" and then one "key=value" line per entry, in hash order. Flushes after each
	 * section.
	 */
	private void saveSection(String sectionName, PropertyMap values, BufferedWriter writer)
			throws IOException {
		writer.write("["); //$NON-NLS-1$
		writer.write(sectionName);
		writer.write("]"); //$NON-NLS-1$
		writer.newLine();
		Iterator<PropertyKey> entries = values.keySet().iterator();
		while (entries.hasNext()) {
			PropertyKey entry = entries.next();
			writer.write(entry.getKey());
			writer.write("="); //$NON-NLS-1$
			String value = values.get(entry);
			writer.write(value);
			writer.newLine();
		}
		writer.flush();
	}

	/**
	 * Section order is not stable and the writer is not closed. With no sections nothing is
	 * flushed.
	 */
	public void save(Writer writer) throws IOException {
		BufferedWriter bw = (writer instanceof BufferedWriter) ? (BufferedWriter) writer
				: new BufferedWriter(writer);
		Iterator<Map.Entry<String, PropertyMap>> sections = mProperties.entrySet().iterator();
		while (sections.hasNext()) {
			Map.Entry<String, PropertyMap> section = sections.next();
			saveSection(section.getKey(), section.getValue(), bw);
		}
	}

	public void load(Reader reader) throws IOException {
		BufferedReader br = reader instanceof BufferedReader ? (BufferedReader) reader
				: new BufferedReader(reader);
		String line;
		PropertyMap currentProperties = null;
		while ((line = br.readLine()) != null) {
			if (line.startsWith("[")) { //$NON-NLS-1$
				// Drops the first and last character, so "[a|b]" gives "a|b". The key is stored
				// lower-cased, as lookups use the lower-cased path, as save writes it. A repeated
				// header replaces the earlier section.
				String sectionPath = line.substring(1, line.length() - 1);
				currentProperties = new PropertyMap();
				mProperties.put(sectionPath.toLowerCase(), currentProperties);
			}
			else {
				// Lines before the first header are ignored.
				if (currentProperties != null) {
					int pos = line.indexOf('=');
					// Lines without "=" or starting with "=" are skipped. The key ends at the
					// first "=", so "k=a=b" gives the value "a=b". Nothing is trimmed.
					if (pos > 0) {
						String key = line.substring(0, pos);
						String value = pos + 1 < line.length() ? line.substring(pos + 1)
								: ""; //$NON-NLS-1$
						currentProperties.put(new PropertyKey(key), value);
					}
				}
			}
		}
	}

	/**
	 * Resolve platform and server specific information like paths for fonts,
	 * Resources and PrintBinary
	 * 
	 * @param serverType
	 *            The server type to resolve the context for
	 */
	public void ensureServerSpecificPropertyContext(String serverType) {
		// Resolved only once, so a later call with another server type keeps the first result.
		if (mServerSpecificPropertyContext != null)
			return;
		ServerSpecificPropertyContextResolver resolver = new ServerSpecificPropertyContextResolver();
		mServerSpecificPropertyContext = resolver.getElementMap()
				.get(serverType);

		if (mServerSpecificPropertyContext != null) {
			mServerSpecificPropertyContext.setPropertyContext(this);
		}
		else {
			// An unknown server type falls back to the default context.
			mServerSpecificPropertyContext = new DefaultServerPropertyContext(this);
		}
	}

	/**
	 * Properties that are needed by the mtext framework to build server specific
	 * paths etc.
	 * 
	 * @return The server specific context, a default one if none was resolved.
	 */
	public IServerSpecificPropertyContext getServerSpecificPropertyContext() {
		// Until ensureServerSpecificPropertyContext has run, each call returns a new default that
		// is not stored.
		return mServerSpecificPropertyContext == null ? new DefaultServerPropertyContext(this)
				: mServerSpecificPropertyContext;

	}

}
