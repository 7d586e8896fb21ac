package de.dorrevia.mtext.workbench.afpviewer.editors;

import de.dorrevia.mtext.afpbox.validator.AFPValidationMessage;

/**
 * Handler which could be implemented with different behaviour during displaying AFP document
 * inside viewer.
 */
public interface DocumentErrorHandler {

	/**
	 * Process exception/message depends on status.
	 *
	 * @param status The status message.
	 * @param page   The page number to look at.
	 * @param t      Occurred thrown exception.
	 */
	void handleDocumentError(String status, Integer page, Throwable t);

	/**
	 * Log AFP Box validation message.
	 *
	 * @param msg The validation message which occurred during programmatically modifications of
	 *            DOM representation.
	 */
	void handleDocumentValidation(AFPValidationMessage msg);

	/**
	 * Dummy implementation to do nothing if exception occurred.
	 */
	class DefaultErrorHandler implements DocumentErrorHandler {

		/** {@inheritDoc} */
		@Override
		public void handleDocumentError(String message, Integer page, Throwable t) {
		}

		/** {@inheritDoc} */
		@Override
		public void handleDocumentValidation(AFPValidationMessage msg) {
		}

	}

}
