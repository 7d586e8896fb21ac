/*
 * Holds one process-wide, key-sorted set of descriptors that modules add to through a static call;
 * a descriptor whose key is already present is not added again.
 */
package de.dorrevia.base.configuration;

public class RuntimeConfigurationRegistration
{
	protected static final BaseProductConfigurationDescriptors currentConfigurationEntries =
		new BaseProductConfigurationDescriptors();

	public static BaseProductConfigurationDescriptors getCurrentConfigurationEntries() {
		return currentConfigurationEntries;
	}

	public static void registerConfigurationEntries(Iterable<? extends ConfigurationEntryDescriptor> descriptors) {
		currentConfigurationEntries.registerModuleConfigurationDescriptors(descriptors);
	}
}
