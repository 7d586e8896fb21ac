package de.dorrevia.mtext.editor.dbbrowser;

import de.dorrevia.mtext.util.debug.Debug;

/**
 * Used for printing log messages, e.g. when debugging
 */
public class Log
{
  /**
   * Every message gets this prefix. A null message logs the prefix alone.
   */
  private static final String LOG_PREFIX = "DBBrowser: ";

  /**
   * Prints a debug message if tracing is enabled
   * 
   * @param message
   */
  public static void debug(String message)
  {
    // Only the debug methods check tracing. The levels passed to Debug run from 5 in debug down to
    // 1 in fatal.
    if (Debug.isTraceEnabled())
    {
      Debug.message(formatMessage(message), 5);
    }
  }

  /**
   * Prints a debug message and the stacktrace of an exception if tracing is enabled
   * 
   * @param message
   * @param cause
   */
  public static void debug(String message, Throwable cause)
  {
    if (Debug.isTraceEnabled())
    {
      Debug.reportException(formatMessage(message), cause, 5);
    }
  }

  /**
   * Prints an info message
   * 
   * @param message
   */
  public static void info(String message)
  {
    Debug.message(formatMessage(message), 4);
  }

  /**
   * Prints a info message and the stacktrace of an exception
   * 
   * @param message
   * @param cause
   */
  public static void info(String message, Throwable cause)
  {
    Debug.reportException(formatMessage(message), cause, 4);
  }

  /**
   * Prints a warn message
   * 
   * @param message
   */
  public static void warn(String message)
  {
    Debug.message(formatMessage(message), 3);
  }

  /**
   * Prints a warn message and the stacktrace of an exception
   * 
   * @param message
   * @param cause
   */
  public static void warn(String message, Throwable cause)
  {
    Debug.reportException(formatMessage(message), cause, 3);
  }

  /**
   * Prints an error message
   * 
   * @param message
   */
  public static void error(String message)
  {
    Debug.message(formatMessage(message), 2);
  }

  /**
   * Prints an error message and the stacktrace of an exception
   * 
   * @param message
   * @param cause
   */
  public static void error(String message, Throwable cause)
  {
    Debug.reportException(formatMessage(message), cause, 2);
  }

  /**
   * Prints a fatal message
   * 
   * @param message
   */
  public static void fatal(String message)
  {
    Debug.message(formatMessage(message), 1);
  }

  /**
   * Prints a fatal message and the stacktrace of an exception
   * 
   * @param message
   * @param cause
   */
  public static void fatal(String message, Throwable cause)
  {
    Debug.reportException(formatMessage(message), cause, 1);
  }

  private static String formatMessage(String message)
  {
    return message == null ? LOG_PREFIX : LOG_PREFIX + message;
  }

}
