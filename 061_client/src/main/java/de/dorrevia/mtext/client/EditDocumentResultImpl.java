/*
 * Extends OperationResultImpl as the EditDocumentResult implementation and changes only
 * newReusedException, so that reuse of an instance is reported as a ResultReusedException whose
 * message names Job.editDocument() and Job.explainDocument() as the calls that already consumed
 * it.
 */
package de.dorrevia.mtext.client;

import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.ResultReusedException;
import de.dorrevia.mtext.api.client.EditDocumentResult;
import de.dorrevia.mtext.clientserver.OperationResultImpl;

/**
 * Implementation of the {@link EditDocumentResult} interface.
 * @see EditDocumentResult
 *
 */
public class EditDocumentResultImpl extends OperationResultImpl implements EditDocumentResult
{
	/**
	 * Returns a {@link ResultReusedException}.
	 * @see de.dorrevia.mtext.clientserver.OperationResultImpl#newReusedException()
	 */
	protected MTextRuntimeException newReusedException()
	{
		return new ResultReusedException("This instance of EditDocumentResult has already been used in a previous call of Job.editDocument() or Job.explainDocument()");		
	}
}
