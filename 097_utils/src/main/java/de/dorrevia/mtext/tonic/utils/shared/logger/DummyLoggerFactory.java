package de.dorrevia.mtext.tonic.utils.shared.logger;

/**
 * Dummy implementation for concrete logger factories that are not available.
 */
class DummyLoggerFactory implements ClientLoggerFactory {

	/**
	 * Class loggers are named by their simple class name; the no-argument logger uses a fixed
	 * name.
	 */
	@Override
	public Logger getLogger(Class<?> forClass) {

		return getLogger(forClass.getSimpleName());
	}

	@Override
	public Logger getLogger(String context) {

		Logger logger = new DummySysoLogger(context);
		return logger;
	}
	
	@Override
	public Logger getLogger() {
		return new DummySysoLogger("DummySysoLogger");
	}
}
