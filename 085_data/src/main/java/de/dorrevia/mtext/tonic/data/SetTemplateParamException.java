/*
 * Wraps a DataException raised while setting a template parameter. Fatality comes from the wrapped
 * exception, which stays available through getCauseDataException, and handling looks up the
 * handler for the wrapper itself.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;

public class SetTemplateParamException extends DataException
{
   private final DataException mCause;

   public SetTemplateParamException(DataException cause)
   {
      super(cause);

      mCause = cause;
   }

   @Override
   public boolean isFatal()
   {
      return mCause.isFatal();
   }

   @Override
   protected void handle()
   {
      ContextExceptionHandler exceptionHandler = findProperHandler(this);
      handle(exceptionHandler);
   }

   public DataException getCauseDataException()
   {
      return mCause;
   }
}
