package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.TextDocument;

/**
* The result of an explain action is a text document with a set explain result.
*/ 
public interface ExplainDocumentResult
{
    /**
     * @return the explained document
     */
    TextDocument getTextDocument ();
    
    /**
     * @return the result of the explain operation, 
     *         e.g. {@link ExplainResult#FINISHED}
     */
    ExplainResult getExplainResult ();
}
