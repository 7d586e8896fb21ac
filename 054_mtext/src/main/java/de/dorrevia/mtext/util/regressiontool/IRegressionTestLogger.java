/*
 * Declares the logging operations the configuration parser uses to report what it found; each
 * takes the caller's Log, and some also take a Level or a Throwable.
 */
package de.dorrevia.mtext.util.regressiontool;

import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;

public interface IRegressionTestLogger
{
  void logAndPrintInfo(Log log, String message);
  
  void logAndPrintError(Log log, String message, Throwable t);

  void logAndPrint(Log log, Level level, String message);
  
  void logError(Log log, String message, Throwable t);
  
  void logError(Log log, Throwable t);

  void log(Log log, Level level, String message);

}
