/*
 * Adapts a de.dorrevia.logging Log, obtained by name, to the ILogger interface, translating the
 * numeric priorities shared with Debug into logging Levels before each call.
 */
package de.dorrevia.mtext.util.debug;

import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;

/**
 * ILogger backed by a de.dorrevia.logging Log.
 * 
 * 
 */
class DorreViaLogger implements ILogger {
  private final Log mLog;

  private DorreViaLogger(Log log) {
    mLog = log;
  }
  
  /**
   * Both trace levels and Debug.EL_ALL (7) map to DEBUG; NONE and any number outside 0 to 7, e.g.
   * 9 or -1, map to OFF.
   */
  private static Level priority2Level(int priority) {
    switch (priority) {
      case ILogger.NONE:
        return Level.OFF;
      
      case ILogger.FATAL:
        return Level.FATAL;

      case ILogger.ERROR:
        return Level.ERROR;

      case ILogger.WARNING:
        return Level.WARN;

      case ILogger.INFO:
        return Level.INFO;

      case ILogger.TRACE:
      case ILogger.TRACELOW:
      case Debug.EL_ALL:
        return Level.DEBUG;
      
      default:
        return Level.OFF;      
    }
  }
  
  /**
   * Each call creates a new adapter; the name comes from Debug and may be null when the system
   * property it reads is unset.
   */
  static ILogger createLog(String logName) {
    Log log = LogFactory.getLog(logName);
    return new DorreViaLogger(log);
  }

	@Override
	public boolean isDebugEnabled() {
		return mLog.isDebugEnabled();
	}
  
  @Override
  public boolean isInfoEnabled() {
    return mLog.isInfoEnabled();
  }
	
  @Override
  public void log(int priority, String s) {
    mLog.log(priority2Level(priority), s);
  }

  @Override
  public void log(int priority, String s, Throwable e) {
    mLog.log(priority2Level(priority), s, e);
  }

  @Override
  public Object getImplementation() {
    return mLog;
  }
}
