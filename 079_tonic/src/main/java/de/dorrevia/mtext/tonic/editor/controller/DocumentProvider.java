package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.List;

/**
 * Interface for providing the documents of a controller.
 * 
 * <p>Note: This can be a single document for MText-simple applications, but optionally a
 * list of documents for a thesis software mill (several master documents, where each may have
 * several fragments).</p>
 * <p>The documents are managed by their roots.</p>
 *
 */
public interface DocumentProvider
{

	/**
	 * Get all roots managed by this document provider.
	 * 
	 * <p>Note: This should be an immutable list that does not change. If modifications shall be done to the managed
	 * documents, the controller must be notified.</p>
	 * 
	 * <p>Each root holds at least one document part with the referenced document.
	 * 
	 * @return list of managed roots; must not be <code>null</code>. 
	 */
	List<Root> getRoots();
	
	/**
	 * Get all documents.
	 * 
	 * <p>The documents are referenced by the roots provided by method <code>getRoots</code>.</p>
	 * 
	 * @return list of managed documents; must not be <code>null</code>.
	 */
	List<Document> getDocuments();
	
	/**
	 * Callback method for the controller to request a reload of each document. 
	 * 
	 * <p>All roots returned by method <code>getRoots</code> must be iterated and the documents 
	 * reloaded using the document part data provider.</p> 
	 * 
	 * @throws OperationFailedException 
	 */
	void reload() throws OperationFailedException;
}
