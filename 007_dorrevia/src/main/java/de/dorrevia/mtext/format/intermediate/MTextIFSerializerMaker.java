/*
 * Builds the document handler for the MTextIFSerializer MIME type: an MTextIFSerializer with a
 * context for the given user agent, wrapped in a CommonDocumentHandler that is marked as not
 * producing the target format.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.format.render.CommonDocumentHandler;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.AbstractIFDocumentHandlerMaker;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFSerializer;

/**
 * IFDocumentHandlerMaker that makes MTextIF documents.
 */
public class MTextIFSerializerMaker extends AbstractIFDocumentHandlerMaker
{
    /** {@inheritDoc} */
    public IFDocumentHandler makeIFDocumentHandler(FOUserAgent ua)
    {
        IFSerializer handler = new MTextIFSerializer(); 
        handler.setContext(new IFContext(ua));
        CommonDocumentHandler commonHandler = new CommonDocumentHandler(handler);
        commonHandler.setTargetFormatProducer(false);
        return commonHandler;
    }

    /** {@inheritDoc} */
    public boolean needsOutputStream()
    {
        // An output stream is required; the serializer writes stream results as Fast Infoset.
        return true;
    }

    /** {@inheritDoc} */
    public String[] getSupportedMimeTypes()
    {
        return new String[] {MTextIFSerializer.MIME_TYPE};
    }
}
