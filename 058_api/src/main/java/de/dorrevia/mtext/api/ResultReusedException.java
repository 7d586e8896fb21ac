package de.dorrevia.mtext.api;

/**
 * A result is obtained more than once.
 *
 */
public class ResultReusedException extends MTextRuntimeException {
   /**
    * Thrown when a result is obtained more than once; the message may be absent.
    */
   public ResultReusedException() {
   }
   
   public ResultReusedException(String message) {
      super(message);
   }
}
