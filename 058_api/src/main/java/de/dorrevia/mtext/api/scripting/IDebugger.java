package de.dorrevia.mtext.api.scripting;

/**
 * The debug interface to display script messages.
 */
public interface IDebugger
{
   public enum MessageLevel
   {
      ERROR
      {
         @Override
         public int getLogLevel()
         {
            return 2;
         }
      },
      WARNING
      {
         @Override
         public int getLogLevel()
         {
            return 3;
         }
      },
      INFO
      {
         @Override
         public int getLogLevel()
         {
            return 4;
         }
      };

      /**
       * Fixed number per level: ERROR 2, WARNING 3, INFO 4, so higher numbers mean less severe
       * messages.
       */
      public abstract int getLogLevel();
   };

   /**
    * Writes a new message with the given level.
    */
   public void writeMessage(MessageLevel level, String message);
}
