package de.dorrevia.mtext.tonic.utils.server.logger;

import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.LoggerFactory;

/**
 * The logger factory implementation for creating loggers for the tonic server usage.
 */
public class ServerLoggerFactory implements LoggerFactory {

	/**
	 * These are the log names passed to LogFactory, which keep server and client output in
	 * separate logs.
	 */
	private static String TONIC_SERVER_LOGGER_NAME = "TonicServer";
	private static String TONIC_CLIENT_LOGGER_NAME = "TonicClient";

	private static ServerLoggerFactory instance = null;

	/**
	 * Creates the factory.
	 */
	private ServerLoggerFactory() {
	}

	/**
	 * (non-Javadoc)
	 * @return the created logger instance.
	 * @see de.dorrevia.mtext.tonic.utils.shared.logger.LoggerFactory#getLogger()
	 */
	@Override
	public Logger getLogger() {
		// Each call builds a new ServerLogger and looks up its log again, so frequent callers keep
		// the result.
		return new ServerLogger(TONIC_SERVER_LOGGER_NAME);
	}
	
	/**
	 * @return the created client logger instance.
	 */
	public Logger getClientLogger() {
		return new ServerLogger(TONIC_CLIENT_LOGGER_NAME);
	}

	/**
	 * Returns the single instance for creating a logger.
	 * 
	 */
	public static ServerLoggerFactory get() {
		// The factory is created on first use. The second check inside the lock stops a concurrent
		// first call from creating another instance.
		if (instance == null) {
			synchronized (ServerLoggerFactory.class) {
				if (instance == null) {
					instance = new ServerLoggerFactory();
				}
			}
		}
		return instance;
	}
}
