/*
 * Creates PNG output handlers: each call builds a new PNGDocumentHandler, gives it an IFContext
 * for the user agent, and returns it wrapped in a CommonDocumentHandler rather than bare.
 */
package de.dorrevia.mtext.fop.render.bitmap;

import de.dorrevia.mtext.format.render.CommonDocumentHandler;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerMakerPriority;

public class PNGDocumentHandlerMaker extends org.apache.fop.render.bitmap.PNGDocumentHandlerMaker 
	implements IFDocumentHandlerMakerPriority {
	
	public PNGDocumentHandlerMaker() {
	}

	/**
	 * @see org.apache.fop.render.intermediate.IFDocumentHandlerMaker#makeIFDocumentHandler(org.apache.fop.apps.FOUserAgent)
	 */
	public IFDocumentHandler makeIFDocumentHandler(FOUserAgent ua) {
		PNGDocumentHandler handler = new PNGDocumentHandler();
		// The context is attached to the inner handler itself, not to the wrapper.
		handler.setContext(new IFContext(ua));
		CommonDocumentHandler commonHandler = new CommonDocumentHandler(handler);
		return commonHandler;
	}

	/**
	 * @see org.apache.fop.render.intermediate.IFDocumentHandlerMakerPriority#getPriority()
	 */
	public int getPriority() {
		// A fixed value of 1, reported through IFDocumentHandlerMakerPriority to whatever ranks
		// competing makers.
		return 1;
	}

}
