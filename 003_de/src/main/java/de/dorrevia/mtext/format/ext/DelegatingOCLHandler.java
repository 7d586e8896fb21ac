/*
 * Forwards each OCL handler callback (context, configuration, OCL data, and page and document
 * start and end) to a fixed array of handlers in constructor order. The first exception propagates
 * and skips the remaining handlers for that call. Empty-back-page notices reach only those
 * delegates that also implement that interface.
 */
package de.dorrevia.mtext.format.ext;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;

import org.w3c.dom.Element;

public class DelegatingOCLHandler implements OCLHandler, OCLEmptyBackPageHandler
{
   private OCLHandler[] mOCLHandlers;

   public DelegatingOCLHandler(OCLHandler... oclHandlers)
   {
      // The varargs array is kept as given, and zero handlers is allowed.
      mOCLHandlers = oclHandlers;
   }

   @Override
   public void setContext(ExtensionContext context) throws ExtensionException
   {
      for (OCLHandler handler : mOCLHandlers)
      {
         handler.setContext(context);
      }
   }

   @Override
   public void configure(Element configuration) throws ExtensionException
   {
      for (OCLHandler handler : mOCLHandlers)
      {
         handler.configure(configuration);
      }
   }

   @Override
   public void handleOCL(String oclData) throws ExtensionException
   {
      for (OCLHandler handler : mOCLHandlers)
      {
         handler.handleOCL(oclData);
      }
   }

   @Override
   public void pageStarted() throws ExtensionException
   {
      for (OCLHandler handler : mOCLHandlers)
      {
         handler.pageStarted();
      }
   }

   @Override
   public void pageEnded() throws ExtensionException
   {
      for (OCLHandler handler : mOCLHandlers)
      {
         handler.pageEnded();
      }
   }

   @Override
   public void documentStarted() throws ExtensionException
   {
      for (OCLHandler handler : mOCLHandlers)
      {
         handler.documentStarted();
      }
   }

   @Override
   public void documentEnded() throws ExtensionException
   {
      for (OCLHandler handler : mOCLHandlers)
      {
         handler.documentEnded();
      }
   }

   @Override
   public void willHaveEmptyBackPage()
   {
      // Delegates without the empty-back-page capability are skipped silently; this method
      // declares no checked exception.
      for (OCLHandler handler : mOCLHandlers)
      {
         if (handler instanceof OCLEmptyBackPageHandler)
         {
            ((OCLEmptyBackPageHandler)handler).willHaveEmptyBackPage();
         }
      }
   }
}
