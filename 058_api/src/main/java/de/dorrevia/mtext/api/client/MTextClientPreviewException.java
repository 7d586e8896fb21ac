/*
 * Preview failure tied to a document, forwarding a message, the document and an optional cause to
 * MTextClientDocumentException.
 */
package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.Document;

public class MTextClientPreviewException
    extends MTextClientDocumentException
{
    public MTextClientPreviewException (String msg, Document doc)
    {
        super (msg, doc);
    }

    public MTextClientPreviewException (String msg, Document doc, Throwable reason)
    {
        super (msg, doc, reason);
    }
}
