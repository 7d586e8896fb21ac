/*
 * Registers one string-valued configuration entry, the configuration URL, through a shared
 * singleton entry collection.
 */
package de.dorrevia.sysconf;

import de.dorrevia.base.configuration.ConfigurationEntries;
import de.dorrevia.base.configuration.ConfigurationEntryDescriptor;

public class ConfigurationSysConfDescriptors extends ConfigurationEntries {
	/**
	 * Must stay above the descriptor, because static fields initialize in textual order.
	 */
	private static ConfigurationSysConfDescriptors instance = new ConfigurationSysConfDescriptors();

	public static final ConfigurationEntryDescriptor<String> CONFIGURATION_URL =
		instance.addConfigurationEntry("M/OMS", "ConfigurationURL", String.class,
			"\\\\Configuration\\moms.conf.xml", null);
}
