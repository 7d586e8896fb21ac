/*
 * Print failure for a local MomsMfdDocument that prefixes the message with "Error printing
 * document. Reason: " and keeps the return code and document so toString can append them.
 */
package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MomsMfdDocument;

public class MTextClientLocalOmsDocumentPrintException
    extends MTextException
{
    
    private MomsMfdDocument mDoc = null;
    private int mReturnCode = 0;
                                          
    public MTextClientLocalOmsDocumentPrintException (String error, int returnCode, MomsMfdDocument mfd)
    {
        super("Error printing document. Reason: "+error);
        mDoc = mfd;
        mReturnCode = returnCode;
    }
   
    @Override
    public String toString()
    {
        // A null document shows split ID 0; for example, code 3 without a document appends
        // "[Failure code: 3. Requested document splitID: 0 ]".
        return super.toString() 
               + String.format(" [Failure code: %d. Requested document splitID: %d ]",
                   mReturnCode, mDoc == null ? Long.valueOf(0L) : mDoc.getSplitId());
      
    }
    
}
