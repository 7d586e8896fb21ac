/*
 * Lets subclasses declare configuration entries one call at a time and hands all of them out as an
 * Iterable, ordered by their category-dot-name key.
 */
package de.dorrevia.base.configuration;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class ConfigurationEntries implements Iterable<ConfigurationEntryDescriptor<?>>
{
	/**
	 * A TreeSet relies on compareTo, so a second descriptor with an existing key is not added.
	 */
	protected Set<ConfigurationEntryDescriptor<?>> entries = new TreeSet<>();

	protected <T> ConfigurationEntryDescriptor<T> addConfigurationEntry(
		String category, String name, Class<T> type, T defaultValue, String description) {
		ConfigurationEntryDescriptor<T> result =
				new ConfigurationEntryDescriptor<T>(category, name, type, defaultValue, description);
		entries.add(result);
		return result;
	}

	@Override
	public Iterator<ConfigurationEntryDescriptor<?>> iterator() {
		return entries.iterator();
	}
}
