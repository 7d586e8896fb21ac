/*
 * Creates DummyDocumentHandler instances for FOP under the dummy MIME type, with no output stream
 * needed.
 */
package de.dorrevia.mtext.fop.render.dummy;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.AbstractIFDocumentHandlerMaker;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;

public class DummyDocumentHandlerMaker extends AbstractIFDocumentHandlerMaker
{

	public boolean needsOutputStream()
	{
		return false;
	}

	public String[] getSupportedMimeTypes()
	{
		return new String[]
		{DummyDocumentHandler.MIME_TYPE};
	}

	@Override
	public IFDocumentHandler makeIFDocumentHandler(FOUserAgent ua)
	{
		DummyDocumentHandler handler = new DummyDocumentHandler();
		// The handler has no context until this call, and getContext would return null without it.
		handler.setContext(new IFContext(ua));
		return handler;
	}

	
}
