package de.dorrevia.mtext.api;

/**
 * This exception can be thrown during formatting if the limit
 * for the accumulated generated data has been reached.
 *
 */
public class ModelOutputTooBigException extends InternalLimitReachedException
{
   /**
    * Thrown when the accumulated generated output reaches its limit; no size figure is recorded.
    */
   public ModelOutputTooBigException(String message,
                                     String callingModelName,
                                     FormattingErrorLocation[] formattingErrorLocations) {
      super(message, callingModelName, formattingErrorLocations);
   }
}
