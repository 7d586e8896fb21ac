package de.dorrevia.logging.configuration;

import de.dorrevia.logging.LogConfigurationException;
import de.dorrevia.util.context.ContextException;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;

/**
 * A log4j XML configuration into which the logging configuration of the SerieM context is injected
 * after the XML itself has been configured, also on every reconfiguration.
 */
public class KwXmlConfiguration extends XmlConfiguration
{
	public KwXmlConfiguration(final LoggerContext loggerContext, final ConfigurationSource configSource)
	{
		super(loggerContext, configSource);
	}

	@Override
	protected void doConfigure()
	{
		// The XML appenders and loggers are set first, so they do not replace the injected ones.
		super.doConfigure();
		try
		{
			ConfigurationReader.readAndInjectConfiguration(null, this);
		}
		catch (final ContextException ex)
		{
			throw new LogConfigurationException(ex);
		}
	}

	@Override
	public Configuration reconfigure()
	{
		try
		{
			final ConfigurationSource source = getConfigurationSource().resetInputStream();
			if (source == null)
			{
				return null;
			}
			return new KwXmlConfiguration(getLoggerContext(), source);
		}
		catch (final IOException ex)
		{
			throw new LogConfigurationException(MessageFormat.format("Cannot locate file {0}", getConfigurationSource()), ex);
		}
	}
}
