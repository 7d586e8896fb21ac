/*
 * Service provider hook that creates a new TonicFormatterService for each factory provider it is
 * given, so each service keeps its own factory cache.
 */
package de.dorrevia.mtext.tonic.server;

import de.dorrevia.mtext.server.ExternalFormatterService;
import de.dorrevia.mtext.server.ExternalFormatterServiceProvider;
import de.dorrevia.mtext.server.IFormatterFactoryProvider;

public class TonicFormatterServiceProvider implements
		ExternalFormatterServiceProvider
{
	@Override
	public ExternalFormatterService createService(
			IFormatterFactoryProvider factoryProvider)
	{
		return new TonicFormatterService(factoryProvider);
	}
}
