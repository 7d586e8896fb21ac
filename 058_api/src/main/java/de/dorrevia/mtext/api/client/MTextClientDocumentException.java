/*
 * Document-bound client exception whose three constructors only forward the document, an optional
 * message and an optional cause to DocumentException; the explain, local print and preview
 * exceptions build on it.
 */
package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.Document;
import de.dorrevia.mtext.api.DocumentException;

public class MTextClientDocumentException
    extends DocumentException
{
    public MTextClientDocumentException (Document doc)
    {
        super (doc);
    }

    public MTextClientDocumentException (String msg, Document doc)
    {
        super (msg, doc);
    }

    public MTextClientDocumentException (String msg, Document doc, Throwable reason)
    {
        super (msg, doc, reason);
    }
}
