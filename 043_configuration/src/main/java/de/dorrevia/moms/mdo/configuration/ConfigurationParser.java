package de.dorrevia.moms.mdo.configuration;

import de.dorrevia.moms.mdo.configuration.model.Configuration;

/**
 * Reads an M/OMS DO configuration from its XML.
 */
public class ConfigurationParser
{
    public Configuration getConfigurationFromData(byte[] data) throws ConfigurationException
    {
        return (Configuration) ConfigurationWrapper.load(data, Configuration.class).getObject();
    }
}
