/*
 * Maps the server logging Level to the client resource LogLevel by identity comparison.
 * getClientLogLevel uses it before serializing the level.
 */
package de.dorrevia.mtext.tonic.servlet.logger;

import de.dorrevia.logging.Level;
import de.dorrevia.mtext.tonic.resource.LogLevel;

public class ServerLogLevelConverter
{

   public static LogLevel getLogLevel(Level level)
   {
      if ( level == Level.DEBUG )
      {
         return LogLevel.DEBUG;
      }
      
      if ( level == Level.ERROR )
      {
         return LogLevel.ERROR;
      }
      
      if ( level == Level.INFO )
      {
         return LogLevel.INFO;
      }
      
      if ( level == Level.FATAL )
      {
         return LogLevel.FATAL;
      }
      
      if ( level == Level.WARN )
      {
         return LogLevel.WARN;
      }
      
      // Any other level, null included, maps to FATAL.
      return LogLevel.FATAL;
   }
}
