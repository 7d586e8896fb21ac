/*
 * Local print failure tied to a document; both constructors require a message and forward it, the
 * document and an optional cause.
 */
package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.Document;

public class MTextClientLocalPrintException
    extends MTextClientDocumentException
{
    public MTextClientLocalPrintException (String msg, Document doc)
    {
        super (msg, doc);
    }

    public MTextClientLocalPrintException (String msg, Document doc, Throwable reason)
    {
        super (msg, doc, reason);
    }
}
