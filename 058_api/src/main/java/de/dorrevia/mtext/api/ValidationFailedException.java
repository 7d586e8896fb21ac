package de.dorrevia.mtext.api;

/**
 * Formatting error related to specific content template/entry. 
 * Message language: <ul>
 * <li>Which content template/entry was affected
 * <li>Failure reason
 * </ul> 
 */
public class ValidationFailedException extends FormattingFailedException {
	
	private String mContentId;

	/** Validation failed in document validation. The error stack can be printed out */
	public ValidationFailedException(String contentId, String message, FormattingErrorLocation[] errLocationStack) {
		// This constructor takes no printer, so FormattingFailedException always receives an empty
		// printer name; the content id is kept separately.
		super(message, "", errLocationStack);
		mContentId = contentId;
	}
	
	/** The content id of the selected content (Template entry id for layout scripts).*/
	public String getContentId () {
		return mContentId;
	}
}
