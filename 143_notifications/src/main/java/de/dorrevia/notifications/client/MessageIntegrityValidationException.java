package de.dorrevia.notifications.client;

import de.dorrevia.mtext.util.streamio.StreamReadException;

/**
 * Exception for integrity validation issues with the received notification message.
 * 
 * 
 */
public class MessageIntegrityValidationException extends StreamReadException
{
   /**
    * Construct.
    * 
    * @param s
    */
   public MessageIntegrityValidationException(String s)
   {
      // Extends StreamReadException so validation failures pass through stream-reading signatures.
      // A handler that treats them differently must catch this type first.
      super(s);
   }

   /**
    * Construct.
    * 
    * @param s
    * @param e 
    */
   public MessageIntegrityValidationException(String s, Throwable e)
   {
      super(s, e);
   }
}
