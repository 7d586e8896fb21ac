/*
 * Registers with log4j2 as the configuration factory for .xml sources and, through the "*" type,
 * for any other source, building a KwXmlConfiguration for each.
 */
package de.dorrevia.logging.configuration;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Order;
import org.apache.logging.log4j.core.config.plugins.Plugin;

@Plugin(name = "KwXmlConfigurationFactory", category = ConfigurationFactory.CATEGORY)
@Order(10)
public class KwXmlConfigurationFactory extends ConfigurationFactory
{
	@Override
	public Configuration getConfiguration(final LoggerContext loggerContext, final ConfigurationSource source)
	{
		return new KwXmlConfiguration(loggerContext, source);
	}

	@Override
	public String[] getSupportedTypes()
	{
		// "*" matches every extension, so the lower Order of 10 is what keeps this factory behind
		// the .ini one.
		return new String[] {".xml", "*"};
	}
}
