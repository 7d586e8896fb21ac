/*
 * Installs a handler that drops data exceptions and forwards all other exceptions to the handler
 * that was current before it; each push must be matched by a pop so the earlier handler is
 * restored.
 */
package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DataExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class IgnoreDataExceptionHandler implements DataExceptionHandler {

   private final ContextExceptionHandler mDelegate;

   public IgnoreDataExceptionHandler(ContextExceptionHandler delegate) {
      mDelegate = delegate;
   }

   @Override
   public void handleDataException(DataException e) {
      // ignore any data exceptions
   }

   @Override
   public void handleUncategorizedException(Exception e) {
      // With no delegate, uncategorized exceptions are dropped as well.
      if (mDelegate != null) {
         mDelegate.handleUncategorizedException(e);
      }
   }

   public static void push() {
      ContextRegistry contextRegistry = ContextRegistry.getInstance();
      // The current handler is read before the push so the new handler can forward to it.
      ContextExceptionHandler current = contextRegistry.get(ContextExceptionHandler.class);
      contextRegistry.push(ContextExceptionHandler.class,
            new IgnoreDataExceptionHandler(current));
   }

   public static void pop() {
      ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
   }
}
