/*
 * Result of a document edit. It supplies its parent class with the exception to use once the
 * result is reused.
 */
package de.dorrevia.mtext.client;

import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.ResultReusedException;
import de.dorrevia.mtext.api.client.EditDocumentResult;
import de.dorrevia.mtext.clientserver.OperationResultImpl;

public class EditDocumentResultImpl extends OperationResultImpl implements EditDocumentResult {

    /**
     * The message names both Job.editDocument() and Job.explainDocument() as calls that take this
     * result.
     */
    @Override
    protected MTextRuntimeException newReusedException() {
        return new ResultReusedException("This instance of EditDocumentResult has already been used in a previous " +
                            "call of Job.editDocument() or Job.explainDocument()");
    }
}
