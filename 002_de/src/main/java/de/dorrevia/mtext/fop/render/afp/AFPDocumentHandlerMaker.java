/*
 * Registers a maker for the "application/X-kw-afp" MIME type. It builds an AFP document handler
 * bound to a new IFContext for the given user agent and wraps it in a CommonDocumentHandler, and
 * callers receive that wrapper.
 */
package de.dorrevia.mtext.fop.render.afp;

import de.dorrevia.mtext.format.render.CommonDocumentHandler;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;

public class AFPDocumentHandlerMaker extends org.apache.fop.render.afp.AFPDocumentHandlerMaker
{
   private static final String[] MIMES = new String[] {"application/X-kw-afp"}; 

   /** Returns the MIME types the DocumentHandler supports */
   public String[] getSupportedMimeTypes()
   {
      return MIMES;
   }
   
   /**
    * Creates the IFDocumentHandler instance best suited for this MIME type
    * */
   @Override
   public IFDocumentHandler makeIFDocumentHandler(FOUserAgent ua)
   {
      AFPDocumentHandler handler = new AFPDocumentHandler();
      // The context is set on the inner handler before it is wrapped.
      handler.setContext(new IFContext(ua));
      IFDocumentHandler commonHandler = new CommonDocumentHandler(handler);
      return commonHandler;
   }
}
