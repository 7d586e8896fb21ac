/*
 * Checked exception from script contexts that can carry a user-facing localized message besides
 * the technical one.
 */
package de.dorrevia.mtext.api.scripting;

public class ScriptExecutionException extends Exception
{
   private final String mLocalizedMessage;

   public ScriptExecutionException(String message, String localizedMessage, Throwable cause)
   {
      super(message, cause);
      mLocalizedMessage = localizedMessage;
   }

   public ScriptExecutionException(String message)
   {
      this(message, null, null);
   }

   public ScriptExecutionException(String message, String localizedMessage)
   {
      this(message, localizedMessage, null);
   }

   /**
    * @return the localized message, or the inherited one if none was given
    */
   @Override
   public String getLocalizedMessage()
   {
      // Without localized text this falls back to Throwable's default, the plain message; new
      // ScriptExecutionException("x") thus yields "x".
      return mLocalizedMessage == null ? super.getLocalizedMessage() : mLocalizedMessage;
   }
}
