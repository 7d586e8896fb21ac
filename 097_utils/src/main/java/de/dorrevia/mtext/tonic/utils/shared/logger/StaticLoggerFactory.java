package de.dorrevia.mtext.tonic.utils.shared.logger;

/**
* Static factory for initiating and getting Loggers.
 */
public class StaticLoggerFactory {

	/**
	 * Stays null until init; passing null to init brings back the dummy fallback.
	 */
	private static LoggerFactory mFactory;

	/**
	 * Private constructor
	 */
	private StaticLoggerFactory() {
	}

	/**
	 * Initiate the logger factory
	 * 
	 * @param factory
	 */
	public static void init(LoggerFactory factory) {

		mFactory = factory;
	}

	/**
	 * Get logger for specified class
	 * 
	 * @param forClass
	 * @return Logger
	 */
	public static Logger getLogger(Class<?> forClass) {
		
		// A factory that is not a ClientLoggerFactory ignores the class and returns its default
		// logger.
		return getFactory() instanceof ClientLoggerFactory ? ((ClientLoggerFactory) getFactory()).getLogger(forClass)
				: getFactory().getLogger();
	}

	/**
	 * Get logger for specified string
	 * 
	 * @param context
	 * @return Logger
	 */
	public static Logger getLogger(String context) {

		return getFactory() instanceof ClientLoggerFactory ? ((ClientLoggerFactory) getFactory()).getLogger(context)
				: getFactory().getLogger();
	}

	private static LoggerFactory getFactory() {

		if (mFactory == null) {
			// A new dummy factory is made on each call, so loggers obtained before init remain
			// dummies afterwards.
			return new DummyLoggerFactory();
		}

		return mFactory;
	}
	/**
	 * Get logger
	 * 
	 * @return Logger
	 */
	public static Logger getLogger() {
		
		return getFactory().getLogger();
	}
}
