package de.dorrevia.mtext.tonic.utils.shared.logger;

/**
 * Provides methods with String message and Throwable arguments.
 */
public interface Logger {

	/**
	 * debug
	 * 
	 * @param msg
	 */
	void debug(String msg);

	/**
	 * info
	 * 
	 * @param msg
	 */
	void info(String msg);

	/**
	 * warn
	 * 
	 * @param msg
	 */
	void warn(String msg);

	/**
	 * error
	 * 
	 * @param msg
	 */
	void error(String msg);

	/**
	 * fatal
	 * 
	 * @param msg
	 */
	void fatal(String msg);
	
	/**
	 * debug
	 * 
	 * @param msg
	 * @param t
	 */
	void debug(String msg, Throwable t);

	/**
	 * info
	 * 
	 * @param msg
	 * @param t
	 */
	void info(String msg, Throwable t);

	/**
	 * warn
	 * 
	 * @param msg
	 * @param t
	 */
	void warn(String msg, Throwable t);

	/**
	 * error
	 * 
	 * @param msg
	 * @param t
	 */
	void error(String msg, Throwable t);
	
	/**
	 * fatal
	 * 
	 * @param msg
	 * @param t
	 */
	void fatal(String msg, Throwable t);

	/**
	 * @return true if debug is enabled
	 */
	boolean isDebugEnabled();

	/**
	 * @return true if info is enabled
	 */
	boolean isInfoEnabled();
}
