/*
 * Adapts a Log looked up by name from LogFactory to the Logger and LogLevelProvider interfaces.
 * The constructor looks the log up once; if configuration fails it prints the error to standard
 * error and keeps a null log, after which every logging call does nothing, both enabled checks
 * return false and the reported level is OFF.
 */
package de.dorrevia.mtext.tonic.utils.server.logger;

import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogConfigurationException;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;

/**
 * The logger implementation for server loggings.
 */
public class ServerLogger implements Logger, LogLevelProvider {

	/**
	 * Null when the lookup failed; each method checks this before delegating.
	 */
	private final Log mLog;

	/**
	 * Creates the logger.
	 * @param name the logger name.
	 */
	ServerLogger(final String name) {
		Log usedLog = null;
		try {
			usedLog = LogFactory.getLog(name);
		} catch (LogConfigurationException e) {
			// A LogConfigurationException is printed here instead of being rethrown, so building a
			// logger does not fail on a configuration error; other exceptions from the lookup
			// still propagate.
			System.err.println("ServerLogger initialization failed:");
			e.printStackTrace(System.err);
		}
		// Assigned once after the try so the final field is definitely set on both the success and
		// the failure path.
		mLog = usedLog;
	}

	/**
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.utils.shared.logger.Logger#info(java.lang.String)
	 */
	@Override
	public void info(String message) { 
		if (mLog != null) {
			mLog.info(message);
		}
	}

	/**
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.utils.shared.logger.Logger#debug(java.lang.String)
	 */
	@Override
	public void debug(String message) { 
		if (mLog != null) {
			mLog.debug(message);
		}
	}

	/** 
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.utils.shared.logger.Logger#warn(java.lang.String)
	 */
	@Override
	public void warn(String message) { 
		if (mLog != null) {
			mLog.warn(message);
		}
	}

	/**
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.utils.shared.logger.Logger#error(java.lang.String)
	 */
	@Override
	public void error(String message) { 
		if (mLog != null) {
			mLog.error(message);
		}
	}

	/**
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.utils.shared.logger.Logger#isDebugEnabled()
	 */
	@Override
	public boolean isDebugEnabled() {
		return mLog != null && mLog.isDebugEnabled();
	}
	
	/**
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.utils.shared.logger.Logger#isInfoEnabled()
	 */
	@Override
	public boolean isInfoEnabled() {
		return mLog != null && mLog.isInfoEnabled();
	}

	/**
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.utils.shared.logger.Logger#debug(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void debug(String message, Throwable t) {
		if (mLog != null) {
			mLog.debug(message, t);
		}
	}
	
	/**
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.utils.shared.logger.Logger#info(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void info(String message, Throwable t) {
		if (mLog != null) {
			mLog.info(message, t);
		}
	}

	/**
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.utils.shared.logger.Logger#warn(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void warn(String message, Throwable t) {
		if (mLog != null) {
			mLog.warn(message, t);
		}
	}

	/**
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.utils.shared.logger.Logger#error(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void error(String message, Throwable t) {
		if (mLog != null) {
			mLog.error(message, t);
		}
	}

	/**
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.utils.server.logger.LogLevelProvider#getCurrentLogLevel()
	 */
	@Override
	public Level getCurrentLogLevel() {
		// Without a log nothing is written, so the level is OFF.
		if (mLog == null) {
			return Level.OFF;
		}
		// Tests from most to least verbose and returns the first level that is enabled, so a log
		// with debug disabled but info enabled yields INFO even though warn, error and fatal are
		// enabled too.
		if (mLog.isDebugEnabled()) {
			return Level.DEBUG;
		}
		if (mLog.isInfoEnabled()) {
			return Level.INFO;
		}
		if (mLog.isWarnEnabled()) {
			return Level.WARN;
		}
		if (mLog.isErrorEnabled()) {
			return Level.ERROR;
		}
		if (mLog.isFatalEnabled()) {
			return Level.FATAL;
		}
		// Reached only when even fatal is disabled.
		return Level.OFF;
	}
	
	/** 
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.utils.shared.logger.Logger#fatal(java.lang.String)
	 */
	@Override
	public void fatal(String message) { 
		if (mLog != null) {
			mLog.fatal(message);
		}
	}
	
	/**
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.utils.shared.logger.Logger#fatal(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void fatal(String message, Throwable t) {
		if (mLog != null) {
			mLog.fatal(message, t);
		}
	}
}
