/*
 * Finds which version of a document applies, either by content hash or by a point in time, from
 * the document's list of versions. The list comes from mVersionCache when the caller allows it.
 * Otherwise it is read through a database instance borrowed from the provider and handed back
 * afterwards, and it is cached only when caching is allowed. remove and clear drop cached lists,
 * so the next lookup reads the database again.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.model.DocumentVersion;
import de.dorrevia.mtext.docstore.storage.DocumentDatabase;
import de.dorrevia.mtext.docstore.storage.DocumentNotFoundException;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.SQLException;
import java.util.Date;

public class DocumentVersionCache
{
	private Cache<Long,DocumentVersion[]> mVersionCache = new Cache<Long,DocumentVersion[]>(10, 0.8f, 250L, 1);
	private final IDocumentDatabaseProvider mDatabaseProvider;

	public DocumentVersionCache(DocumentDatabase database)
	{
		this(new SimpleDocumentDatabaseProvider(database));
	}
	
	public DocumentVersionCache(IDocumentDatabaseProvider databaseProvider)
	{
		mDatabaseProvider 	= databaseProvider;
	}
	
	public long findValidVersionNumber(long documentId, Date validAt, String versionHash, boolean mayUseCache) 
			throws SeriousStorageException, NotAllowedException, SQLException
	{
		// Passes -1 as versionInHeader, so here a cached list is never discarded as too old.
		DocumentVersion result = findValidVersion(documentId, validAt, versionHash, mayUseCache, -1L);
		return result.isDeletion() ? -1 : result.getVersion();
	}
	
	@SuppressFBWarnings("SECUHE")
	public DocumentVersion findValidVersion(long documentId, Date validAt, String versionHash, boolean mayUseCache,
			long versionInHeader)
		throws SeriousStorageException, NotAllowedException, SQLException
	{
		DocumentVersion[] documentVersions = null;
		
		if (mayUseCache)
		{
			// The check below treats the last element as the newest version. With versionInHeader
			// 7 and a cached newest version of 5, the cached list is dropped and read again.
			documentVersions = mVersionCache.find(documentId);
			
			// a version up to which all versions are fetched is given:
			// verify that known versions are at least as new before using cache
			if (versionInHeader > -1 && documentVersions != null && 
					documentVersions[documentVersions.length - 1].getVersion() < versionInHeader)
				documentVersions = null;
		}
		
		if (documentVersions == null)
		{
			DocumentDatabase db = mDatabaseProvider.borrowDatabaseInstance();
			try
			{
				documentVersions = db.getDocumentVersions(documentId, null);
			}
			catch (DocumentNotFoundException e)
			{
				// A document unknown to the database yields a version object with version number
				// -1 instead of an exception, and nothing is cached for it.
				return new DocumentVersion(documentId, -1);
			}
			finally
			{
				// Runs on success and on failure, so the borrowed instance goes back to the
				// provider either way.
				mDatabaseProvider.returnDatabaseInstance(db);
			}
			
			if (mayUseCache)
				mVersionCache.add(documentId, documentVersions);
		}

		// if the version hash is given, we return exactly this version.
		if (versionHash != null)
		{
			// Scans from newest to oldest and returns the first entry whose content hash matches.
			for (int i = documentVersions.length; --i >= 0; )
			{
				if (versionHash.equals(documentVersions[i].getContentHash()))
					return documentVersions[i];
			}
			// we requested a version hash but the version was not found => doesnt exist.
			return new DocumentVersion(documentId, -1L);
		}
			
		// no version hash given: get a valid version
		long validAtTime = validAt == null ? 1 : validAt.getTime();
		
		// Returns the newest entry whose change time is positive and, when validAt is set, not
		// after validAt; a missing change date counts as time 1. Example: with change times 100,
		// 200 and 300 and validAt 250, the entry at 300 is skipped and the entry at 200 is
		// returned.
		for (int i = documentVersions.length; --i >= 0; )
		{
			Date date = documentVersions[i].getChangeDate();
			long time = date != null ? date.getTime() : 1;
			if (time > 0)
			{
				if (validAt == null)
					return documentVersions[i];
				
				if (time <= validAtTime)
					return documentVersions[i];
			}
		}
		
		return new DocumentVersion(documentId, -1L);
	}

	public void remove(long documentId)
	{
		mVersionCache.remove(documentId);
	}

	public void clear()
	{
		mVersionCache.clear();
	}
}
