/*
 * Registers two Boolean configuration entries under "M/OMS" through one shared instance and
 * exposes their descriptors as constants.
 */
package de.dorrevia.sysconf;

import de.dorrevia.base.configuration.ConfigurationEntries;
import de.dorrevia.base.configuration.ConfigurationEntryDescriptor;

public class ClientSysConfDescriptors extends ConfigurationEntries
{
	/**
	 * Must stay above the descriptor fields, since static initializers run in textual order and
	 * instance would otherwise still be null when addConfigurationEntry is called.
	 */
	private static ClientSysConfDescriptors instance = new ClientSysConfDescriptors();

	public static final ConfigurationEntryDescriptor<Boolean> ALLOW_PARAMETER_SETTING_OUTSIDE_SPLITTARGET =
			instance.addConfigurationEntry("M/OMS", "AllowParameterSettingOutsideSplittarget",
					Boolean.class, false, null);

	public static final ConfigurationEntryDescriptor<Boolean> OVERWRITE_PARAMETERS_FOR_ALL_TARGETS =
			instance.addConfigurationEntry("M/OMS", "overwriteParametersForAllTargets",
				Boolean.class, true, null);
}
