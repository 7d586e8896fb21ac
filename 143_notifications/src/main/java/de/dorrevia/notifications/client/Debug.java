package de.dorrevia.notifications.client;

import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Utility functions for the useful & reliable error reporting/tracing facility.
 * 
 * <br><br>Trace messages are also displayed by {@link #reportException} method.
 * Whether component trace is enabled or disabled for its part can be checked using {@link #isTraceEnabled} method.
 * 
 */
public class Debug
{
   /**
    * Min message verbosity level (Disable).
    */
   public static final int EL_MIN             = 0;
   
   /**
    * Maximum message verbosity level (All messages).
    */
   public static final int EL_MAX             = 7;
   
   /**
    * All trace messages.
    */
   public static final int EL_ALL             = 7;

   /**
    * Low priority trace messages (for example method entered/exited).
    */
   public static final int EL_TRACELOW        = 6;

   /**
    * Detailed trace messages (for example important call arguments).
    */
   public static final int EL_TRACE           = 5;

   /**
    * Information: Instance is starting/shutting down.
    */
   public static final int EL_INFO            = 4;

   /**
    * Warning: Operation cannot succeed (for all cases) or could be incorrect in certain cases.
    */
   public static final int EL_WARNING         = 3; 

   /**
    * Error: Operation could not succeed due to a problem (for example missing connection).
    */
   public static final int EL_ERROR           = 2;

   /**
    * Fatal: Operation of the instance is not possible at all (not even a single use case can succeed)
    */
   public static final int EL_FATAL           = 1;

   /**
    * Disable debug messages (only errors will be shown).
    */
   public static final int EL_NONE            = 0;
   
   /**
    * Default error level (disable debug messages).
    */
   public static final int EL_DEFAULT         = EL_NONE;
   
   /**
    * Log instance.
    */
   private static Log mLog = null;
   
   /**
    * Current verbose level.
    */
   private static int mVerbose = EL_DEFAULT;

   /**
    * Creates and initialize a logger for the given name.
    * 
    * @param theName
    * @return logger
    */
   private static Log createLog(String theName)
   {
      // Catches Throwable so that a broken logging setup cannot stop the client. The null result
      // makes message and reportException fall back to System.out and System.err.
      try
      {
         return LogFactory.getLog(theName);
      }
      catch (Throwable e)
      {
         // Unless an earlier init set a log, mLog is null here, so this message goes to
         // System.err.
         message("createLog failed: " + e.toString(), EL_ERROR);
         return null;
      }
   }

   /**
    * Convert verbose level of this module to log level.
    * 
    * @param thePriority
    * @return level
    */
   private static Level priority2Level(int thePriority)
   {
      // EL_TRACE, EL_TRACELOW and EL_ALL all map to DEBUG. EL_NONE and any value outside 0..7 map
      // to OFF.
      switch (thePriority)
      {
         case EL_NONE:
            return Level.OFF;
         case EL_FATAL:
            return Level.FATAL;
         case EL_ERROR:
            return Level.ERROR;
         case EL_WARNING:
            return Level.WARN; 
         case EL_INFO:
            return Level.INFO;
         case EL_TRACE:
            return Level.DEBUG;
         case EL_TRACELOW:
            return Level.DEBUG;
         case EL_ALL:
            return Level.DEBUG;
         default:
            return Level.OFF;
      }
   }
   
   /**
    * Sets the logger.
    * 
    * @param theLog
    */
   static void setLog(Log theLog)
   {
      mLog = theLog;
   }
   
   /**
    * Return the currently used logger.
    * 
    * @return log
    */
   static Log getLog()
   {
      return mLog;
   }
   
   /**
    * Initializes the logging facility.
    * 
    * @param theName
    */
   static void init(String theName)
   {
      setLog(createLog(theName));
   }

   /**
    * Disable any logging facility.
    */
   public static void disable()
   {
      // Without a log there is nothing to switch off; errors still reach System.err.
      if (mLog != null)
      {
         mLog.setLevel(Level.OFF);
      }
   }
   
   /**
    * Print debug or error message.
    * 
    * @param s    message
    */
   protected static void message(String s, int thePriority)
   {
      // With a log, filtering is left to the log's own level; mVerbose only matters for the
      // console fallback.
      if (mLog != null)
      {

         mLog.log(priority2Level(thePriority), s);
      }
      else 
      {
         // logger not initialized - use system out/err

         if (thePriority <= EL_ERROR)
         {
             // display errors always
             System.err.println(s);
         }
         else if (thePriority <= mVerbose)
         {

            // No method here changes mVerbose from EL_DEFAULT (0), so only priorities 0..2 reach
            // the console, always via System.err.
            System.out.println(s);
            
         }
      }
   }

   /**
    * Report an exception to the debugging console of JVM. A short text prefix message should be specified to make it clear
    * what exactly happened. In contrast {@link #message} method displays simple messages and is much lighter.
    * 
    * 
    * @param theMessage    short error or prefix message
    * @param theThrowable      exception
    */
   @SuppressFBWarnings("ERRMSG")
   protected static void reportException(String theMessage, Throwable theThrowable, int thePriority)
   {
      // Same routing as message. In the verbose branch the text goes to System.out but the stack
      // trace goes to System.err.
      if (mLog != null)
      {
         mLog.log(priority2Level(thePriority), theMessage, theThrowable);
      }
      else 
      {
         // show errors always
         if (thePriority <= EL_ERROR)
         {
            System.err.println(theMessage);
            theThrowable.printStackTrace(System.err);
         }
         else if (thePriority <= mVerbose)
         {
            System.out.println(theMessage);
            theThrowable.printStackTrace(System.err);
         }
      }
   }

   /**
    * Report an exception to the debugging console of JVM. A short text prefix message should be specified to make it clear
    * what exactly happened. In contrast {@link #message} method displays simple messages and is much lighter.
    * 
    * 
    * @param theMessage    short error or prefix message
    * @param theThrowable      exception
    */
   protected static void reportException(String theMessage, Throwable theThrowable)
   {
      // Defaults to EL_ERROR, so without a log the report always reaches System.err.
      reportException(theMessage, theThrowable, Debug.EL_ERROR);
   }
   
   /**
    * 
    * @return <code>true</code> if trace is enabled for this component.
    * 
    */
   protected static boolean isTraceEnabled()
   {
      if (mLog != null)
      {
         return mLog.isDebugEnabled();
      }
      else 
      {
         // With mVerbose at its default 0 this is false whenever no log is set.
         return (mVerbose >= EL_TRACE);
      }
   }
}
