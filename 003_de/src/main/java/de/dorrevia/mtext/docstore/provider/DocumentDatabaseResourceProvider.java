/*
 * Maps resource operations (load, list, resolve, query, store, delete) onto a DocumentDatabase.
 * Each call borrows the database from mDatabaseProvider and returns it in a finally block.
 * Document ids, folder ids and folder paths are cached. The version cache answers "which version
 * was valid at this date or hash" when versioning is on. Writes go through the inner Storage
 * class, which locks a LockableDatabase, opens a transaction, delegates to the private
 * storeResource and write*Version helpers, and fires storage change events only after a commit.
 * resourceChanged and dropCaches invalidate the caches, and VersionInfo keeps key/version pairs in
 * a document named VERSIONS that is loaded once and stored only when modified.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.model.DocumentContent;
import de.dorrevia.mtext.docstore.model.DocumentContentType;
import de.dorrevia.mtext.docstore.model.DocumentFolderInfo;
import de.dorrevia.mtext.docstore.model.DocumentHeader;
import de.dorrevia.mtext.docstore.model.DocumentType;
import de.dorrevia.mtext.docstore.model.DocumentUser;
import de.dorrevia.mtext.docstore.model.DocumentVersion;
import de.dorrevia.mtext.docstore.model.FolderInfo;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.ListFilterComparison;
import de.dorrevia.mtext.docstore.model.StringListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.model.project.HierarchicalTreeBuilder;
import de.dorrevia.mtext.docstore.resource.Facet;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.docstore.storage.ConnectionException;
import de.dorrevia.mtext.docstore.storage.ContentNotFoundException;
import de.dorrevia.mtext.docstore.storage.DocumentDatabase;
import de.dorrevia.mtext.docstore.storage.DocumentNotFoundException;
import de.dorrevia.mtext.docstore.storage.FolderNotFoundException;
import de.dorrevia.mtext.docstore.storage.LockableDatabase;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.PreviewNotFoundException;
import de.dorrevia.mtext.docstore.storage.PropertyDescriptor;
import de.dorrevia.mtext.docstore.storage.RecordAlreadyExistsException;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.docstore.storage.StorageException;
import de.dorrevia.mtext.docstore.storage.TransactionException;
import de.dorrevia.mtext.docstore.storage.TransactionIsolationLevel;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidDocumentNameException;
import de.dorrevia.mtext.resource.InvalidNameException;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.ResourceVersion;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.ModelMetadataParser;
import de.dorrevia.mtext.util.misc.ModelMetadataParsingStream;
import de.dorrevia.mtext.util.misc.PasswordEncryptor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DocumentDatabaseResourceProvider extends AbstractResourceProvider
		implements IResourceChangeListener, IResourceChanger, IResourcesTimestampProvider
{
	/**
	 * Marker stored in the folder id cache for a folder the database reported missing, so repeated
	 * lookups fail without another query. It is distinct from -1, which the code uses both as the
	 * root parent id and as "resolve the folder from the name".
	 */
	private final static long NON_EXISTENT_FOLDER_ID = -2;
	/**
	 * Every method borrows an instance from here and hands it back in a finally block.
	 * setDatabaseProvider replaces only this field; mVersionCache keeps the provider it was
	 * constructed with.
	 */
	private IDocumentDatabaseProvider mDatabaseProvider;
	/**
	 * Maps document names to ids; an id of -1 records that the document was looked up and not
	 * found. getDocumentId reads and fills it only for names inside project subfolders.
	 */
	protected final DocumentIdCache mDocumentIdCache;
	/**
	 * Maps folder names to ids, including NON_EXISTENT_FOLDER_ID for folders found missing; used
	 * for project subfolders and filled by listFolder and both createFolderPath variants.
	 */
	private final FolderIdCache mFolderIdCache;
	/**
	 * Maps a folder id to the path rebuilt by getFolderPath; filled lazily and not touched by
	 * clearCaches.
	 */
	private final FolderPathCache mFolderPathCache;
	private final ResourceFactory mResourceFactory = new ResourceFactory(false);

	/**
	 * Set lazily by Storage.getVersionInfo from the shared VersionInfo.INSTANCE and reset to null
	 * by dropCaches so the next request reloads it.
	 */
	private VersionInfo mVersionInfo;
	/**
	 * When false, date and hash arguments are ignored, storeResource deletes the active version
	 * before writing, and storeResourceRemoval deletes the whole document.
	 */
	private boolean mVersioning = false;
	/**
	 * When true, Storage.getVersionInfo hands out a NullVersionInfo instead of loading the
	 * persisted version information.
	 */
	private boolean mNullVersionInfo = false;

	/**
	 * Notifies listeners registered on the provider; fed by resourceChanged and dropCaches.
	 */
	private final ResourceChanger mProviderResourceChanger = new ResourceChanger();
	/**
	 * Notifies listeners registered through Storage; fired only after a write transaction commits,
	 * and by dropCaches.
	 */
	private final ResourceChanger mStorageResourceChanger = new ResourceChanger();
	private final DocumentVersionCache mVersionCache;

	private Storage mStorage;

	public DocumentDatabaseResourceProvider(DocumentDatabase database)
	{
		this(new SimpleDocumentDatabaseProvider(database));
	}

	public DocumentDatabaseResourceProvider(
		IDocumentDatabaseProvider databaseProvider)
	{
		mDocumentIdCache = new DocumentIdCache();
		mFolderIdCache = new FolderIdCache();
		mFolderPathCache = new FolderPathCache();
		mDatabaseProvider = databaseProvider;

		// The version cache is bound to the provider given here, so a later setDatabaseProvider
		// call does not redirect it.
		mVersionCache = new DocumentVersionCache(mDatabaseProvider);
	}

	public void setDatabaseProvider(
		IDocumentDatabaseProvider databaseProvider)
	{
		mDatabaseProvider = databaseProvider;
	}

	/**
	 * Resolves the document id (with the procedure-name fallback) and returns its header. With
	 * versioning on, a date or hash given and the document in a project subfolder, a document with
	 * no version matching them is reported as not found. Missing folders, documents and invalid
	 * names all become a not-found exception, while access and SQL errors become
	 * ProviderException.
	 */
	public DocumentHeader getDocumentHeader(
		FolderName base,
		DocumentName name,
		ResourceType resourceType,
		String password,
		Date validAt,
        String versionHash)
			throws ProviderException
	{
		checkIsAbsolute(name);

		try
		{
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try
			{
				long documentId = resolveDocumentId(name, resourceType, database);
				// -1 from resolveDocumentId means neither the name nor its procedure alternative
				// exists.
				if (documentId == -1)
					throw newResourceNotFoundException(base, name, resourceType, validAt, null);

				long validVersion;
                // Version selection applies here only to project subfolders; outside them the date
                // and hash are ignored.
                if (isVersioning() && (validAt != null || versionHash != null) && name.getFolderName().isProjectSubfolder())
				{
					validVersion = mVersionCache.findValidVersionNumber(documentId, validAt,
                    		versionHash, name.getFolderName().isProjectSubfolder());
					if (validVersion == -1)
						throw newResourceNotFoundException(base, name, resourceType, validAt, null);
				}
				else
					validVersion = -1;

				return database.readDocumentHeader(documentId, null);
			}
			catch (FolderNotFoundException e)
			{
				throw newResourceNotFoundException(base, name, resourceType, validAt, e);
			}
			catch (DocumentNotFoundException e)
			{
				throw newResourceNotFoundException(base, name, resourceType, validAt, e);
			}
			catch (InvalidDocumentNameException e)
			{
				throw newResourceNotFoundException(base, name, resourceType, validAt, e);
            }
            catch (NotAllowedException e)
            {
                throw new ProviderException(e);
            }
            catch (SQLException e)
            {
                throw new ProviderException(e);
            }
			finally
			{
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		}
		catch (SeriousStorageException e)
		{
			throw new ProviderException(e);
		}
	}

	/**
	 * Loads one resource. It resolves the id, picks the version valid at validAt or matching
	 * versionHash when versioning is on, then reads either the model preview or the document
	 * content plus title and description. The result is wrapped by mResourceFactory as UTF-8 with
	 * version number, change date and content hash. The password is checked against the active
	 * version, whichever version is returned.
	 */
	@Override
	public IResource loadResource(
		FolderName base,
		DocumentName name,
		ResourceType resourceType,
		String password,
		Date validAt,
        String versionHash)
			throws ProviderException
	{
		checkIsAbsolute(name);

		try
		{
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try
			{
				long documentId = resolveDocumentId(name, resourceType, database);
				if (documentId == -1)
					throw newResourceNotFoundException(base, name, resourceType, validAt, null);

				Content content = null;
				String description = null;
				String title = null;

				long validVersion;
				FolderName folderName = name.getFolderName();
                // Unlike getDocumentHeader, version selection also applies to the library root
                // folder, but the cache is told only whether the folder is a project subfolder.
                if (isVersioning() && (validAt != null || versionHash != null) && (folderName.isProjectSubfolder() || folderName.isLibraryRootFolder()))
				{
					validVersion = mVersionCache.findValidVersionNumber(documentId, validAt,
                    		versionHash, folderName.isProjectSubfolder());
					if (validVersion == -1)
						throw newResourceNotFoundException(base, name, resourceType, validAt, null);
				}
				else
				{
					validVersion = -1;
				}

				DocumentVersion version = null;
				if (resourceType == ResourceType.MODEL_PREVIEW)
				{
					// The preview is stored per version, so without a chosen version the active
					// version number is read first.
					if (validVersion == -1)
						validVersion = database.readActiveVersionNumber(documentId, null);

					String preview = database.readModelPreview(
						documentId, validVersion, AccessRights.FULL_RIGHTS);
					// The preview string is turned back into a UTF-8 byte stream so it can be
					// returned as ordinary Content.
					content = new Content(
						new ByteArrayInputStream(preview.getBytes("UTF-8")));
				}
				else
				{
					DocumentHeader documentHeader = database.readDocumentHeader(
						documentId, null);
					description = documentHeader.getDescription();
					title = documentHeader.getTitle();

					// check the password
					if (password != null)
					{
						// The password is upper-cased and encoded exactly as writeNewVersion
						// stores a model password, so checkPassword compares encoded forms and the
						// plain-text check ignores case.
						password = PasswordEncryptor.encode(password.toUpperCase());
					}
					checkPassword(documentHeader.getActiveVersion().getPassword(), password);

					// Taking the active version from the header here saves the separate
					// getDocumentVersion read below.
					if (validVersion == -1)
					{
						version = documentHeader.getActiveVersion();
						validVersion  = documentHeader.getActiveVersionNumber();
					}

					content = loadDocumentContent(documentId, resourceType, validVersion);
				}

				// For previews and for explicitly chosen versions, the version record is fetched
				// separately. If it comes back null, validSince and contentHash are passed as
				// null.
				if (version == null)
					version = database.getDocumentVersion(documentId, validVersion, null);

				Date validSince = (version == null) ? null : version.getChangeDate();
				String contentHash = (version == null) ? null : version.getContentHash();

				return mResourceFactory.createResource(
					resourceType,
					name,
					documentId,
					title,
					description,
					content,
					"UTF-8",
					validVersion,
					validSince,
					contentHash);
			}
			catch (FolderNotFoundException e)
			{
				throw newResourceNotFoundException(base, name, resourceType, validAt, e);
			}
			catch (DocumentNotFoundException e)
			{
				throw newResourceNotFoundException(base, name, resourceType, validAt, e);
			}
			catch (InvalidDocumentNameException e)
			{
				throw newResourceNotFoundException(base, name, resourceType, validAt, e);
			}
			catch (ContentNotFoundException e)
			{
				throw newResourceNotFoundException(base, name, resourceType, validAt, e);
			}
			catch (PreviewNotFoundException e)
			{
				throw newResourceNotFoundException(base, name, resourceType, validAt, e);
			}
			catch (IOException e)
			{
				throw new ProviderException(e);
			}
			catch (SAXException e)
			{
				throw new ProviderException(e);
			}
			catch (ParserConfigurationException e)
			{
				throw new ProviderException(e);
			}
			catch (NotAllowedException e)
			{
				throw new ProviderException(e);
			}
            catch (SQLException e)
            {
                throw new ProviderException(e);
            }
			finally
			{
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		}
		catch (SeriousStorageException e)
		{
			throw new ProviderException(e);
		}
	}

	/**
	 * Looks up the id after fixNameExtension has adjusted the name. For procedures only, a miss
	 * triggers one retry with the ".proc" suffix toggled. For example, "x.proc" missing retries
	 * "x", and "x" missing retries "x.proc". Either way at most one alternative name is tried.
	 */
	private long resolveDocumentId(DocumentName name, ResourceType resourceType,
			DocumentDatabase optionalDatabase)
					throws SeriousStorageException, FolderNotFoundException
	{
		name = fixNameExtension(name, resourceType);
		long documentId = getDocumentId(name, optionalDatabase);

		if (ResourceType.PROCEDURE.equals(resourceType) && documentId == -1)
		{
			DocumentName altName = null;
			String fullName = name.getFullName();
			if (fullName.endsWith(".proc"))
			{
				altName = new DocumentName(fullName.substring(0, fullName.lastIndexOf(".proc")));
				documentId = getDocumentId(altName, optionalDatabase);
			}
			// The endsWith test stops a name that already had ".proc" from getting a second suffix
			// after its stripped form also failed.
			if (documentId == -1 && !fullName.endsWith(".proc"))
			{
				altName = new DocumentName(fullName.concat(".proc"));
				documentId = getDocumentId(altName, optionalDatabase);
			}
		}

		return documentId;
	}

	/**
	 * Without versioning, or without a date or hash, every resource has a single version and no
	 * database access happens. Otherwise a missing folder or document, or no version matching the
	 * date or hash, yields an invalid version rather than an exception.
	 */
	@Override
	public ResourceVersion findValidVersion(
		DocumentName name, ResourceType resourceType, Date validAt, String versionHash)
				throws ProviderException
	{
		if (isVersioning() && (validAt != null || versionHash != null))
		{
			try
			{
				long documentId = resolveDocumentId(name, resourceType, null);
				if (documentId == -1)
					return ResourceVersion.newInvalidVersion(name);

				long validVersion = mVersionCache.findValidVersionNumber(documentId, validAt,
						versionHash, name.getFolderName().isProjectSubfolder());

				return (validVersion == -1) ?
						ResourceVersion.newInvalidVersion(name) : ResourceVersion.newVersion(name, validVersion);
			}
			catch (FolderNotFoundException e)
			{
				return ResourceVersion.newInvalidVersion(name);
			}
			catch (SeriousStorageException e)
			{
				throw new ProviderException(e);
			}
			catch (NotAllowedException e)
			{
				throw new ProviderException(e);
			}
			catch (SQLException e)
			{
				throw new ProviderException(e);
			}
		}
		else
		{
			return ResourceVersion.newSingleVersion(name);
		}
	}

	/**
	 * With a null base, every document of the type is listed from folder id -1 and each folder
	 * path is rebuilt per header. Otherwise the base folder is listed, and its subfolders too when
	 * recurseSubdirectories is set. A missing base folder adds nothing to the collection.
	 */
	@Override
    public void listResources(
		IResourceInfoCollection collection,
		FolderName base,
		String namePrefix,
		ResourceType resourceType,
		Date validAt,
		boolean recurseSubdirectories,
		Locale locale)
				throws ProviderException
	{
		try
		{
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try
			{
				if (base == null)
				{
					listResources(collection, null, namePrefix, resourceType, locale, null, -1,
							database, validAt);
				}
				else
				{
					long resourceFolderId = getFolderId(base, database);
					listFolder(collection, base, namePrefix, resourceType, locale, base, resourceFolderId, recurseSubdirectories,
							database, validAt);
				}
			}
			finally
			{
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		}
		catch (FolderNotFoundException e)
		{
			// Folder not found is not an error in this situation.
		}
		catch (SeriousStorageException e)
		{
			throw new ProviderException(e);
		}
	}

	/**
	 * Lists the documents of one folder id, optionally filtered by name prefix, and adds a
	 * ResourceInfo for each header whose type matches. When a date check is needed, each entry
	 * reflects the version valid at validAt, and documents that did not exist or were deleted at
	 * that time are skipped.
	 */
	private void listResources(
		IResourceInfoCollection collection,
		FolderName base,
		String namePrefix,
		ResourceType resourceType,
		Locale locale,
		FolderName currentFolder,
		long resourceFolderId,
		DocumentDatabase database,
		Date validAt)
				throws ProviderException
	{
		try
		{
			// A date check is needed only with versioning on and a validAt different from the
			// store's latest activation time; when they are equal, the active versions are listed
			// as they are.
			boolean checkDate = validAt != null && !validAt.equals(database.getLatestActivationTime()) && isVersioning();
			DocumentHeader[] documentHeaders;
			if (namePrefix == null)
			{
				documentHeaders = database.getDocumentHeaders(resourceFolderId,
					getDocumentType(resourceType), locale, null, checkDate);
			}
			else
			{
				// The prefix becomes a LIKE pattern with a trailing wildcard, e.g. "Inv" is
				// matched as "Inv*".
				StringListFilter filter = new StringListFilter(FilterField.NAME,
					ListFilterComparison.LIKE, namePrefix + "*", true, true);
				documentHeaders = database.getDocumentHeaders(resourceFolderId, getDocumentType(resourceType),
					 locale, null, filter, null, checkDate);
			}
			for (DocumentHeader header : documentHeaders)
			{
				ResourceType loadedResourceType = getResourceType(header.getDocumentType());
				if (matchResourceType(resourceType, loadedResourceType))
				{
					// currentFolder is null only for the listing of all folders, where the folder
					// has to be rebuilt from the header's folder id.
					FolderName folder = (currentFolder != null) ? currentFolder :
							getFolderPath(database, header);
					DocumentName name = new DocumentName(folder,
							header.getDocumentName().getName());
					DocumentVersion validVersion = header.getActiveVersion();

					if (checkDate)
					{
						// Check if the active version of the document was created
						// after the validity date at which this list was requested.
						// In this case we need to find the correct version regarding that date.
						try
						{
							Date changeDate = validVersion.getChangeDate();
							// Example: validAt 10:00 and the active version changed at 11:00, so
							// the version cache is asked for the version valid at 10:00. The id is
							// cached first so a following load of this name skips the lookup.
							if (changeDate != null && validAt != null && validAt.getTime() < changeDate.getTime())
							{
								// Add the document to the document id cache so that we can use
								// that information when we load the corresponding document content.
								mDocumentIdCache.add(name, header.getDocumentId());
								validVersion = mVersionCache.findValidVersion(header.getDocumentId(), validAt, null, true, -1);
								changeDate = validVersion.getChangeDate();
							}

							// No change date, or a change still later than validAt, means the
							// document had no version at that time, so it is left out.
							if (changeDate == null)
								continue;

							if (validAt != null && changeDate.getTime() > validAt.getTime())
								continue;
						}
						catch (NotAllowedException e)
						{
							throw new ProviderException(e);
						}
						catch (SQLException e)
						{
							throw new ProviderException(e);
						}

						// Is this a deletion?
						if (validVersion.isDeletion())
							continue;

					}

					// The info's base is the requested base when given, otherwise the folder the
					// document was found in.
					ResourceInfo resourceInfo = new ResourceInfo(
						header.getDocumentId(),
						(base != null) ? base : folder,
						name,
						header.getTitle(),
						header.getDescription(),
						loadedResourceType,
						validVersion.getVersion(),
						validVersion.getChangeDate(),
						validVersion.getContentHash());

					collection.add(resourceInfo);
				}
			}
		}
		catch (InvalidNameException e)
		{
			throw new ProviderException(e);
		}
		catch (SeriousStorageException e)
		{
			throw new ProviderException(e);
		}
	}

    /**
     * Depth-first walk: lists the current folder, then for each subfolder builds its name from
     * currentFolder, caches its id and recurses. currentFolder must be non-null here, since its
     * name seeds every child name.
     */
    private void listFolder(
        IResourceInfoCollection collection,
        FolderName base,
        String namePrefix,
        ResourceType resourceType,
        Locale locale,
        FolderName currentFolder,
        long resourceFolderId,
        boolean recurseSubdirectories,
        DocumentDatabase database,
        Date validAt)
        throws ProviderException
    {
        try
        {
            listResources(collection, base, namePrefix, resourceType, locale, currentFolder,
                    resourceFolderId, database, validAt);
            if (recurseSubdirectories)
            {
                FolderInfo[] subfolders = database.getSubfolders(resourceFolderId);

                for (FolderInfo subfolder : subfolders)
                {
                    FolderName folder = new FolderName(currentFolder.getName());
                    folder = folder.addSubFolder(subfolder.getName());
                    // The id is cached whether or not the folder is a project subfolder, so later
                    // getFolderId calls on these names can hit the cache.
                    mFolderIdCache.add(folder, subfolder.getFolderId());

                    listFolder(collection, base, namePrefix, resourceType, locale, folder,
                            subfolder.getFolderId(), recurseSubdirectories, database, validAt);
                }
            }
        }
        catch (InvalidNameException e)
        {
            throw new ProviderException(e);
        }
        catch (SeriousStorageException e)
        {
            throw new ProviderException(e);
        }
    }

	public static ResourceType getResourceType(DocumentType documentType)
	{
		return documentType.getResourceType();
	}

	public static DocumentType getDocumentType(ResourceType resourceType)
	{
		return DocumentType.fromResourceType(resourceType);
	}

	/**
	 * Variant for callers that already know the folder id, which skips the folder lookup.
	 */
	public long getDocumentId(DocumentName documentName, long folderId)
			throws FolderNotFoundException, SeriousStorageException
	{
		return getDocumentId(documentName, null, folderId);
	}

	private long getDocumentId(DocumentName documentName, DocumentDatabase optionalDatabase)
			throws FolderNotFoundException, SeriousStorageException
	{
		return getDocumentId(documentName, optionalDatabase, -1);
	}

	/**
	 * Checks the document id cache for project-subfolder names. On a miss it borrows a connection
	 * if none was passed, resolves the folder id when folderId is -1, and asks the database. A
	 * missing document becomes -1 and that -1 is cached like a real id, so absence is remembered
	 * until resourceChanged or removeInvalidatedDocument drops it. A FolderNotFoundException
	 * propagates and leaves the cache unchanged.
	 */
	private long getDocumentId(
		DocumentName documentName, DocumentDatabase optionalDatabase, long folderId)
				throws SeriousStorageException, FolderNotFoundException
	{
		Long result = null;
		boolean isInProjectSubfolder = documentName.getFolderName().isProjectSubfolder();
		if (isInProjectSubfolder)
			result = mDocumentIdCache.find(documentName);
		if (result == null)
		{
			boolean ownConnection = false;
			if (optionalDatabase == null)
			{
				optionalDatabase = mDatabaseProvider.borrowDatabaseInstance();
				ownConnection = true;
			}

			try
			{
				if (folderId == -1)
					folderId = getFolderId(documentName.getFolderName(), optionalDatabase);
                try
                {
                    result = optionalDatabase.getDocumentId(folderId, documentName);
                }
                catch (DocumentNotFoundException e)
                {
                    result = -1l;
                }
			}
			finally
			{
				// Only a connection borrowed by this method is returned here; a caller's
				// connection stays with the caller.
				if (ownConnection)
				{
					mDatabaseProvider.returnDatabaseInstance(optionalDatabase);
				}
			}
			if (isInProjectSubfolder)
				mDocumentIdCache.add(documentName, result);
		}
		return result;
	}

	/**
	 * Public form that borrows its own connection for the lookup.
	 */
	public long getFolderId(FolderName folderName)
			throws FolderNotFoundException, SeriousStorageException
	{
		DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
		try
		{
			return getFolderId(folderName, database);
		}
		finally
		{
			mDatabaseProvider.returnDatabaseInstance(database);
		}
	}

	/**
	 * Negative caching for project subfolders. A folder the database does not find is cached as
	 * NON_EXISTENT_FOLDER_ID and the original exception is rethrown. A later call that finds the
	 * marker throws a new exception noting the cached info. resourceChanged removes the marker for
	 * the changed resource's folder.
	 */
	private long getFolderId(FolderName folderName, DocumentDatabase database)
			throws FolderNotFoundException, SeriousStorageException
	{
		Long result = null;
		boolean isProjectSubfolder = folderName.isProjectSubfolder();
		if (isProjectSubfolder)
			result = mFolderIdCache.find(folderName);
		FolderNotFoundException error = null;
		if (result == null)
		{
			try
			{
				result = database.getFolderId(folderName);
			}
			catch (FolderNotFoundException e)
			{
				// Folder could not be found so lets store this in the cache.
				result = NON_EXISTENT_FOLDER_ID;
				error = e;
			}
			if (isProjectSubfolder)
				mFolderIdCache.add(folderName, result);
		}
		if (result == NON_EXISTENT_FOLDER_ID)
		{
			if (error != null)
				throw error;

			throw new FolderNotFoundException(
				"Folder '" + folderName + "' could not be found (cached info)", folderName);
		}
		return result;
	}

	/**
	 * Returns the cached id of a known project subfolder without touching the database. Otherwise
	 * the database creates the whole path and returns one id per path element. For a three-element
	 * path, ids[0], ids[1] and ids[2] are cached for the one-, two- and three-element prefixes,
	 * and ids[2] is returned. An empty id array yields -1.
	 */
	public long createFolderPath(FolderName folderName)
			throws SeriousStorageException, NotAllowedException
	{
		Long result = null;
		boolean isProjectSubfolder = folderName.isProjectSubfolder();
		if (isProjectSubfolder)
			result = mFolderIdCache.find(folderName);
		if (result == null || result == NON_EXISTENT_FOLDER_ID)
		{
            DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try
			{
				long[] ids = database.createFolderPath(folderName, null, false);
				if (isProjectSubfolder)
				{
					String[] subfolders = folderName.getPathElements();
					for (int i = 0; i < subfolders.length; i++)
						mFolderIdCache.add(FolderName.fromPathElements(subfolders, 0, i + 1), ids[i]);
				}
				result = (ids.length > 0) ? ids[ids.length - 1] : -1;
			}
			finally
			{
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		}
		return result;
	}

	/**
	 * Reads the content of one version on its own borrowed connection. The content type comes from
	 * getDocumentContentType, so a null resource type reads the MTX content.
	 */
	private Content loadDocumentContent(long documentId, ResourceType resourceType, long documentVersion)
			throws IOException, SeriousStorageException, DocumentNotFoundException, ContentNotFoundException
	{
		DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
		try
		{
			DocumentContent documentContent = database.readDocumentContent(documentId, documentVersion,
					getDocumentContentType(resourceType), null);
			return documentContent;
		}
		finally
		{
			mDatabaseProvider.returnDatabaseInstance(database);
		}
	}

	/**
	 * Returns the name when a document exists for it, or null when it does not, when its folder is
	 * missing, or when the version valid at validAt is a deletion. Without versioning, existence
	 * alone decides. The lookup uses getDocumentId directly, so no procedure-name fallback happens
	 * here.
	 */
	@Override
	public DocumentName resolveResourceName(
		FolderName base,
		DocumentName name,
		ResourceType resourceType,
		Date validAt)
				throws ProviderException
	{
		checkIsAbsolute(name);
		try
		{
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try
			{
				long documentId = getDocumentId(name, database);
				if (documentId == -1)
					return null;
				if (!isVersioning())
					return name;

				DocumentVersion version = mVersionCache.findValidVersion(documentId, validAt, null, name.getFolderName().isProjectSubfolder(), -1);

				return (version.isDeletion()) ? null : name;
			}
			finally
			{
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		}
		catch (FolderNotFoundException e)
		{
			// Assume that the resource name cannot be resolved to a resource.
			return null;
		}
		catch (SeriousStorageException e)
		{
			throw new ProviderException(e);
		}
		catch (StorageException e)
		{
			throw new ProviderException(e);
		}
		catch (SQLException e)
		{
			throw new ProviderException(e);
		}
	}

	/**
	 * Chooses which stored content stream a resource type uses: PROJECT reads the XMLINFO content,
	 * MODEL_PREVIEW the preview, and every other type (and null) the MTX content.
	 */
	private DocumentContentType getDocumentContentType(ResourceType resourceType)
	{
		if (resourceType == null)
		{
			return DocumentContentType.MTX;
		}
		else
		{
			switch (resourceType)
			{
				case PROJECT:
					return DocumentContentType.XMLINFO;
				case MODEL_PREVIEW:
					return DocumentContentType.MODELPREVIEW;
				default:
					return DocumentContentType.MTX;
			}
		}
	}

	/**
	 * Takes effect for later calls only; cached ids and versions are left as they are.
	 */
	public void setVersioning(boolean versioning)
	{
		mVersioning = versioning;
	}

	public boolean isNullVersionInfo()
	{
		return mNullVersionInfo;
	}

	public void setNullVersionInfo(boolean nullVersionInfo)
	{
		mNullVersionInfo = nullVersionInfo;
	}

	/**
	 * Removes whitespace from the base name but not from the extension. For example, "Letter .mtx"
	 * becomes "Letter.mtx", and " memo " (no dot) becomes "memo".
	 */
	private String trimGaps(String filename)
	{
		char dot = '.';
		int idx = filename.lastIndexOf(dot);
		if (idx > -1)
		{
			String extension = filename.substring(idx + 1);
			String name = filename.substring(0, idx).trim();
			return name + dot + extension;
		}
		return filename.trim();
	}

	/**
	 * Core write for one document in a known folder. It finds an existing document through the
	 * cache or the database, creating one if none exists. It deletes the active version when
	 * versioning is off, updates a changed document type, then writes a content, empty or deletion
	 * version depending on content. The stored name is folder-relative (FolderName.EMPTY), because
	 * folderId already places it. The returned handle carries the header and the new version for
	 * commitResourceChanges.
	 */
	private ResourceHandle storeResource(
		long folderId,
		DocumentName fullName,
		String title,
		String description,
		InputStream content,
		InputStream info,
		ResourceType resourceType,
		DocumentType documentType,
		Date activationDate,
		long versionId,
		boolean computeContentHash,
        String remoteHash)
				throws ProviderException
	{
		String name = trimGaps(fullName.getName());
		DocumentName resourceName = new DocumentName(FolderName.EMPTY, name);
		try
		{
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			boolean isInProjectSubfolder = fullName.getFolderName().isProjectSubfolder();

			try
			{
            	DocumentHeader header = null;

                boolean newResource = false;

				try
				{
                	Long cachedId = null;
                    if (isInProjectSubfolder)
						cachedId = mDocumentIdCache.find(fullName);
					// A cached -1 only records a past miss, so it forces a fresh database lookup
					// instead of being used as an id.
					long documentId = (cachedId == null || cachedId == -1) ?
						database.getDocumentId(folderId, resourceName) : cachedId;
					header = database.readDocumentHeader(documentId, AccessRights.FULL_RIGHTS);
					// The document's cached version history is dropped because a new version is
					// about to be written.
					mVersionCache.remove(documentId);

				}
				catch (DocumentNotFoundException e)
				{
					newResource = true;
				}
				catch (InvalidDocumentNameException e)
				{
					throw new ProviderException(e);
				}

				// Delete a existing version of the document if versioning is disabled.
				if (header != null && !isVersioning() && header.getActiveVersionNumber() > -1)
				{
					// Without versioning only one version is kept, so the active one is removed
					// first, and an unset versionId becomes 0 so the next write starts at version
					// 0.
					database.deleteDocumentVersion(
						header.getDocumentId(),
						header.getActiveVersionNumber(), AccessRights.FULL_RIGHTS);

					if (versionId == -1)
						versionId = 0;
				}

				if (header == null)
				{
					// New documents are always created with versioning enabled in their header;
					// whether old versions survive is decided above by isVersioning.
					header = database.createDocument(
						folderId,
						resourceName,
						documentType,
						new DocumentUser("_activationserver_"),
						null,
						DocumentHeader.Versioning.TRUE,
						AccessRights.FULL_RIGHTS);

					if (versionId == -1)
						versionId = 0;
				}
				else
				{
					// The type is only changed when a concrete, different type is supplied; null
					// or UNKNOWN keep the stored type.
					if (documentType != null && !(DocumentType.UNKNOWN.equals(documentType)) && !documentType.equals(header.getDocumentType()))
					{
						header.setDocumentType(documentType);
						database.updateDocumentHeader(header, null, AccessRights.FULL_RIGHTS);
					}
				}

                DocumentVersion version;
				if (content != null)
				{
					// NO_CONTENT_INPUTSTREAM is recognized by identity, not by its bytes, and
					// writes a version without content that carries remoteHash. A null content
					// writes a deletion version instead.
					if (IResourceStorage.NO_CONTENT_INPUTSTREAM == content)
						version = writeEmptyVersion(header, resourceType, activationDate, title, description, remoteHash);
					else
						version = writeNewVersion(header, resourceType,
							title, description, content, info, activationDate, versionId, computeContentHash);
				}
				else
					version = writeNewDeletionVersion(header, resourceType, activationDate);

				if (isInProjectSubfolder)
	        		mDocumentIdCache.add(fullName, header.getDocumentId());

				return new ResourceHandle(header, version, fullName, newResource);
			}
			finally
			{
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		}
		catch (IOException e)
		{
			throw new ProviderException(e);
		}
		catch (NotAllowedException e)
		{
			throw new ProviderException(e);
		}
        catch (NoSuchAlgorithmException e)
        {
            throw new ProviderException(e);
        }
		catch (SeriousStorageException e)
		{
			throw new ProviderException(e);
		}
		catch (DocumentNotFoundException e)
		{
			// Should not happen, we just created a new document or found a
			// document, so the ID is incorrect.
			throw new ProviderException(e);
		}
	}

	/**
	 * Writes a new version with content. Non-null title and description go onto both the version
	 * and the header. The change date is set to activationDate, and the header's active version is
	 * pointed at the new one before writing. For models, the content is wrapped in a
	 * ModelMetadataParsingStream. After writeDocument has consumed it, the parser's keywords,
	 * extended preview and optional password are written for the new version number.
	 */
	private DocumentVersion writeNewVersion(
		DocumentHeader header,
		ResourceType resourceType,
		String title,
		String description,
		InputStream content,
		InputStream info,
		Date activationDate,
		long versionId,
		boolean computeContentHash)
				throws IOException, DocumentNotFoundException, NotAllowedException,
				SeriousStorageException, UnsupportedEncodingException, NoSuchAlgorithmException
	{
		long documentId = header.getDocumentId();
		DocumentVersion version = new DocumentVersion(documentId);
		ModelMetadataParser parser = null;

		DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
		try
		{
			if (resourceType == ResourceType.MODEL)
			{
				ModelMetadataParsingStream parsingStream = new ModelMetadataParsingStream(content);
				content = parsingStream;
				parser = parsingStream.getParser();
			}

			version.setCharset("UTF-8");
			if (title != null)
			{
				version.setTitle(title);
				header.setTitle(title);
			}
			if (description != null)
			{
				version.setDescription(description);
				header.setDescription(description);
			}

			version.setChangeDate(activationDate);
			header.setActiveVersion(version);

			// Compressed resource types are stored with ZIP compression; computeHash then hashes
			// the compressed bytes.
			DocumentContent documentContent = (resourceType != null && resourceType.isCompressed()) ?
				new DocumentContent(getDocumentContentType(resourceType), content, Compression.ZIP) :
				new DocumentContent(getDocumentContentType(resourceType), content);

			if (computeContentHash)
			{
				// Hashing happens only when the caller asks for it (library folders, via
				// Storage.storeResource); otherwise any previous hash is cleared.
				version.setContentHash(computeHash(documentContent, resourceType));
			}
			else
			{
				version.setContentHash(null);
			}

			DocumentContent xmlInfo = (info == null) ? null :
				new DocumentContent(DocumentContentType.XMLINFO, info);
			database.writeDocument(
				documentId,
				versionId,
				header,
				header.getActiveVersion(),
				new DocumentUser("_activationserver_"),
				documentContent,
				xmlInfo,
				true,
				AccessRights.FULL_RIGHTS);

			if (parser != null && resourceType == ResourceType.MODEL)
			{
				List<String> keys = parser.getKeys();
				// The version number is read from the header after writeDocument, so keywords and
				// preview attach to the version just written.
				long versionNumber = header.getActiveVersion().getVersion();
				database.writeModelKeywords(
					documentId,
					versionNumber,
					keys.toArray(new String[keys.size()]),
					AccessRights.FULL_RIGHTS);
				database.writeModelPreview(
					documentId,
					versionNumber,
					parser.getExtendedPreview(),
					AccessRights.FULL_RIGHTS);

				String password = parser.getPassword();
				if (password != null)
				{
					// Stored the same way loadResource encodes a supplied password (upper-cased,
					// then encoded), and the version record is rewritten to persist it.
					version.setPassword(PasswordEncryptor.encode(password.toUpperCase()));
					database.writeDocumentVersion(documentId, header, version,
						AccessRights.FULL_RIGHTS);
				}
			}
		}
		finally
		{
			mDatabaseProvider.returnDatabaseInstance(database);
		}

		return version;
	}

    /**
     * Hex SHA-1 digest of the stored bytes: the compressed bytes for compressed types, otherwise
     * the main content. resourceType must be non-null. Two versions with identical stored bytes
     * get identical hashes.
     */
    @SuppressFBWarnings("SECSHA1")
    private String computeHash(DocumentContent documentContent,
        ResourceType resourceType) throws NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("SHA");
        byte[] content = resourceType.isCompressed() ? documentContent.getCompressedDataBytes()
				: documentContent.getMainContentBytes();
        return StringUtilities.byte2Hex(md.digest(content));
    }

	/**
	 * Writes a version record without content whose hash is the remoteHash supplied by the caller.
	 * The header's description is overwritten with the given description even when it is null,
	 * while the title is set only on the version.
	 */
	private DocumentVersion writeEmptyVersion(
		DocumentHeader header,
		ResourceType resourceType,
		Date activationDate,
		String title,
		String description,
		String remoteHash)
				throws IOException, DocumentNotFoundException, NotAllowedException,
				SeriousStorageException, UnsupportedEncodingException
	{
		long documentId = header.getDocumentId();
		DocumentVersion version = new DocumentVersion(documentId);

		DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
		try
		{
			version.setCharset("UTF-8");
			version.setDescription(description);
			version.setTitle(title);
			version.setContentHash(remoteHash);

			header.setDescription(version.getDescription());

			version.setChangeDate(activationDate);
			header.setActiveVersion(version);

			database.writeDocument(
				documentId,
				header,
				version,
				new DocumentUser("_activationserver_"),
				null,
				null,
				true,
				AccessRights.FULL_RIGHTS);
		}
		finally
		{
			mDatabaseProvider.returnDatabaseInstance(database);
		}

		return version;
	}

	/**
	 * Writes a version flagged as deletion. Listing with a date check, resolveResourceName and
	 * ResourceHandle.isDeletion treat such a version as "resource absent". The header description
	 * is copied from the new, otherwise empty version.
	 */
	private DocumentVersion writeNewDeletionVersion(
		DocumentHeader header,
		ResourceType resourceType,
		Date activationDate)
				throws IOException, DocumentNotFoundException, NotAllowedException,
				SeriousStorageException, UnsupportedEncodingException
	{
		long documentId = header.getDocumentId();
		DocumentVersion version = new DocumentVersion(documentId);

		DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
		try
		{
			version.setDeletion(true);
			version.setCharset("UTF-8");
			header.setDescription(version.getDescription());

			version.setChangeDate(activationDate);
			header.setActiveVersion(version);

			database.writeDocument(
				documentId,
				header,
				version,
				new DocumentUser("_activationserver_"),
				null,
				null,
				true,
				AccessRights.FULL_RIGHTS);
		}
		finally
		{
			mDatabaseProvider.returnDatabaseInstance(database);
		}

		return version;
	}

	/**
	 * Created on first use and then reused for the lifetime of the provider.
	 */
	@Override
	public IResourceStorage getStorage()
	{
		if (mStorage == null)
			mStorage = new Storage();
		return mStorage;
	}

	/**
	 * Locking applies only to LockableDatabase instances; for others this and unlockDB do nothing.
	 * Callers pair them with unlockDB in a finally block.
	 */
	private void lockDB(DocumentDatabase database)
	{
		if (database instanceof LockableDatabase)
			((LockableDatabase) database).lockDB();
	}

	private void unlockDB(DocumentDatabase database)
	{
		if (database instanceof LockableDatabase)
			((LockableDatabase) database).unlockDB();
	}

	/**
	 * Drops the cached id and cached versions of one document, without firing any event or
	 * touching folder caches; nothing happens if the id was not cached.
	 */
	public void removeInvalidatedDocument(DocumentName resourceName)
	{
		Long cachedDocId = mDocumentIdCache.find(resourceName);
		if (cachedDocId != null)
		{
			long docId = cachedDocId;

			mDocumentIdCache.remove(resourceName);
			mVersionCache.remove(docId);
		}
	}

	/**
	 * Under versioning a real cached id stays valid across new versions, so only the version
	 * history is dropped. A cached -1, or any entry when versioning is off, is removed so a newly
	 * created document is found again. A missing-folder marker for the resource's folder is also
	 * removed before provider listeners are notified.
	 */
	@Override
	public void resourceChanged(DocumentName resourceName)
	{
		Long cachedDocId = mDocumentIdCache.find(resourceName);
		if (cachedDocId != null)
		{
			long docId = cachedDocId;
			if (docId == -1 || !isVersioning())
				mDocumentIdCache.remove(resourceName);

			mVersionCache.remove(docId);
		}

		FolderName folderName = resourceName.getFolderName();
		Long cachedFolderId = mFolderIdCache.find(folderName);
		if (cachedFolderId != null && cachedFolderId == NON_EXISTENT_FOLDER_ID)
		{
			mFolderIdCache.remove(folderName);
		}

		mProviderResourceChanger.fireResourceChanged(resourceName);
	}

	@Override
	public void resourceChanged(DocumentName[] resourceNames)
	{
		for (int i = 0; i < resourceNames.length; i++)
			resourceChanged(resourceNames[i]);
	}

	@Override
	public void resourceCacheInvalidated()
	{
		clearCaches();
	}

	/**
	 * Replaces the shared VersionInfo singleton, which all provider instances read, so the next
	 * getVersionInfo reloads from the database. It then clears the caches and tells both listener
	 * groups that cached data is invalid.
	 */
	@Override
	public void dropCaches()
	{
		VersionInfo.INSTANCE = new VersionInfo();
		mVersionInfo = null;

		clearCaches();
        mProviderResourceChanger.fireResourceCacheInvalidated();
        mStorageResourceChanger.fireResourceCacheInvalidated();
	}

	/**
	 * Clears the id and version caches; the folder path cache keeps its entries.
	 */
	private void clearCaches()
	{
		mDocumentIdCache.clear();
		mFolderIdCache.clear();
		mVersionCache.clear();
	}

	@Override
	public void addResourceChangeListener(IResourceChangeListener listener)
	{
		mProviderResourceChanger.addResourceChangeListener(listener);
	}

	@Override
	public void removeResourceChangeListener(IResourceChangeListener listener)
	{
		mProviderResourceChanger.removeResourceChangeListener(listener);
	}

	private boolean isVersioning()
	{
		return mVersioning;
	}

	/**
	 * Resolves each folder name to an id, silently dropping missing folders, and runs the filter
	 * query over them. A null folder array is passed on as null. Each result is reported with its
	 * rebuilt folder path and its active version's number, change date and hash.
	 */
	@Override
	public List<ResourceInfo> executeQuery(FolderName[] folders,
		boolean includeProjectSubfolders,
		Locale language,
		ResourceType resourceType,
		ListFilter query)
				throws ProviderException
	{
		try
		{
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try
			{
				long[] folderIds;
				if (folders != null)
				{
					folderIds = new long[folders.length];
					int idx = 0;
					for (int i = 0; i < folderIds.length; i++)
					{
						try
						{
							folderIds[idx] = getFolderId(folders[i], database);
							idx++;
						}
						catch (FolderNotFoundException e)
						{
							/* The folder will simply not be used in the query */
						}
					}
					// Example: three folders with the middle one missing leaves idx 2, so the
					// first two slots are copied into a two-element array.
					if (idx < folders.length)
					{
						// fix array length
						long[] copy = new long[idx];
						System.arraycopy(folderIds, 0, copy, 0, idx);
						folderIds = copy;
					}
				}
				else
					folderIds = null;

				DocumentType requestedDt = DocumentType.fromResourceType(resourceType);

				DocumentHeader[] headers = database.getDocumentHeaders(folderIds, 
					includeProjectSubfolders, requestedDt, language, AccessRights.FULL_RIGHTS, query, null, -1, 0, 1, false);
				ArrayList<ResourceInfo> result = new ArrayList<ResourceInfo>();
				for (int i = 0; i < headers.length; i++)
				{
					DocumentHeader h = headers[i];
					FolderName foundFolder = getFolderPath(database, h);
					ResourceType rt = h.getDocumentType().getResourceType();
					ResourceInfo r = new ResourceInfo(h.getDocumentId(), foundFolder, h.getDocumentName(),
							h.getTitle(), h.getDescription(), rt, h.getActiveVersion().getVersion(),
							h.getActiveVersion().getChangeDate(), h.getActiveVersion().getContentHash());
					result.add(r);
				}
				return result;
			}
			finally
			{
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		}
		catch (SeriousStorageException e)
		{
			throw new ProviderException(e);
		}
	}

	/**
	 * Rebuilds a folder path by walking parent ids upward until a negative id or a missing folder.
	 * Each name is prepended with a leading backslash, e.g. folder "b" under "a" under the root
	 * gives "\a\b". The result is cached by the header's folder id.
	 */
	private FolderName getFolderPath(DocumentDatabase database, DocumentHeader h)
			throws SeriousStorageException
	{
		FolderName foundFolder = mFolderPathCache.find(h.getFolderId());
		if (foundFolder == null)
		{
			long id = h.getFolderId();
			StringBuilder path = new StringBuilder();
			DocumentFolderInfo folderInfo;
			while (id > -1)
			{
				try
				{
					folderInfo = database.getFolderInfo(id);
				}
				catch (FolderNotFoundException e)
				{
					break;
				}
				String subfolder = folderInfo.getName();
				path.insert(0, "\\");
				path.insert(1, subfolder);
				id = folderInfo.getParentId();
			}
			foundFolder = FolderName.fromPath(path.toString());
			mFolderPathCache.add(h.getFolderId(), foundFolder);

			return foundFolder;
		}
		return foundFolder;
	}

	public DocumentFolderInfo getFolderInfo(long id)
			throws FolderNotFoundException, SeriousStorageException
	{
		DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
		try
		{
			return database.getFolderInfo(id);
		}
		finally
		{
			mDatabaseProvider.returnDatabaseInstance(database);
		}
	}

	/**
	 * Resolves project folders to ids, marking missing ones -1 and then compacting the array in
	 * order. For example, ids {4, -1, 9} become {4, 9}. The facet values are then read with no
	 * prefix and no result limit.
	 */
	@Override
    public IFacet[] getFacetValues(FolderName[] projects, boolean includeProjectSubfolders,
            ResourceType resourceType, VirtualTreeListFilter filter, Locale locale)
            throws ProviderException
	{
		try
		{
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try
			{
				long[] folderIds;
				if (projects != null)
				{
					folderIds = new long[projects.length];
					int notFound = 0;
					for (int i = 0; i < folderIds.length; i++)
					{
						try
						{
							folderIds[i] = getFolderId(projects[i], database);
						}
						catch (FolderNotFoundException e)
						{
							folderIds[i] = -1;
							notFound++;
						}
					}
					if (notFound > 0)
					{
						long[] copy = new long[projects.length - notFound];
						int j = 0;
						for (int i = 0; i < folderIds.length; i++)
						{
							if (folderIds[i] > -1)
							{
								copy[j] = folderIds[i];
								j++;
							}
						}
						folderIds = copy;
					}
				}
				else
					folderIds = null;

				return readFacetValues(folderIds, includeProjectSubfolders, resourceType,
						filter, null, -1, locale, database);
			}
			finally
			{
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		}
		catch (SeriousStorageException e)
		{
			throw new ProviderException(e);
		}
	}

	/**
	 * Reads the distinct values of the next facet not yet chosen in filter and pairs each with a
	 * localized description. filter must be non-null. The facet to describe is facetNames[number
	 * of values already chosen]. If all facets are chosen or none are named, descriptions stay
	 * empty strings. Null and empty values are dropped.
	 */
	@SuppressFBWarnings("SBSC_USE_STRINGBUFFER_CONCATENATION")
	public static IFacet[] readFacetValues(long[] folderIds, boolean includeProjectSubfolders,
			ResourceType resourceType, VirtualTreeListFilter filter, String prefix, int resultLimit,
			Locale locale, DocumentDatabase database)
					throws SeriousStorageException
	{
		String[] values = database.getFacetValues(folderIds,
				includeProjectSubfolders,
				DocumentType.fromResourceType(resourceType),
				AccessRights.FULL_RIGHTS,
				filter,
				prefix,
				resultLimit);

		ArrayList<Facet> facets = new ArrayList<Facet>(values.length);

		String[] facetNames = filter.getFacets();
		ArrayList<HashMap<String, String>> maps = new ArrayList<HashMap<String, String>>();
		maps.add(new HashMap<String, String>());
		boolean hierarchical = false;
		if (facetNames != null)
		{
			int which = filter.getFacetValues().length;
			if (which < facetNames.length)
			{
				String facetName = facetNames[which];
				hierarchical = HierarchicalTreeBuilder.isHierarchical(facetName);
				ArrayList<String> subnodeNames = null;
				if (hierarchical)
				{
					subnodeNames = new ArrayList<String>();
					// For a hierarchical facet the base name is extracted and its subnode names
					// collected, and one description map is kept per level.
					facetName = HierarchicalTreeBuilder.extractHierarchicalMetadataNames(facetName, subnodeNames);
				}

				findFacetValueDescriptions(database, locale, facetName, maps.get(0));
				if (subnodeNames != null)
				{
					for (String subnode : subnodeNames)
					{
						// Names accumulate level by level. For example, base "cat" with subnodes
						// "x" and "y" looks up "cat.x" and then "cat.x.y".
						facetName = facetName + "." + subnode;
						HashMap<String, String> map = new HashMap<String, String>();
						maps.add(map);
						findFacetValueDescriptions(database, locale, facetName, map);
					}
				}
			}
		}

		for (int i = 0; i < values.length; i++)
		{
			String value = values[i];
			if (value != null && value.length() > 0)
			{
				String description = null;
				if (hierarchical)
				{
					description = HierarchicalTreeBuilder.buildHierarchicalDescriptions(maps, value);
				}
				else
				{
					HashMap<String, String> map = maps.get(0);
					description = map.get(value);
				}
				// A value without a stored description still becomes a facet, with an empty
				// description.
				if (description == null)
					description = "";
				facets.add(new Facet(value, description));
			}
		}
		return facets.toArray(new IFacet[facets.size()]);
	}

	/**
	 * Fills result with value-to-description pairs for one property name and locale; a later
	 * descriptor for the same value overwrites an earlier one.
	 */
	private static void findFacetValueDescriptions(DocumentDatabase database, Locale locale,
		String facetName, HashMap<String, String> result) throws SeriousStorageException
	{
		Iterator<PropertyDescriptor> it = database.getDocumentPropertyValueDescriptors(
				facetName, locale);

		while (it.hasNext())
		{
			PropertyDescriptor pd = it.next();
			result.put(pd.getPropertyValue(), pd.getValueDescription());
		}
	}

	/**
	 * Returns the subfolders of folder, depth-first with each parent before its children when
	 * recursive; a missing folder becomes ResourceNotFoundException.
	 */
	@Override
	public FolderName[] listSubfolders(FolderName folder, boolean recursive)
			throws ProviderException, ResourceNotFoundException
	{
		try
		{
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try
			{
				ArrayList<FolderName> result = new ArrayList<FolderName>();
				listSubfolders(database, folder, recursive, result);

				return result.toArray(new FolderName[result.size()]);
			}
			finally
			{
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		}
		catch (FolderNotFoundException e)
		{
			throw new ResourceNotFoundException(e);
		}
		catch (SeriousStorageException e)
		{
			throw new ProviderException(e);
		}
	}

	private void listSubfolders(DocumentDatabase database, FolderName folder, boolean recursive,
			List<FolderName> result) throws FolderNotFoundException, SeriousStorageException
	{
		DocumentFolderInfo[] subfolders = database.getSubfolders(folder);
		for (DocumentFolderInfo subfolder : subfolders)
		{
			FolderName subfolderName = new FolderName(folder, subfolder.getName());
			result.add(subfolderName);
			if (recursive)
				listSubfolders(database, subfolderName, true, result);
		}
	}

	/**
	 * Returns a new stateless adapter on every call. Reading the version of a missing folder
	 * yields 0, while storing a version for a missing folder raises ProviderException.
	 */
	@Override
	public IFolderVersioningProvider getFolderVersioningProvider()
	{
		return new IFolderVersioningProvider()
		{
			@Override
			public long getFolderVersion(FolderName folder, boolean allowCachedValue)
				throws ProviderException
			{
				try
				{
					DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
					try
					{
						return database.getFolderVersion(folder);
					}
					finally
					{
						mDatabaseProvider.returnDatabaseInstance(database);
					}
				}
				catch (FolderNotFoundException e)
				{
					return 0;
				}
				catch (SeriousStorageException e)
				{
					throw new ProviderException(e);
				}
			}

			@Override
			public void setFolderVersion(FolderName folder, long version)
				throws ProviderException
			{
				try
				{
					DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
					try
					{
						database.storeFolderVersion(folder, version);
					}
					finally
					{
						mDatabaseProvider.returnDatabaseInstance(database);
					}
				}
				catch (SeriousStorageException e)
				{
					throw new ProviderException(e);
				}
				catch (FolderNotFoundException e)
				{
					throw new ProviderException(e);
				}
				catch (NotAllowedException e)
				{
					throw new ProviderException(e);
				}
			}
		};
	}

	/**
	 * Returns the database GUID, or null when the database cannot be reached.
	 */
	@Override
	public String getGUID()
	{
		try
		{
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try
			{
				return database.tryGetDatabaseInformation().getGUID();
			}
			finally
			{
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		}
		catch (SeriousStorageException e)
		{
			return null;
		}
	}

	/**
	 * Returns the stored content hash of the ".list" document in the library folder. Under
	 * versioning with a date, the hash is that of the version valid then. Any storage, lookup or
	 * access failure returns null instead of throwing.
	 */
	@Override
	public String getContentChecksum(Date validAt)
	{
		try
		{
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try
			{
				final DocumentName documentName = new DocumentName(FolderName.LIB_FOLDER_NAME, ".list");
				long documentId = getDocumentId(documentName, database);
				long validVersion = -1;
				if (documentId != -1 && validAt != null)
				{
					if (isVersioning())
						validVersion = mVersionCache.findValidVersionNumber(documentId, validAt, null, false);
				}
				DocumentVersion documentVersion = database.getDocumentVersion(documentId, validVersion, null);
				return documentVersion.getContentHash();
			}
			finally
			{
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		}
		catch (SeriousStorageException e)
		{
			return null;
		}
		catch (SQLException e)
		{
			return null;
		}
		catch (FolderNotFoundException e)
		{
			return null;
		}
		catch (DocumentNotFoundException e)
		{
			return null;
		}
		catch (NotAllowedException e)
		{
			return null;
		}
	}

	/**
	 * Borrows an instance and starts a read-committed transaction on it. The instance stays
	 * borrowed until closeTransaction returns it, which makes that call mandatory. ownConnection
	 * is false, so Transaction.closeTransaction does not disconnect it.
	 */
	public Transaction startTransaction() throws ConnectionException, TransactionException
	{
		boolean ownConnection = false;

		DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
		database.startTransaction(TransactionIsolationLevel.COMMITTED_READ);
		return new Transaction(database, ownConnection);
	}

	/**
	 * The database instance is returned in the finally block even when closing the transaction
	 * throws.
	 */
	public void closeTransaction(Transaction transaction, boolean commit)
			throws ConnectionException, TransactionException
	{
		try
		{
			transaction.closeTransaction(commit);
		}
		finally
		{
			mDatabaseProvider.returnDatabaseInstance(transaction.mDb);
		}
	}

	/**
	 * Records the name-to-id mapping so later lookups by name hit the cache, and exposes the
	 * shared version cache.
	 */
	public DocumentVersionCache getVersionCacheFor(DocumentName documentName, long documentId)
	{
		mDocumentIdCache.add(documentName, documentId);
		return mVersionCache;
	}

	/**
	 * database stays null if borrowing fails, and the guard then skips the return. Storage
	 * failures surface as an unchecked IllegalStateException.
	 */
	@Override
	public Date getCurrentResourceStoreTimestamp()
	{
		try
		{
			DocumentDatabase database = null;
			try
			{
				database = mDatabaseProvider.borrowDatabaseInstance();
				return database.getLatestActivationTime();
			}
			finally
			{
				if (database != null)
				{
					mDatabaseProvider.returnDatabaseInstance(database);
				}
			}
		}
		catch (StorageException e)
		{
			// Give up.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Key-to-number and key-to-string map persisted as a properties document named VERSIONS in the
	 * root folder. String entries are stored with a "?" key prefix. For example, put("f", 5) is
	 * saved as f=5 and putString("x", "y") as ?x=y. get returns -1 for unknown keys. The single
	 * INSTANCE is shared by all providers until dropCaches replaces it.
	 */
	private static class VersionInfo implements IResourceStorage.IVersionInfo
	{
		private boolean mLoaded;
		private final Map<String, Long> mData = new ConcurrentHashMap<String, Long>(1024);
		private final Map<String, String> mStringData = new ConcurrentHashMap<String, String>();
		private final AtomicBoolean mModified = new AtomicBoolean(false);
		static volatile VersionInfo INSTANCE = new VersionInfo();

		@Override
		public long get(String key)
		{
			Long version = mData.get(key);
			return (version != null) ? version.longValue() : -1;
		}

		@Override
		public String getString(String key)
		{
			return mStringData.get(key);
		}

		@Override
		public void put(String key, long version)
		{
			mData.put(key, version);
			mModified.set(true);
		}

		@Override
		public void putString(String key, String value)
		{
			mStringData.put(key, value);
			mModified.set(true);
		}

		/**
		 * Keys starting with "?" go to the string map without the prefix; every other value is
		 * parsed as a long, so a non-numeric value throws NumberFormatException.
		 */
		private void load(Properties prop) throws ProviderException
		{
			Set all = prop.entrySet();
			for (Iterator it = all.iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry) it.next();
				String folder = (String) entry.getKey();
				if (folder.startsWith("?"))
					mStringData.put(folder.substring(1), (String) entry.getValue());
				else
				{
    				long version = Long.parseLong((String) entry.getValue());
    				mData.put(folder, version);
				}
			}
		}

		/**
		 * Runs at most once per instance, since mLoaded is set before reading, so a load that
		 * throws is not attempted again. A missing VERSIONS document or content leaves the maps
		 * empty. The null resource type makes loadDocumentContent read the MTX content of version
		 * -1.
		 */
		synchronized void load(DocumentDatabaseResourceProvider resourceProvider)
				throws ProviderException
		{
			if (mLoaded)
				return;
			mLoaded = true;

			IDocumentDatabaseProvider databaseProvider = resourceProvider.mDatabaseProvider;
			try
			{
				DocumentDatabase database = databaseProvider.borrowDatabaseInstance();
				try
				{
					long documetId = database.getDocumentId(-1, new DocumentName(FolderName.EMPTY, "VERSIONS"));
					Content content = resourceProvider.loadDocumentContent(documetId, null, -1);
					Properties prop = new Properties();
					prop.load(content.getMainContentStream());
					load(prop);
				}
				finally
				{
					databaseProvider.returnDatabaseInstance(database);
				}
			}
			catch (DocumentNotFoundException e)
			{
				// Version information not found, continue.
			}
			catch (ContentNotFoundException e)
			{
				// Version information not found, continue
			}
			catch (SeriousStorageException e)
			{
				throw new ProviderException(e);
			}
			catch (IOException e)
			{
				throw new ProviderException(e);
			}
			catch (Content.ContentCompressionException e)
			{
				throw new ProviderException(e);
			}
		}

		/**
		 * Inverse of load(Properties): numbers are written as decimal strings, and string entries
		 * get their "?" prefix back.
		 */
		private void store(Properties prop)
		{
			for (Map.Entry<String, Long> entry : mData.entrySet())
				prop.put(entry.getKey(), entry.getValue().toString());
			for (Map.Entry<String, String> entry : mStringData.entrySet())
				prop.put("?" + entry.getKey(), entry.getValue());
		}

		/**
		 * Writes only when something was put since creation. Inside a lock and a read-committed
		 * transaction, the maps are serialized to properties and stored through storeResource as a
		 * VERSIONLIST document in folder -1, without a content hash. The commit flag is set only
		 * after the write, so a failure closes the transaction with commit false.
		 */
		public synchronized void store(DocumentDatabaseResourceProvider resourceProvider)
				throws ProviderException
		{
			if (mModified.get())
			{
				IDocumentDatabaseProvider databaseProvider = resourceProvider.mDatabaseProvider;

				boolean commit = false;
				try
				{
					DocumentDatabase database = databaseProvider.borrowDatabaseInstance();
					try
					{
						resourceProvider.lockDB(database);
						try
						{
							database.startTransaction(TransactionIsolationLevel.COMMITTED_READ);
							try
							{
								Properties prop = new Properties();
								store(prop);
								ByteArrayInputOutputStream content = new ByteArrayInputOutputStream();
								try
								{
									prop.store(content, "Version information");
								}
								catch (IOException e)
								{
									throw new ProviderException(e);
								}

								resourceProvider.storeResource(-1,
									new DocumentName(FolderName.EMPTY, "VERSIONS"),
									null, null, content.toInputStream(), null,
									null, DocumentType.VERSIONLIST, new Date(), -1, false, null);
								commit = true;
							}
							finally
							{
								database.closeTransaction(commit);
							}
						}
						finally
						{
							resourceProvider.unlockDB(database);
						}
					}
					finally
					{
						databaseProvider.returnDatabaseInstance(database);
					}
				}
				catch (StorageException e)
				{
					throw new ProviderException(e);
				}
			}
		}
	}

	/**
	 * Pairs a borrowed database with a flag saying whether closing the transaction should also
	 * disconnect it.
	 */
	public static class Transaction
	{
		final DocumentDatabase mDb;
		final boolean mOwnConnection;

		public Transaction(DocumentDatabase db, boolean ownConnection)
		{
			mDb = db;
			mOwnConnection = ownConnection;
		}

		public DocumentDatabase getDb()
		{
			return mDb;
		}

		public void closeTransaction(boolean commit) throws ConnectionException, TransactionException
		{
			mDb.closeTransaction(commit);
			if (mOwnConnection)
				mDb.disconnect();
		}
	}

	/**
	 * Write side of the provider. Each mutating method locks a LockableDatabase and opens a
	 * read-committed transaction where shown. Storage listeners are notified only after a
	 * successful commit.
	 */
	private class Storage implements IResourceStorage
	{
		/**
		 * Second phase of storing: stamps every handle's version with activationDate (the server
		 * time when null) and rewrites its version record. It can also record activationDate as
		 * the latest activation time, which affects listing with validAt. Handles must be
		 * ResourceHandle objects from this provider. A document vanished in between is logged and
		 * skipped.
		 */
		@Override
		public void commitResourceChanges(IResourceHandle[] modifiedResources, Date activationDate,
			boolean updateLastActivationTimestamp
			)
				throws ProviderException
		{
			try
			{
				DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
				try
				{
					lockDB(database);
					try
					{
						boolean commit = false;
						database.startTransaction(TransactionIsolationLevel.COMMITTED_READ);
						if (activationDate == null)
							activationDate = database.getServerTime();
						try
						{
							for (int i = 0; i < modifiedResources.length; i++)
							{
								ResourceHandle h = (ResourceHandle) modifiedResources[i];
								DocumentHeader header = h.getHeader();
								DocumentVersion version = h.getVersion();
								version.setChangeDate(activationDate);
								try
								{
									database.writeDocumentVersion(header.getDocumentId(), header, version, AccessRights.FULL_RIGHTS);
								}
								catch (DocumentNotFoundException e)
								{
									// Should not happen.
									Debug.message("Commit resource changes failed for " + h.getFullName(), 3);
								}
							}
							if (updateLastActivationTimestamp)
							{
								database.writeLatestActivationTime(activationDate);
							}
							commit = true;
						}
						finally
						{
							database.closeTransaction(commit);
							// Events are fired only after the commit, so listeners never see
							// changes that were rolled back.
							if (commit)
							{
								for (int i = 0; i < modifiedResources.length; i++)
								{
									ResourceHandle h = (ResourceHandle) modifiedResources[i];
									mStorageResourceChanger.fireResourceChanged(h.getFullName());
								}
							}
						}
					}
					finally
					{
						unlockDB(database);
					}
				}
				finally
				{
					mDatabaseProvider.returnDatabaseInstance(database);
				}
			}
			catch (NotAllowedException e)
			{
				throw new ProviderException(e);
			}
			catch (SeriousStorageException e)
			{
				throw new ProviderException(e);
			}
		}

		@Override
		public IResourceHandle storeResource(DocumentName name,
			String title,
			String description,
			ResourceType resourceType,
			InputStream content,
			InputStream info,
			Date activationDate)
					throws ProviderException
		{
			// Stores with no preset version id (-1) and no remote hash.
			return storeResource(name, title, description, resourceType, content, info, activationDate, -1, null);
		}

		/**
		 * Replaces only the description of the active document, inside a transaction. A missing
		 * document raises ProviderException wrapping DocumentNotFoundException, and listeners hear
		 * of the change only after the commit.
		 */
		@Override
		public void storeDescription(DocumentName name, ResourceType resourceType,
				String description) throws ProviderException
		{
			name = fixNameExtension(name, resourceType);
			checkIsAbsolute(name);

			try
			{
				DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
				try
				{
					lockDB(database);
					try
					{
						boolean commit = false;
						database.startTransaction(TransactionIsolationLevel.COMMITTED_READ);
						try
						{
							long documentId = getDocumentId(name, database);
							if (documentId == -1)
								throw new ProviderException(new DocumentNotFoundException(
									"Resource " + name + " does not exist.", name));

							database.updateDocumentDescription(documentId, description, AccessRights.FULL_RIGHTS);
							commit = true;
						}
					    catch (DocumentNotFoundException e)
						{
							throw new ProviderException(e);
						}
						catch (FolderNotFoundException e)
						{
							throw new ProviderException(e);
						}
						finally
						{
							database.closeTransaction(commit);
							if (commit)
							{
								mStorageResourceChanger.fireResourceChanged(name);
							}
						}
					}
					finally
					{
						unlockDB(database);
					}
				}
				finally
				{
					mDatabaseProvider.returnDatabaseInstance(database);
				}
			}
			catch (SeriousStorageException e)
			{
				throw new ProviderException(e);
			}
			catch (NotAllowedException e)
			{
				throw new ProviderException(e);
			}
		}

		/**
		 * Resolves the target folder, creating the missing path when needed, then writes the
		 * document through the outer storeResource inside a transaction. Content hashes are
		 * computed only for documents under the library folder. A concurrent creation of the same
		 * folder is handled by re-reading its id.
		 */
		@Override
		public IResourceHandle storeResource(DocumentName name,
			String title,
			String description,
			ResourceType resourceType,
			InputStream content,
			InputStream info,
			Date activationDate,
			long versionId,
			String remoteHash)
					throws ProviderException
		{
			name = fixNameExtension(name, resourceType);
			checkIsAbsolute(name);
			try
			{
				DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
				try
				{
					lockDB(database);
					try
					{
						boolean commit = false;
						database.startTransaction(TransactionIsolationLevel.COMMITTED_READ);
						try
						{
							long folderId = -1;
							try
							{
								folderId = getFolderId(name.getFolderName(), database);
							}
							catch (FolderNotFoundException e)
							{
								try
								{
									// Folders created here are cached with their real ids, which
									// replaces the missing-folder marker getFolderId may just have
									// cached.
									folderId = createFolderPath(name.getFolderName());
								}
								catch (RecordAlreadyExistsException e1)
								{
									// Folder already exists, get the folder id.
									try
									{
										folderId = getFolderId(name.getFolderName(), database);
									}
									catch (FolderNotFoundException exc)
									{
										// Something is wrong ...
										throw new ProviderException(exc);
									}
								}
							}
							boolean isInLibrary = name.getFolderName().isSubfolderPath(FolderName.LIB_FOLDER_NAME);
							IResourceHandle h = DocumentDatabaseResourceProvider.this.storeResource(folderId, name, title, description,
									content, info, resourceType, getDocumentType(resourceType), activationDate, versionId, isInLibrary, remoteHash);
							commit = true;
							return h;
						}
						finally
						{
							database.closeTransaction(commit);
							if (commit)
							{
								mStorageResourceChanger.fireResourceChanged(name);
							}
						}
					}
					finally
					{
						unlockDB(database);
					}
				}
				finally
				{
					mDatabaseProvider.returnDatabaseInstance(database);
				}
			}
			catch (SeriousStorageException e)
			{
				throw new ProviderException(e);
			}
			catch (NotAllowedException e)
			{
				throw new ProviderException(e);
			}
		}

		/**
		 * Chooses the compressed stream for compressed types, matching how writeNewVersion marks
		 * such content as ZIP; resourceType must be non-null.
		 */
		@Override
		public void storeResource(DocumentName name,
			String title,
			String description,
			ResourceType resourceType,
			Content content)
				throws ProviderException
		{
			try
			{
				storeResource(name, title, description, resourceType,
					resourceType.isCompressed() ? content.getCompressedDataStream() : content.getMainContentStream(), null, null);
			}
			catch (Content.ContentCompressionException e)
			{
				throw new ProviderException(e);
			}
		}

		/**
		 * Only values starting with "%" are treated as label references and resolved through the
		 * bundle; anything else, or a label without a key, gives null.
		 */
		private String getIntlValue(LocalizedStringResolver bundle, String original)
		{
			if ((original != null) && (original.startsWith("%")))
			{
				InternationalLabel lbl = new InternationalLabel(original);
				final String key = lbl.getResourceKey();
				if (key != null)
				{
					return bundle.resolve(key);
				}
			}
			return null;
		}

		/**
		 * Writes the title and description translation for one locale under a lock but without a
		 * transaction; a missing folder is ignored.
		 */
		@Override
		public void updateResourceTitleTranslation(DocumentName name, String localeID,
				String title, String description) throws ProviderException
		{
			try
			{
				DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
				try
				{
					lockDB(database);
					try
					{
						long resourceId = getDocumentId(name, database);
						database.writeDocumentTitleTranslation(resourceId, localeID, title, description);
					}
					finally
					{
						unlockDB(database);
					}
				}
				catch (FolderNotFoundException e)
				{
					// Ignore.
				}
				finally
				{
					mDatabaseProvider.returnDatabaseInstance(database);
				}
			}
			catch (SeriousStorageException e)
			{
				throw new ProviderException(e);
			}
		}

		/**
		 * Same as the name-based variant but uses the document id held by the handle, so no lookup
		 * is needed.
		 */
		@Override
		public void updateResourceTitleTranslation(IResourceHandle handle, String localeID,
				String title, String description) throws ProviderException
		{
			try
			{
				DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
				try
				{
					lockDB(database);
					try
					{
						database.writeDocumentTitleTranslation(((ResourceHandle) handle).getDocumentId(), localeID, title, description);
					}
					finally
					{
						unlockDB(database);
					}
				}
				finally
				{
					mDatabaseProvider.returnDatabaseInstance(database);
				}
			}
			catch (SeriousStorageException e)
			{
				throw new ProviderException(e);
			}
		}

		/**
		 * Derives the translation from the stored title and description by resolving their "%"
		 * label keys through the bundle. A missing document or folder is ignored.
		 */
		@Override
		public void updateResourceTitleTranslation(DocumentName name, LocalizedStringResolver bundle, Locale locale)
				throws ProviderException
		{
			try
			{
				DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
				try
				{
					lockDB(database);
					try
					{
						long resourceId = getDocumentId(name, database);
						DocumentHeader info = database.readDocumentHeader(resourceId, null);
						String title = getIntlValue(bundle, info.getTitle());
						String dsc = getIntlValue(bundle, info.getDescription());
						database.writeDocumentTitleTranslation(resourceId, locale, title, dsc);
					}
					finally
					{
						unlockDB(database);
					}
				}
				finally
				{
					mDatabaseProvider.returnDatabaseInstance(database);
				}
			}
			catch (FolderNotFoundException e)
			{
				// Ignore.
			}
			catch (DocumentNotFoundException e)
			{
				// Ignore.
			}
			catch (SeriousStorageException e)
			{
				throw new ProviderException(e);
			}
		}

		/**
		 * Recomputes the content hash of the active version from its stored content, saves it on
		 * the version record and returns it; it uses neither a lock nor a transaction.
		 */
		@Override
		public String computeDocumentHash(DocumentName name, ResourceType resourceType)
				throws ProviderException
		{
			try
			{
                DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
				try
				{
					long resourceId = getDocumentId(name, database);
					DocumentHeader info = database.readDocumentHeader(resourceId, null);
					DocumentVersion activeVersion = info.getActiveVersion();
					DocumentContent documentContent = database.readDocumentContent(resourceId,
						activeVersion.getVersion(), getDocumentContentType(resourceType), AccessRights.FULL_RIGHTS);
					activeVersion.setContentHash(computeHash(documentContent, resourceType));
					database.writeDocumentVersion(resourceId, info,
						activeVersion, AccessRights.FULL_RIGHTS);
					return activeVersion.getContentHash();
				}
				finally
				{
					mDatabaseProvider.returnDatabaseInstance(database);
				}
			}
			catch (ContentNotFoundException e)
			{
				throw new ProviderException(e);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new ProviderException(e);
			}
			catch (NotAllowedException e)
			{
				throw new ProviderException(e);
			}
			catch (FolderNotFoundException e)
			{
				throw new ProviderException(e);
			}
			catch (DocumentNotFoundException e)
			{
				throw new ProviderException(e);
			}
			catch (SeriousStorageException e)
			{
				throw new ProviderException(e);
			}
		}

		/**
		 * Walks the path from the root (parent -1), reusing each existing element and creating
		 * missing ones. For example, with "p" present, the path p/a/b creates "a" under p's id and
		 * then "b" under a's id. It returns the last id, or -1 for an empty path. Only newly
		 * created folders in project subfolders are cached.
		 */
		private long createFolderPath(FolderName folder)
				throws SeriousStorageException, NotAllowedException
		{
			String[] folderNames = folder.getPathElements();
			long parentFolderId = -1;

			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try
			{
				lockDB(database);
				try
				{
					boolean isProjectSubfolder = folder.isProjectSubfolder();
					for (int i = 0; i < folderNames.length; ++i)
					{
						long folderId;
						try
						{
							folderId = database.getFolderId(parentFolderId, folderNames[i]);
							parentFolderId = folderId;
						}
						catch (FolderNotFoundException e1)
						{
							DocumentFolderInfo folderInfo = null;
							try
							{
								folderInfo = database.createFolder(parentFolderId, folderNames[i], 0, "", AccessRights.FULL_RIGHTS);
							}
							catch (RecordAlreadyExistsException ex)
							{
								try
								{
									long iFldr = database.getFolderId(parentFolderId, folderNames[i]);
									folderInfo = database.getFolderInfo(iFldr);
								}
								catch (FolderNotFoundException e)
								{
									throw new NotAllowedException("Folder already exists, folder " + folder.toString(), ex);
								}
							}

							parentFolderId = folderInfo.getFolderId();

							FolderName folderName = FolderName.fromPathElements(folderNames, 0, i + 1);
							if (isProjectSubfolder)
								mFolderIdCache.add(folderName, folderInfo.getFolderId());
						}
					}
					return parentFolderId;
				}
				finally
				{
					unlockDB(database);
				}
			}
			finally
			{
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		}

		@Override
		public void createFolder(FolderName folderName) throws ProviderException
		{
			try
			{
				createFolderPath(folderName);
			}
			catch (NotAllowedException e)
			{
				throw new ProviderException(e);
			}
			catch (SeriousStorageException e)
			{
				throw new ProviderException(e);
			}
		}

		@Override
		public void createFolder(FolderName folder, String name) throws ProviderException
		{
			createFolder(new FolderName(folder, name));
		}

		/**
		 * Deletes the folder by id without a lock and without updating the folder caches.
		 */
		@Override
		public void removeFolder(FolderName folderName) throws ProviderException
		{
			try
			{
				DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
				try
				{
					long folderId = database.getFolderId(folderName);
					database.deleteFolder(folderId, AccessRights.FULL_RIGHTS, false);
				}
				finally
				{
					mDatabaseProvider.returnDatabaseInstance(database);
				}
			}
			catch (FolderNotFoundException e)
			{
				throw new ProviderException(e);
			}
			catch (NotAllowedException e)
			{
				throw new ProviderException(e);
			}
			catch (SeriousStorageException e)
			{
				throw new ProviderException(e);
			}
		}

		/**
		 * With versioning, removal writes a deletion version and returns its handle for
		 * commitResourceChanges. Without versioning, the document is deleted outright and null is
		 * returned.
		 */
		@Override
		public IResourceHandle storeResourceRemoval(DocumentName name,
		        ResourceType resourceType, Date activationDate)
		                throws ProviderException
		{
			if (isVersioning())
				return storeResource(name, null, null, resourceType, null, null, activationDate);
			else
				deleteResource(name);
			return null;
		}

		/**
		 * Returns a fresh NullVersionInfo each time when null version info is set. Otherwise it
		 * returns the shared instance, loaded on first request.
		 */
		@Override
		public IVersionInfo getVersionInfo() throws ProviderException
		{
			if (mNullVersionInfo)
			{
				return new NullVersionInfo();
			}
			else
			{
    			if (mVersionInfo == null)
    			{
    				mVersionInfo = VersionInfo.INSTANCE;
    				mVersionInfo.load(DocumentDatabaseResourceProvider.this);
    			}
    			return mVersionInfo;
			}
		}

		/**
		 * Does nothing if getVersionInfo was never called on this provider since the last
		 * dropCaches.
		 */
		@Override
		public void storeVersionInfo() throws ProviderException
		{
			if (mVersionInfo != null)
			{
				mVersionInfo.store(DocumentDatabaseResourceProvider.this);
			}
		}

		/**
		 * Deletes the document, drops its cached versions and notifies storage listeners. A
		 * document or folder that does not exist counts as already deleted.
		 */
		@Override
		public void deleteResource(DocumentName name) throws ProviderException
		{
			checkIsAbsolute(name);
			try
			{
				DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
				try
				{
					lockDB(database);
					try
					{
						long documentId = getDocumentId(name, database);
						if (documentId != -1)
						{
							database.deleteDocument(documentId, new DocumentUser("_activationserver_"), AccessRights.FULL_RIGHTS);
							mVersionCache.remove(documentId);
							mStorageResourceChanger.fireResourceChanged(name);
						}
					}
					finally
					{
						unlockDB(database);
					}
				}
				finally
				{
					mDatabaseProvider.returnDatabaseInstance(database);
				}
			}
			catch (DocumentNotFoundException e)
			{
				// If there is no database document the resource is deleted.
			}
			catch (FolderNotFoundException e)
			{
				// If there is no database folder the resource is deleted.
			}
			catch (SeriousStorageException e)
			{
				throw new ProviderException(e);
			}
			catch (NotAllowedException e)
			{
				throw new ProviderException(e);
			}
		}

		/**
		 * Collects the names of all documents under folder, recursively, with each folder's
		 * documents before those of its subfolders. A missing folder gives an empty array.
		 */
		@Override
		public DocumentName[] listResources(FolderName folder) throws ProviderException
		{
			ArrayList<DocumentName> result = new ArrayList<DocumentName>();
			try
			{
				DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
				try
				{
					long folderId = getFolderId(folder, database);
					listResources(folder, folderId, result);
				}
				finally
				{
					mDatabaseProvider.returnDatabaseInstance(database);
				}
			}
			catch (FolderNotFoundException e)
			{
				// Ignore, result probably empty then.
			}
			catch (SeriousStorageException e)
			{
				throw new ProviderException(e);
			}
			return result.toArray(new DocumentName[result.size()]);
		}

		/**
		 * Borrows a separate database instance for each folder level of the recursion.
		 */
		private void listResources(FolderName root, long folderId, ArrayList<DocumentName> result)
				throws SeriousStorageException
		{
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try
			{
				String[] names = database.getDocumentNames(folderId, null);
				for (int i = 0; i < names.length; i++)
					result.add(new DocumentName(root, names[i]));

				DocumentFolderInfo[] subfolders = database.getSubfolders(folderId);
				for (int i = 0; i < subfolders.length; i++)
				{
					DocumentFolderInfo next = subfolders[i];
					listResources(new FolderName(root, next.getName()), next.getFolderId(), result);
				}
			}
			finally
			{
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		}

		/**
		 * Writes only a non-null description, by setting it on the handle's header object and
		 * updating the whole header.
		 */
		@Override
		public void updateResource(IResourceHandle handle, String title, String description)
				throws ProviderException
		{
			if (description != null)
			{
    			try
    			{
    				DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
    				try
    				{
    					lockDB(database);
    					try
    					{
    						DocumentHeader header = ((ResourceHandle) handle).getHeader();
    						header.setDescription(description);
    						database.updateDocumentHeader(header, null, AccessRights.FULL_RIGHTS);
    					}
    					finally
    					{
    						unlockDB(database);
    					}
    				}
    				finally
    				{
    					mDatabaseProvider.returnDatabaseInstance(database);
    				}
    			}
    			catch (StorageException e)
    			{
    				throw new ProviderException(e);
    			}
			}
		}

		@Override
		public boolean isVersioning()
		{
			return DocumentDatabaseResourceProvider.this.isVersioning();
		}

		@Override
		public void addResourceChangeListener(IResourceChangeListener listener)
		{
			mStorageResourceChanger.addResourceChangeListener(listener);
		}

		@Override
		public void removeResourceChangeListener(IResourceChangeListener listener)
		{
			mStorageResourceChanger.removeResourceChangeListener(listener);
		}

		/**
		 * Writes metadata properties for an existing document; a missing document or folder means
		 * nothing is stored and no error is raised.
		 */
		@Override
		public void storeMetadata(DocumentName resourceName, MultiProperties values)
				throws ProviderException
		{
			try
			{
				DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
				try
				{
					long folderId = getFolderId(resourceName.getFolderName(), database);
					long documentId = getDocumentId(resourceName, database, folderId);
					if (documentId != -1)
					{
						database.writeProperties(documentId, values, AccessRights.FULL_RIGHTS);
					}
				}
				catch (DocumentNotFoundException e)
				{
					// Ignore it. If the document does not exist
					// metadata cannot be stored.
				}
				catch (FolderNotFoundException e)
				{
					// Same as above.
				}
				finally
				{
					mDatabaseProvider.returnDatabaseInstance(database);
				}
			}
			catch (StorageException e)
			{
				throw new ProviderException(e);
			}
		}

		/**
		 * Pairs values[i] with descriptions[i], so descriptions must be at least as long as
		 * values, and stores them for one property name and locale.
		 */
		@Override
		public void storeMetadataDescriptions(String name, String[] values, String[] descriptions,
			Locale locale) throws ProviderException
		{
			ArrayList<PropertyDescriptor> descriptors = new ArrayList<PropertyDescriptor>();
			for (int i = 0; i < values.length; i++)
				descriptors.add(new PropertyDescriptor(values[i], descriptions[i], locale));

			try
			{
				DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
				try
				{
					lockDB(database);
					try
					{
						database.storeDocumentPropertyValueDescriptors(name, locale, descriptors);
					}
					finally
					{
						unlockDB(database);
					}
				}
				finally
				{
					mDatabaseProvider.returnDatabaseInstance(database);
				}
			}
			catch (SeriousStorageException e)
			{
				throw new ProviderException(e);
			}
		}
	}

	/**
	 * Document name to id, where -1 marks a known absence.
	 */
	private static final class DocumentIdCache extends Cache<DocumentName, Long>
	{
		DocumentIdCache()
		{
			super(1024, 0.75f, 64 * 1024, 1);
		}
	}

	private static final class FolderIdCache extends Cache<FolderName, Long>
	{
		FolderIdCache()
		{
			super(64, 0.75f, 24 * 1024, 1);
		}
	}

	private static final class FolderPathCache extends Cache<Long, FolderName>
	{
		FolderPathCache()
		{
			super(64, 0.75f, 24 * 1024, 1);
		}
	}

	/**
	 * Result of a store: the header and the new version, as later rewritten by
	 * commitResourceChanges, plus the full name and whether the document was newly created.
	 */
	private static class ResourceHandle extends ResourceVersion implements
			IResourceStorage.IResourceHandle {
		private final boolean mNewResource;
		private final DocumentHeader mHeader;
		private final DocumentVersion mVersion;
		private final DocumentName mFullName;

		public ResourceHandle(
			DocumentHeader header,
			DocumentVersion version,
			DocumentName fullName,
			boolean newResource)
		{
			super(fullName, version.getVersion(), true);

			mHeader = header;
			mVersion = version;
			mFullName = fullName;
			mNewResource = newResource;
		}

		public DocumentHeader getHeader()
		{
			return mHeader;
		}

		public DocumentVersion getVersion()
		{
			return mVersion;
		}

		@Override
		public DocumentName getFullName()
		{
			return mFullName;
		}

		@Override
		public long getDocumentId()
		{
			return mHeader.getDocumentId();
		}

		@Override
		public boolean isNew()
		{
			return mNewResource;
		}

        /**
         * A missing version or a version flagged as deletion both count as a deletion.
         */
        @Override
        public boolean isDeletion()
        {
            if (mVersion != null && !mVersion.isDeletion())
                return false;
            return true;
        }
	}

	/**
	 * Discards every put and reports 0 for any numeric key and null for any string key, unlike
	 * VersionInfo, which reports -1 for unknown keys.
	 */
	private static class NullVersionInfo implements IResourceStorage.IVersionInfo
	{
		@Override
		public void put(String key, long version)
		{
			// empty
		}

		@Override
		public long get(String key)
		{
			return 0;
		}

		@Override
		public void putString(String key, String value)
		{
			// empty
		}

		@Override
		public String getString(String key)
		{
			return null;
		}
	}
}
