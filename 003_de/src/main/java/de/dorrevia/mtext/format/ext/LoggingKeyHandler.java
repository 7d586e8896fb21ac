/*
 * Implements the scope-aware key handler callbacks by writing each call and its arguments to
 * Debug.message at priority 5, and does nothing else. It keeps no state, so callbacks may come in
 * any order and any number of times.
 */
package de.dorrevia.mtext.format.ext;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.util.debug.Debug;

import org.w3c.dom.Element;

public class LoggingKeyHandler implements ScopeAwareKeyHandler
{
   @Override
   public void handleKey(String keyName, String keyValue) throws ExtensionException
   {
      // Key name and value are logged in full, so every key value handled this way ends up in the
      // debug output.
      Debug.message("LoggingKeyHandler.handleKey, name = " + keyName + ", value = " + keyValue, 5);
   }

   @Override
   public void configure(Element configuration) throws ExtensionException
   {
      // The element is logged by its string form, which the DOM implementation decides.
      Debug.message("LoggingKeyHandler.configure, configuration = " + configuration, 5);
   }

   @Override
   public void setContext(ExtensionContext context) throws ExtensionException
   {
      Debug.message("LoggingKeyHandler.setContext, context = " + context, 5);
   }

   @Override
   public void pageStarted() throws ExtensionException
   {
      Debug.message("LoggingKeyHandler.pageStarted", 5);
   }

   @Override
   public void pageEnded() throws ExtensionException
   {
      Debug.message("LoggingKeyHandler.pageEnded", 5);
   }

   @Override
   public void documentStarted() throws ExtensionException
   {
      Debug.message("LoggingKeyHandler.documentStarted", 5);
   }

   @Override
   public void documentEnded() throws ExtensionException
   {
      Debug.message("LoggingKeyHandler.documentEnded", 5);
   }

   /**
    * Page-sequence callbacks are logged in the same way as page and document callbacks.
    */
   @Override
   public void pageSequenceStarted() throws ExtensionException
   {
      Debug.message("LoggingKeyHandler.pageSequenceStarted", 5);
   }

   @Override
   public void pageSequenceEnded() throws ExtensionException
   {
      Debug.message("LoggingKeyHandler.pageSequenceEnded", 5);
   }
}
