/*
 * Callback through which parsing problems are reported as warnings; the nested WriteToLog
 * implementation logs each exception's message together with the exception at warning level.
 */
package de.dorrevia.mtext.pclbox.raw;

import de.dorrevia.logging.Log;

import java.io.IOException;

/**
 * Receiver for problems encountered during PCL parsing.
 */
public interface PCLProblemListener
{
   void warning(IOException exception) throws IOException;

   final class WriteToLog implements PCLProblemListener
   {
      private final Log mLog;

      public WriteToLog(Log log)
      {
         mLog = log;
      }

      @Override
      public void warning(IOException e) throws IOException
      {
         mLog.warn(e.getMessage(), e);
      }
   }
}
