/*
 * An MTextException built from a message and a cause, with nothing added.
 */
package de.dorrevia.mtext.api.databinding;

import de.dorrevia.mtext.api.MTextException;

public class DataBindingNotFoundException extends MTextException
{
   public DataBindingNotFoundException(String message, Throwable reason)
   {
      super(message, reason);
   }

}
