/*
 * Stand-in: the document server's plug-in point for formatter services, which is not in the code
 * base. The server finds its implementations through java.util.ServiceLoader.
 */
package de.dorrevia.mtext.server;

/**
 * Creates a formatter service for the server's formatter factories.
 */
public interface ExternalFormatterServiceProvider
{
	ExternalFormatterService createService(IFormatterFactoryProvider factoryProvider);
}
