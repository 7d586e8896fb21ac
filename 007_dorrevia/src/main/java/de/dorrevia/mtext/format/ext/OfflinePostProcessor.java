/*
 * Abstract base that keeps a document database provider and a GUID given at construction and
 * exposes them to subclasses through protected getters. The PostProcessor methods are left to the
 * subclasses.
 */
package de.dorrevia.mtext.format.ext;

import de.dorrevia.mtext.docstore.provider.IDocumentDatabaseProvider;
import de.dorrevia.mtext.ext.PostProcessor;

public abstract class OfflinePostProcessor implements PostProcessor
{
	/*
	 ***** Private Data Members *****
	 */
	private IDocumentDatabaseProvider mDatabaseProvider;
	private String mGUID;

	/*
	 ***** Constructors *****
	 */
	public OfflinePostProcessor(IDocumentDatabaseProvider databaseProvider, String guid)
	{
		mDatabaseProvider = databaseProvider;
		mGUID = guid;
	}

	/*
	 ***** Getters and Setters *****
	 */
	protected IDocumentDatabaseProvider getDatabaseProvider()
	{
		return mDatabaseProvider;
	}

	protected String getGUID()
	{
		return mGUID;
	}

}
