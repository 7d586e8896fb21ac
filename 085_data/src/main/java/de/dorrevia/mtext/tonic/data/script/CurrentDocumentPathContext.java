package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.serialize.context.Context;

/**
 * Context information about the document currently being processed.
 *
 */
public class CurrentDocumentPathContext implements Context {
	/**
	 * Fixed at construction, so another document needs a new context. The constructor does not
	 * check for null.
	 */
	private final DocumentName mCurrentDocumentName;

	/**
	 * @param currentDocumentName Name of the current document
	 */
	public CurrentDocumentPathContext(DocumentName currentDocumentName) {
		mCurrentDocumentName = currentDocumentName;
	}

	/**
	 * Retrieves the DocumentName of current document.
	 * 
	 * @return current document's name.
	 */
	public DocumentName getCurrentDocumentName() {
		return mCurrentDocumentName;
	}
}
