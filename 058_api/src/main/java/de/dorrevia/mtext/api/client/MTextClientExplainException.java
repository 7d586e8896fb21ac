/*
 * Document exception that also carries the ExplainResult state of the failed explain, stored once
 * by each constructor and read back through getResult.
 */
package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.Document;

public class MTextClientExplainException
    extends MTextClientDocumentException
{
    /**
     * May be null, since each constructor stores the passed status without checking it.
     */
    private final ExplainResult result;
    public MTextClientExplainException (Document doc, ExplainResult status)
    {
        super (doc);
        result = status;
    }
    
    public MTextClientExplainException (String msg, Document doc, ExplainResult status)
    {
        super (msg, doc);
        result = status;
    }
    
    public MTextClientExplainException (String msg, Document doc, Throwable reason, ExplainResult status)
    {
        super (msg, doc, reason);
        result = status;
    }
    
    public ExplainResult getResult ()
    {
        return result;
    }
}
