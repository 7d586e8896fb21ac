/*
 * Registers the MTEXT PDF output under its own MIME type and gives FOP a PDFDocumentHandler, bound
 * to a context for the given user agent, inside a CommonDocumentHandler wrapper.
 */
package de.dorrevia.mtext.fop.render.pdf;

import de.dorrevia.mtext.format.render.CommonDocumentHandler;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;

public class PDFDocumentHandlerMaker extends org.apache.fop.render.pdf.PDFDocumentHandlerMaker
{
	/** The mime types supported by this handler */
	private static final String[] MIMES = new String[] {"application/X-kw-pdf"};

	/** {@inheritDoc} */
	public String[] getSupportedMimeTypes()
	{
		return MIMES;
	}

	/** {@inheritDoc} */
	public IFDocumentHandler makeIFDocumentHandler(FOUserAgent ua)
	{
		final PDFDocumentHandler handler = new PDFDocumentHandler();
		// The context is set on the inner handler before wrapping, so the wrapper receives a
		// handler that already holds its user agent.
		handler.setContext(new IFContext(ua));
		final CommonDocumentHandler mtextHandler = new CommonDocumentHandler(handler);
		return mtextHandler;
	}

}
