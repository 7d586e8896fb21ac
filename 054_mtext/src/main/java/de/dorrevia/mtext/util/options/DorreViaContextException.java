/*
 * Checked exception that carries, as its cause, the failure to obtain the context.
 */
package de.dorrevia.mtext.util.options;

public class DorreViaContextException extends Exception
{
   DorreViaContextException(Throwable cause)
   {
      super(cause);
   }
}
