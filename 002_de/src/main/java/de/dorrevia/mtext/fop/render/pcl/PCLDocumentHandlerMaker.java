/*
 * Supplies PCL document handlers for the "application/X-kw-pcl" MIME type only. Each handler gets
 * an IFContext for the user agent and is returned wrapped in a CommonDocumentHandler.
 */
package de.dorrevia.mtext.fop.render.pcl;

import de.dorrevia.mtext.format.render.CommonDocumentHandler;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;

public class PCLDocumentHandlerMaker extends org.apache.fop.render.pcl.PCLDocumentHandlerMaker {
	private static final String[] MIMES = new String[] {
		"application/X-kw-pcl"
	};

	@Override
	public String[] getSupportedMimeTypes() {
		return MIMES;
	}

	@Override
	public IFDocumentHandler makeIFDocumentHandler(FOUserAgent ua) {
		PCLDocumentHandler handler = new PCLDocumentHandler();
		// The context is set on the inner handler before it is wrapped.
		handler.setContext(new IFContext(ua));
		// use own document handler wrapper
		CommonDocumentHandler commonHandler = new CommonDocumentHandler(handler);
		return commonHandler;
	}
}
