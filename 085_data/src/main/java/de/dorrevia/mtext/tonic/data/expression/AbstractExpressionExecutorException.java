/*
 * Data exception for expression execution failures; its constructors pass message, cause or both
 * unchanged to DataException.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.DataException;

public class AbstractExpressionExecutorException extends DataException
{
   public AbstractExpressionExecutorException(String message)
   {
      super(message);
   }

   public AbstractExpressionExecutorException(Throwable cause)
   {
      super(cause);
   }

   public AbstractExpressionExecutorException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
