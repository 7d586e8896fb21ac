/*
 * Result of a document preview; it reuses the operation-result base class and only supplies the
 * exception raised when an instance is used a second time.
 */
package de.dorrevia.mtext.client;

import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.ResultReusedException;
import de.dorrevia.mtext.api.client.PreviewResult;
import de.dorrevia.mtext.clientserver.OperationResultImpl;

/**
 * Describes the result of a document preview.
 * 
 */
public class PreviewResultImpl extends OperationResultImpl implements PreviewResult {
	public PreviewResultImpl() {
		super();
	}

	/**
	 * Its message names Job.showDocumentPreview() as the call that already used this instance.
	 */
	protected MTextRuntimeException newReusedException() {
		return new ResultReusedException(
				"This instance of PreviewResult has already been used in a previous call of Job.showDocumentPreview()");
	}
}
