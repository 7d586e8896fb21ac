/*
 * Registers with log4j2 as a configuration factory for sources ending in .ini and builds a
 * KwIniConfiguration for each of them.
 */
package de.dorrevia.logging.configuration;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Order;
import org.apache.logging.log4j.core.config.plugins.Plugin;

/**
 * Order 20 ranks above the XML factory's 10, and log4j2 tries higher orders first, so .ini sources
 * reach this factory before the XML one.
 */
@Plugin(name = "KwIniConfigurationFactory", category = ConfigurationFactory.CATEGORY)
@Order(20)
public class KwIniConfigurationFactory extends ConfigurationFactory
{
	@Override
	public Configuration getConfiguration(final LoggerContext loggerContext, final ConfigurationSource source)
	{
		return new KwIniConfiguration(loggerContext, source);
	}

	@Override
	public String[] getSupportedTypes()
	{
		return new String[] {".ini"};
	}
}
