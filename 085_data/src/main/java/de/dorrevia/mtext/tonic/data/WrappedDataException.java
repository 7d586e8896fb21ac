/*
 * Unchecked exception carrying only a wrapped cause.
 */
package de.dorrevia.mtext.tonic.data;

public class WrappedDataException extends RuntimeException
{
   public WrappedDataException(Throwable cause)
   {
      super(cause);
   }
}
