package de.dorrevia.base.configuration;

import java.util.TreeSet;

/**
 * Container for all configuration entry descriptors of the current product version. Not all configuration values
 * need to be defined here; this class will instead be filled with the configuration items that are used by the
 * different modules.
 */
public class BaseProductConfigurationDescriptors extends TreeSet<ConfigurationEntryDescriptor>
{
	/**
	 * Adds the given module-specific configuration descriptors.
	 */
	protected void registerModuleConfigurationDescriptors(
		Iterable<? extends ConfigurationEntryDescriptor> descriptors)
	{
		// TreeSet uses ConfigurationEntryDescriptor.compareTo, so a descriptor whose category and
		// name are already registered is ignored and the first one is kept.
		for (ConfigurationEntryDescriptor cur: descriptors)
			add(cur);
	}
}
