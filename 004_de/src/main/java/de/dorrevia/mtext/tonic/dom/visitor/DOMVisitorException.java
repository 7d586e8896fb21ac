/*
 * Signals a failure while walking the document tree; the visitors in this package catch it to end
 * a walk early. An instance reports itself fatal unless setFatal(false) is called.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.exception.HandleableException;
import de.dorrevia.mtext.tonic.exception.UncategorizedException;

/**
 * Exception thrown during document object model visiting.
 */
public class DOMVisitorException extends UncategorizedException implements HandleableException {
   private static final long serialVersionUID = 1L;
   /**
    * Starts as true, so every constructor yields a fatal exception.
    */
   private boolean mFatal = true;

   public DOMVisitorException() {
   }

   public DOMVisitorException(String message) {
      super(message);
   }

   public DOMVisitorException(Throwable cause) {
      super(cause);
   }

   public DOMVisitorException(String message, Throwable cause) {
      super(message, cause);
   }

   @Override
   public boolean isFatal() {
      return mFatal;
   }

   @Override
   public void setFatal(boolean fatal) {
      mFatal = fatal;
   }
}
