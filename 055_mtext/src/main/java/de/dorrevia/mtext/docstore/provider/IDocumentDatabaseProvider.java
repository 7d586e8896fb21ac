/*
 * Lends out DocumentDatabase instances. Each borrow must be paired with returnDatabaseInstance, as
 * DocumentVersionCache does in a finally block, so the instance is returned even on failure.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.storage.ConnectionException;
import de.dorrevia.mtext.docstore.storage.DocumentDatabase;
import de.dorrevia.mtext.docstore.storage.TransactionException;

public interface IDocumentDatabaseProvider
{
	public DocumentDatabase borrowDatabaseInstance() throws ConnectionException;
	
	public void returnDatabaseInstance(DocumentDatabase database) 
			throws ConnectionException, TransactionException;
}
