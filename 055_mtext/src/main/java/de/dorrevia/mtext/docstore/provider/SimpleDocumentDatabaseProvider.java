package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.storage.DocumentDatabase;

/**
 * This database provider does never close the database.
 */
public class SimpleDocumentDatabaseProvider
	extends CommonDocumentDatabaseProvider
	implements IDocumentDatabaseProvider
{
	private final DocumentDatabase mDatabase;

	public SimpleDocumentDatabaseProvider(DocumentDatabase database) {
		mDatabase = database;
	}

	@Override
	public DocumentDatabase doBorrowDatabaseInstance() {
		// Every borrower gets this same instance. Returning it does nothing, so closing the
		// database is left to whoever created it.
		return mDatabase;
	}

	@Override
	public void doReturnDatabaseInstance(DocumentDatabase db) {
		// ignore, do never close the static database reference
	}
}
