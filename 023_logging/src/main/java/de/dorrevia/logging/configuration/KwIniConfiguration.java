/*
 * A log4j2 Configuration read from a source through the project's Context classes. The constructor
 * sets up change watching from a system property. setup resolves a Context from the source's file
 * or URL, runs the base setup, then hands the Context to ConfigurationReader to fill this
 * configuration. reconfigure builds a fresh instance from the same source.
 */
package de.dorrevia.logging.configuration;

import de.dorrevia.logging.LogConfigurationException;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.context.ContextFactory;
import de.dorrevia.util.seriem.SerieMContext;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.MessageFormat;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Reconfigurable;

/**
 * The System property dorrevia.ini.monitorinterval sets the interval (in seconds) at which the configuration source is
 * polled for changes.
 */
@SuppressWarnings("deprecation")
public class KwIniConfiguration extends AbstractConfiguration implements Reconfigurable
{
	public KwIniConfiguration(final LoggerContext loggerContext, final ConfigurationSource configSource)
	{
		super(loggerContext, configSource);

		// Stays 0 when the property is unset or empty; a value such as 30 polls every 30 seconds,
		// and non-numeric text throws NumberFormatException from the constructor.
		int monitorIntervalSeconds = 0;
		final String monitorIntervalProperty = System.getProperty("dorrevia.ini.monitorinterval");
		if (monitorIntervalProperty != null && !monitorIntervalProperty.isEmpty())
		{
			monitorIntervalSeconds = Integer.parseInt(monitorIntervalProperty);
		}
		initializeWatchers(this, configSource, monitorIntervalSeconds);
	}

	@Override
	public void setup()
	{
		final Context context;
		final ConfigurationSource configSource = getConfigurationSource();
		try
		{
			// A file source is preferred over its URL and is turned into a file URL string for
			// ContextFactory.
			final File configSourceFile = configSource.getFile();
			if (configSourceFile != null)
			{
				if (configSourceFile.length() == 0)			// Empty file ==> SerieMContext
				{
					context = SerieMContext.getInstance();
				}
				else
				{
					context = ContextFactory.getInstance(configSourceFile.toURI().toURL().toString());
				}
			}
			else if (configSource.getURL() != null)
			{
				context = ContextFactory.getInstance(configSource.getURL().toString());
			}
			else
			{
				throw new LogConfigurationException("ConfigurationSource is neither file nor URL");
			}
		}
		catch (final ContextException | MalformedURLException ex)
		{
			throw new LogConfigurationException(ex);
		}
		// The Context is resolved before the base setup, so a bad source fails before that runs.
		// The reader then works on the already set-up configuration.
		super.setup();
		try
		{
			ConfigurationReader.readAndInjectConfiguration(context, this);
		}
		catch (final ContextException ex)
		{
			throw new LogConfigurationException(ex);
		}
	}

  	@SuppressWarnings("deprecation")
	@Override
	public Configuration reconfigure()
	{
		try
		{
			// resetInputStream gives a source that can be read again. A null result is passed on
			// as no new configuration. A new instance also rereads the monitor-interval property.
			final ConfigurationSource source = getConfigurationSource().resetInputStream();
			if (source == null)
			{
				return null;
			}
			return new KwIniConfiguration(getLoggerContext(), source);
		}
		catch (final IOException ex)
		{
            throw new LogConfigurationException(MessageFormat.format("Cannot locate file {0}", getConfigurationSource()), ex);
        }
	}
}
