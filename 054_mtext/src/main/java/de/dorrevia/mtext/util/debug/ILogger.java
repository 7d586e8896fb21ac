package de.dorrevia.mtext.util.debug;

/**
 * Interface for loggers.
 * 
 * 
 */
public interface ILogger {
  /** Log level TRACELOW. */
  public static final int TRACELOW = 6;
  /** Log level TRACE. */
  public static final int TRACE = 5;
	/**
	 * Log level INFO.
	 */
  public static final int INFO = 4;
	/**
	 * Log level WARNING.
	 */
  public static final int WARNING = 3;
	/**
	 * Log level ERROR.
	 */
  public static final int ERROR = 2;
	/**
	 * Log level FATAL.
	 */
  public static final int FATAL = 1;
	/**
	 * Log level NONE.
	 */
  public static final int NONE = 0;

	/**
	 * @return true if log level DEBUG is enabled.
	 */
  public boolean isDebugEnabled();

  /**
   * True if INFO messages would be logged. The level constants above equal Debug's EL_ values, and
   * Debug passes its priorities through unchanged.
   */
  public boolean isInfoEnabled();
	
  /**
	 * Send log message with given priority.
	 * 
	 * @param message
	 *            the message.
	 * @param priority
	 *            the priority.
	 */
  public void log(int priority, String message);

  /**
	 * Send log message and exception with given priority.
	 * 
	 * @param message
	 *            the message.
	 * @param ex
	 *            the exception.
	 * @param priority
	 *            the priority.
	 */
  public void log(int priority, String message, Throwable ex);

	/**
	 * @return implementation specific logger object.
	 */
  public Object getImplementation();
}
