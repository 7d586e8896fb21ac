/*
 * Static logging facade using levels 0 to 7, where smaller numbers are more severe. Once init or
 * setLog has installed a Log, messages go to it with levels mapped by priority2Level. Without a
 * log, levels up to EL_ERROR go to stderr and higher levels go to stdout only when they do not
 * exceed mVerbose. mVerbose is 0, so in that state only levels 0 to 2 appear.
 */
package de.dorrevia.notifications.client;

import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class Debug
{
  public static final int EL_MIN = 0;
  public static final int EL_MAX = 7;
  public static final int EL_ALL = EL_MAX;

  public static final int EL_TRACELOW = 6;
  public static final int EL_TRACE = 5;
  public static final int EL_INFO = 4;
  public static final int EL_WARNING = 3;
  public static final int EL_ERROR = 2;
  public static final int EL_FATAL = 1;
  public static final int EL_NONE = 0;
  
  public static final int EL_DEFAULT = EL_NONE;
  
  /**
   * Null until init or setLog sets it; it also stays null when createLog fails, which leaves the
   * console fallback in use.
   */
  private static Log mLog = null;
  /**
   * Highest level printed to stdout when no log is installed.
   */
  private static int mVerbose = 0;
  
  /**
   * Catches any Throwable from LogFactory and reports it through message(), which writes to stderr
   * if no log is installed yet.
   */
  private static Log createLog(String logName)
  {
    try
    {
      Log log = LogFactory.getLog(logName);
      return log;
    }
    catch (Throwable t)
    {
      message("createLog failed: " + t.toString(), EL_ERROR); //$NON-NLS-1$
      return null;
    }
  }

  /**
   * Maps an error level to a log level; trace levels map to DEBUG.
   */
  private static Level priority2Level(int priority)
  {
    switch(priority)
    {
      case EL_MIN:
      {
        return Level.OFF;
      }
      case EL_FATAL:     
      {
        return Level.FATAL;
      }
      case EL_ERROR:    
      {
        return Level.ERROR;
      }
      case EL_WARNING:    
      {
        return Level.WARN;
      }
      case EL_INFO:   
      {
        return Level.INFO;
      }
      case EL_TRACE:   
      {
        return Level.DEBUG;
      }
      case EL_TRACELOW:    
      {
        return Level.DEBUG;
      }
      case EL_MAX:    
      {
        return Level.DEBUG;
      }
    }
    return Level.OFF;
  }

  static void setLog(Log log)
  {
    mLog = log;
  }

  static Log getLog()
  {
    return mLog;
  }

  static void init(String logName)
  {
    setLog(createLog(logName));
  }
  /** 
   * Disable logging and tracing. Turns off all log and trace messages 
   * message().
   */
  public static void disable()
  {
    // Only the installed log is switched off; console fallback output is unaffected.
    if (mLog != null)
    {
      mLog.setLevel(Level.OFF);
    }
  }
  /**
   * Reports an error message according to given error level using log.
   */
  protected static void message(String message, int level)
  {
    if (mLog != null)
    {
      mLog.log(priority2Level(level), message);
    }
    else
    {
      // For example, level 2 prints to stderr, and level 4 with mVerbose 0 is dropped.
      if (level <= EL_ERROR)
      {
        System.err.println(message);
      }
      else if ( level <= mVerbose )
      {
        System.out.println(message);
      }
    }
  }
  
  @SuppressFBWarnings("ERRMSG")
  protected static void reportException(String message, Throwable obj, int level)
  {
    if (mLog != null)
    {
      mLog.log(priority2Level(level), message, obj);
    }
    else
    {
      if (level <= EL_ERROR)
      {
        System.err.println(message);
        obj.printStackTrace(System.err);
      }
      else if ( level <= mVerbose )
      { 
        System.out.println(message);
        obj.printStackTrace(System.err);
      }
    }
  }
  
  /**
   * Defaults to EL_ERROR, so without a log the message and stack trace always reach stderr.
   */
  protected static void reportException(String message, Throwable obj)
  {
    reportException(message, obj, EL_ERROR);
  }
  
  /**
   * Without a log this is true only when mVerbose is at least EL_TRACE (5).
   */
  protected static boolean isTraceEnabled()
  {
    if ( mLog != null )
    {
      return mLog.isDebugEnabled();
    }
    else if ( mVerbose >= EL_TRACE  )
    {
      return true;
    }
    else
    {
      return false;
    }
  }
}
