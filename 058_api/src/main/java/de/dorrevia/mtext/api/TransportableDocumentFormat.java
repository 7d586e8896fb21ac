package de.dorrevia.mtext.api;

import de.dorrevia.mtext.api.client.EditDocumentResult;

/**
 * A transportable format of a document
 *
 */
public interface TransportableDocumentFormat extends TransportableFormat {
	/**
	 * Gets the edit document result, that was saved into this transportable format object.
	 * 
	 * @return the document that contains all edti document data (MFD Data)
	 * @throws IllegalStateException if the object is already disposed 
	 */
	EditDocumentResult getEditDocumentResult ();
}
