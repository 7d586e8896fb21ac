/*
 * Outcome of a document script run, holding an error message, a focus variable and a return code.
 */
package de.dorrevia.mtext.api.scripting;

public class ExecutionResult
{
   private final String mErrorVariable;
   private final String mErrorMessage;
   private final int mReturnCode;

   public ExecutionResult(String focusVariable, int returnCode, String errorMessage)
   {
      mErrorVariable = focusVariable;
      mErrorMessage = errorMessage;
      mReturnCode = returnCode;
   }

   public ExecutionResult()
   {
      this(null, 0, null);
   }

   /**
    * Only a non-null message marks an error; a nonzero return code with a null message is not an
    * error.
    */
   public boolean isError()
   {
      return mErrorMessage != null;
   }

   public String getErrorMessage()
   {
      return mErrorMessage;
   }

   public String getFocusVariable()
   {
      return mErrorVariable;
   }

   public int getReturnCode()
   {
      return mReturnCode;
   }
}
