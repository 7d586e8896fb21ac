/*
 * Implements the borrow and return methods of IDocumentDatabaseProvider by passing each call
 * straight to an abstract hook. A subclass therefore defines only how an instance is obtained and
 * given back, and the hooks' exceptions reach the caller unchanged.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.storage.ConnectionException;
import de.dorrevia.mtext.docstore.storage.DocumentDatabase;
import de.dorrevia.mtext.docstore.storage.TransactionException;

/**
 * Base of the database providers: borrowing and returning go to the provider's own
 * doBorrowDatabaseInstance and doReturnDatabaseInstance.
 */
public abstract class CommonDocumentDatabaseProvider implements IDocumentDatabaseProvider
{
	@Override
	public DocumentDatabase borrowDatabaseInstance() throws ConnectionException
	{
		return doBorrowDatabaseInstance();
	}

	@Override
	public void returnDatabaseInstance(DocumentDatabase database)
			throws ConnectionException, TransactionException
	{
		// Any ConnectionException or TransactionException from the hook reaches the caller as is.
		doReturnDatabaseInstance(database);
	}

	protected abstract DocumentDatabase doBorrowDatabaseInstance() throws ConnectionException;

	protected abstract void doReturnDatabaseInstance(DocumentDatabase database)
			throws ConnectionException, TransactionException;
}
