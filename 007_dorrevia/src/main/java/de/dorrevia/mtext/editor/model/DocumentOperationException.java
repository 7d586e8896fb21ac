package de.dorrevia.mtext.editor.model;

/**
 * Exception that is thrown when a model operation fails.
 *
 */
public class DocumentOperationException extends RuntimeException {

	private static final long serialVersionUID = -8149727987194405013L;

	/**
	 * Unchecked exception carrying the part that caused the failure, returned by getSource.
	 */
	AbstractDocumentPart mSource;

	public DocumentOperationException(AbstractDocumentPart source, String message) {
		super(message);
		mSource = source;
	}
	
	/**
	 * Returns the document part that caused this exception. 
	 *
	 * @return The document part that caused this exception.
	 */
	public AbstractDocumentPart getSource() {
		return mSource;
	}

}
