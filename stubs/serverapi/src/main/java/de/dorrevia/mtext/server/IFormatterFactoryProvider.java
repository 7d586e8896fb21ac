/*
 * Stand-in: the document server's source of classic formatter factories, which is not in the code
 * base. It holds just what the formatter services call.
 */
package de.dorrevia.mtext.server;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.format.MTextFormatterFactory;

import java.util.Date;

/**
 * Gives the formatter factory of the server's configuration.
 */
public interface IFormatterFactoryProvider
{
	/**
	 * The factory for the configuration valid at the given time (null: the current one).
	 */
	MTextFormatterFactory getFormatterFactory(Date validAt) throws ConfigurationException;
}
