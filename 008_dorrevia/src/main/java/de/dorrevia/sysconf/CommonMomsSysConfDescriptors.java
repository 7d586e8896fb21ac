/*
 * Declares typed descriptors for entries of the M/OMS ini section, each registered on one private
 * instance while the class's static fields initialise.
 */
package de.dorrevia.sysconf;

import de.dorrevia.base.configuration.ConfigurationEntries;
import de.dorrevia.base.configuration.ConfigurationEntryDescriptor;
import de.dorrevia.infrastructure.context.ContextConstants;

public class CommonMomsSysConfDescriptors extends ConfigurationEntries {
	/**
	 * This field must stay above the descriptor fields: static initialisers run in textual order,
	 * so moving it down would leave it null when addConfigurationEntry is called.
	 */
	private static CommonMomsSysConfDescriptors instance = new CommonMomsSysConfDescriptors();

	private CommonMomsSysConfDescriptors() {
	}

	/**
	 * J2EE server being used
	 */
	public static final ConfigurationEntryDescriptor<String> J2EE_SERVER = instance
			.addConfigurationEntry(ContextConstants.MOMS_INI_SECTION_NAME, ContextConstants.INI_PARAMETER_J2EE_SERVER,
					String.class, "", null);
	/**
	 * Passes null where J2EE_SERVER passes an empty string.
	 */
	public static final ConfigurationEntryDescriptor<String> MUSER_DATASOURCE_JNDI_NAME =
			instance.addConfigurationEntry(ContextConstants.MOMS_INI_SECTION_NAME, ContextConstants.INI_PARAMETER_MUSER_DATASOURCE_JNDI_NAME, String.class, null, null);
	public static final ConfigurationEntryDescriptor<String> DB_SCHEMA = instance
			.addConfigurationEntry(ContextConstants.MOMS_INI_SECTION_NAME, ContextConstants.INI_PARAMETER_SCHEMA_NAME,
					String.class, null, null);
	/**
	 * This is the only Boolean entry, and it passes true where the String entries pass null or an
	 * empty string.
	 */
	public static final ConfigurationEntryDescriptor<Boolean> CLUSTER = instance
			.addConfigurationEntry(ContextConstants.MOMS_INI_SECTION_NAME, ContextConstants.INI_PARAMETER_CLUSTER,
					Boolean.class, true, null);

	/**
	 * Unlike the other entries, its key is a literal here rather than a ContextConstants constant.
	 */
	public static final ConfigurationEntryDescriptor<String> JDK_SERIAL_FILTER = instance
			.addConfigurationEntry(ContextConstants.MOMS_INI_SECTION_NAME, "JDKSerialFilter",
					String.class, null, null);
}
