/*
 * Forwards every KeyHandler call to a fixed array of handlers, in the order they were passed to
 * the constructor. An exception from one handler ends the loop, so the handlers after it do not
 * receive that call.
 */
package de.dorrevia.mtext.format.ext;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;

import org.w3c.dom.Element;

public class DelegatingKeyHandler implements KeyHandler
{
   private KeyHandler[] mKeyHandlers;

   public DelegatingKeyHandler(KeyHandler... keyHandlers)
   {
      // The varargs array is kept as given; with no handlers every call does nothing.
      mKeyHandlers = keyHandlers;
   }

   @Override
   public void setContext(ExtensionContext context) throws ExtensionException
   {
      for (KeyHandler handler : mKeyHandlers)
      {
         handler.setContext(context);
      }
   }

   @Override
   public void configure(Element configuration) throws ExtensionException
   {
      for (KeyHandler handler : mKeyHandlers)
      {
         handler.configure(configuration);
      }
   }

   @Override
   public void handleKey(String key, String text) throws ExtensionException
   {
      for (KeyHandler handler : mKeyHandlers)
      {
         handler.handleKey(key, text);
      }
   }
}
