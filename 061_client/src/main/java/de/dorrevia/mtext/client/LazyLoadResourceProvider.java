/*
 * Mirrors a server's project folders into a local document database on demand, as a decorator over
 * another resource provider. Before names are resolved, resources loaded, or resources and
 * subfolders listed in project folders, verifyFolder compares the folder's local ".list" folder
 * hash with the server's. When they differ, checkChanges writes the changed entries without
 * content, removes vanished ones, creates subfolders and stores the remote hash. loadResource then
 * downloads missing content from the server. Checked folders are remembered in a shared
 * synchronized set, and database work is serialized on the DerbyDocumentDatabase class monitor
 * inside transactions.
 */
package de.dorrevia.mtext.client;

import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.client.impl.server.RemoteResourceProvider;
import de.dorrevia.mtext.clientserver.TaskResultContent;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.clientserver.TaskResultDocument;
import de.dorrevia.mtext.clientserver.TaskResultListTranslations;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.DocumentHeader;
import de.dorrevia.mtext.docstore.provider.DocumentDatabaseResourceProvider;
import de.dorrevia.mtext.docstore.provider.IDocumentDatabaseProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceStorage;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceFactory;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.resource.FolderHashResource;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.docstore.storage.ContentNotFoundException;
import de.dorrevia.mtext.docstore.storage.DocumentNotFoundException;
import de.dorrevia.mtext.docstore.storage.FolderHashUpdater;
import de.dorrevia.mtext.docstore.storage.FolderNotFoundException;
import de.dorrevia.mtext.docstore.storage.HeaderDataTranslation;
import de.dorrevia.mtext.docstore.storage.LockableDocumentDB;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.PreviewNotFoundException;
import de.dorrevia.mtext.docstore.storage.RecordAlreadyExistsException;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.docstore.storage.derby.DerbyDocumentDatabase;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderInfo;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.sql.SQLTransactionRollbackException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Document provider used by the mTEXT client API to allow accessing to resources from remote servers.
 */
public class LazyLoadResourceProvider extends ResourceProviderDecorator {
	/**
	 * Local database side: folder ids, folder hashes, transactions, storage and the downloaded
	 * copies of server resources all go through this provider.
	 */
	private final DocumentDatabaseResourceProvider mDatabaseProvider;
	/**
	 * Folders already compared with the server during this provider's life. Entries are added
	 * before the update runs, are removed again after a deadlock or a vanished hash, and are all
	 * cleared by dropCaches.
	 */
	private final Set<FolderName> mVerifiedFolders = Collections.synchronizedSet(new HashSet<>());
	private final RemoteResourceProvider mRemoteProvider;
	/**
	 * Builds the returned resource directly from downloaded content in loadResource, instead of
	 * reading it back from the database.
	 */
	private final ResourceFactory mResourceFactory = new ResourceFactory(false);

	/**
	 * Creates a new provider.
	 * @param decorated the underlying resource provider.
	 * @param databaseProvider the document database resource provider to be used to query server resources.
	 * @param database the database
	 * @throws ProviderException in case of errors.
	 */
	@SuppressFBWarnings("SECUHE")
	public LazyLoadResourceProvider(IResourceProvider decorated, DocumentDatabaseResourceProvider databaseProvider,
			IDocumentDatabaseProvider database, MTextImpl mtext) throws ProviderException {
		super(decorated);
		mDatabaseProvider = databaseProvider;
		mRemoteProvider = new RemoteResourceProvider(mtext, database, null, null, false);

		// The library root folder is checked at construction. If the local hash loads and its
		// content hash equals the server's, the folder is only marked verified; a null remote
		// content hash never counts as a match.
		final DocumentName listName = getFolderHashName(FolderName.LIB_FOLDER_NAME);
		final FolderHashResource remoteHash = (FolderHashResource)mRemoteProvider.loadResource(listName.getFolderName(),
				listName, ResourceType.FOLDER_HASH);
		try {
			final FolderHashResource localHash = tryLoadFolderHash(FolderName.LIB_FOLDER_NAME, listName);
			final String remoteContentHash = remoteHash.getContentHash(false);
			if (remoteContentHash != null && remoteContentHash.equals(localHash.getContentHash(false))) {
				mVerifiedFolders.add(FolderName.LIB_FOLDER_NAME);
			}
		} catch (ProviderException e) {
			// A failed local load runs a full verification. The remote hash already fetched is put
			// into the cache, which verifyFolder reads before asking the server, so it is not
			// requested twice.
			final HashMap<FolderName, FolderHashResource> cache = new HashMap<>();
			cache.put(FolderName.LIB_FOLDER_NAME, remoteHash);
			verifyFolder(FolderName.LIB_FOLDER_NAME, false, cache);
		}
		// Runs whether or not the root matched: subfolders whose local hash already equals the
		// server's are marked verified, recursively, so later accesses skip them.
		cacheUnchangedPaths(remoteHash);
	}

	/**
	 * Creates a new provider.
	 * @param database the database.
	 * @throws ProviderException in case of errors.
	 */
	public LazyLoadResourceProvider(IDocumentDatabaseProvider database, MTextImpl mtext) throws ProviderException {
		// Builds a database resource provider over the same database that is also handed to the
		// remote provider.
		this(new DocumentDatabaseResourceProvider(database), database, mtext);
	}

	/**
	 * Creates a new provider.
	 * @param databaseProvider the document database resource provider to be used to query server resources.
	 * @param database the database
	 * @throws ProviderException in case of errors.
	 */
	public LazyLoadResourceProvider(DocumentDatabaseResourceProvider databaseProvider, IDocumentDatabaseProvider database,
			MTextImpl mtext) throws ProviderException {
		this(null, databaseProvider, database, mtext);
	}

	/**
	 * Only absolute project subfolders are synchronized before the name is resolved; other names
	 * go straight to the decorated provider.
	 */
	@Override
	public DocumentName resolveResourceName(FolderName base, DocumentName name, ResourceType resourceType, Date validAt) throws ProviderException {
		final FolderName folderName = name.getFolderName();
		if (folderName != null && folderName.isProjectSubfolder() && folderName.isAbsolute()) {
			verifyFolder(folderName, false);
		}
		return super.resolveResourceName(base, name, resourceType, validAt);
	}
	
	/**
	 * Synchronizes the folder, then delegates. On failure three cases are recovered: missing
	 * content in an absolute project folder is downloaded and stored, a missing MODEL_PREVIEW is
	 * retried after loading the MODEL, and a missing document in an absolute project folder is
	 * dropped and loaded again. Any other failure is rethrown unchanged.
	 */
	@Override
	public IResource loadResource(FolderName base, DocumentName name, ResourceType resourceType, String password, Date validAt,
			String versionHash) throws ProviderException {
		final FolderName folderName = name.getFolderName();
		final boolean absoluteProjectFolder = folderName != null && folderName.isAbsolute() && folderName.isProjectSubfolder();
		if (absoluteProjectFolder) {
			verifyFolder(folderName, false);
		}
		try {
			return super.loadResource(base, name, resourceType, password, validAt, versionHash);
		} catch (ProviderException e) {
			if (absoluteProjectFolder && e.getCause() instanceof ContentNotFoundException) {
				// The same class monitor as verifyFolder and tryLoadFolderHash, so a download
				// never interleaves with a folder update in this JVM.
				synchronized (DerbyDocumentDatabase.class) {
					boolean commit = false;
					try {
						// Makes sure the folder exists locally before anything is stored into it.
						mDatabaseProvider.createFolderPath(folderName);
						// The local active version's content hash is passed to readRemoteResource.
						// It stays null when the header cannot be read, which is only logged, or
						// when there is no active version.
						String contentHash = null;
						try {
							final DocumentHeader header = mDatabaseProvider.getDocumentHeader(base, name, resourceType, password,
									validAt, versionHash);
							if (header.getActiveVersion() != null) {
								contentHash = header.getActiveVersion().getContentHash();
							}
						} catch (ProviderException pe) {
							Debug.message("Failed to get local hash of " + name + " (" + pe + ")", 3);
						}
						final DocumentDatabaseResourceProvider.Transaction transaction = mDatabaseProvider.startTransaction();
						try {
							// The lock key comes from getFolderName, so every folder of one
							// project shares one lock.
							if (transaction.getDb() instanceof LockableDocumentDB && folderName != null) {
								((LockableDocumentDB)transaction.getDb()).lockFolder(getFolderName(folderName));
							}
							final TaskResultDocument remote = mRemoteProvider.readRemoteResource(name, password, validAt,
									contentHash);
							final IResourceStorage storage = mDatabaseProvider.getStorage();
							final TaskResultDocHeader docHeader = remote.getDocHeader();
							// Only the first content of the server result is used.
							final TaskResultContent docContent = remote.getContent(0);
							final Content content = docContent.getContent();
							final ResourceType remoteResourceType = ResourceType.valueOf(docHeader.getResourceType());
							try {
								// The local load is tried once more after the invalidated entry is
								// dropped. If it now succeeds, that result is returned and the
								// downloaded content is not stored.
								mDatabaseProvider.removeInvalidatedDocument(name);
								final IResource result = super.loadResource(base, name, resourceType, password, validAt,
										versionHash);
								commit = true;
								return result;
							} catch (ProviderException e2) {
								// Compressed resource types are stored from the compressed stream,
								// all others from the main content stream.
								final IResourceStorage.IResourceHandle handle = storage.storeResource(name, docHeader.getTitle(),
										docHeader.getDescription(), remoteResourceType,
										remoteResourceType.isCompressed()
												? content.getCompressedDataStream()
												: content.getMainContentStream(),
										null, docHeader.getChanged());
								mDatabaseProvider.resourceChanged(name);
								// Set before the resource is built, so a parse failure in
								// createResource still commits the stored content.
								commit = true;
								try {
									// The returned resource carries the new handle's document id
									// and version number and is decoded as UTF-8.
									return mResourceFactory.createResource(resourceType, name, handle.getDocumentId(),
											docHeader.getTitle(), docHeader.getDescription(), content, "UTF-8",
											handle.getVersionNumber(), docHeader.getChanged(), docHeader.getContentHash());
								} catch (IOException | SAXException | ParserConfigurationException e1) {
									throw new ProviderException(e1);
								}
							}
						} catch (NotAllowedException | SeriousStorageException e1) {
							throw new ProviderException(e1);
						} finally {
							// Commits only when the flag was set; otherwise the transaction is
							// rolled back and the rollback is logged.
							mDatabaseProvider.closeTransaction(transaction, commit);
							if (!commit) {
								Debug.message("Transaction rolled back." + name, 3);
							}
						}
					} catch (ProviderException e2) {
						// This also catches the wrapped failures thrown above. When the record
						// already exists locally, the invalidated entry is dropped and the whole
						// load starts again through this method.
						if (e2.getCause() instanceof RecordAlreadyExistsException) {
							mDatabaseProvider.removeInvalidatedDocument(name);
							return loadResource(base, name, resourceType, password, validAt, versionHash);
						} else {
							throw e2;
						}
					} catch (SeriousStorageException | NotAllowedException e1) {
						throw new ProviderException(e1);
					}
				}
			} else if (e.getCause() instanceof PreviewNotFoundException) {
				if (resourceType == ResourceType.MODEL_PREVIEW) {
					// The MODEL is loaded through this provider, downloading it if needed, and its
					// result is discarded. The preview load is then repeated once, and a second
					// failure propagates.
					loadResource(base, name, ResourceType.MODEL, password, validAt, versionHash);
					return super.loadResource(base, name, resourceType, password, validAt, versionHash);
				}
			} else if (absoluteProjectFolder && e.getCause() instanceof DocumentNotFoundException) {
				// The document vanished locally, so its invalidated entry is removed and the load
				// restarts from the folder check.
				mDatabaseProvider.removeInvalidatedDocument(name);
				Debug.message("Document " + name + " deleted - load again.", 4);
				return loadResource(base, name, resourceType, password, validAt, versionHash);
			}
			throw e;
		}
	}
	
	/**
	 * Lock key for a folder: "root" for the library root folder, otherwise the project name.
	 */
	private static String getFolderName(FolderName folderName) {
		return folderName.isLibraryRootFolder() ? "root" : folderName.getProjectName();
	}

	@Override
	public void dropCaches() {
		// With the set empty, every folder is compared with the server again on its next access.
		mVerifiedFolders.clear();
		super.dropCaches();
	}
	
	@Override
	public void listResources(IResourceInfoCollection collection, FolderName base,
			String namePrefix, ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale) throws ProviderException {
		// With no base folder the listing comes entirely from the server, and nothing is
		// synchronized locally.
		if (base == null) {
			mRemoteProvider.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
		} else {
			// Project subfolders are synchronized first, including all subfolders when the listing
			// recurses.
			if (base.isProjectSubfolder()) {
				verifyFolder(base, recurseSubdirectories);
			}
			super.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
		}
	}

	@Override
	public void listProjectResources(IResourceInfoCollection collection, FolderName base,
			String namePrefix, ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale) throws ProviderException {
		if (base == null) {
			mRemoteProvider.listProjectResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
		} else {
			if (base.isProjectSubfolder()) {
				verifyFolder(base, recurseSubdirectories);
			}
			super.listProjectResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
		}
	}

	/**
	 * Verifies every subfolder named in the given hash. All of them share one cache, so a single
	 * recursive server read can serve every level.
	 */
	private void verifySubfolders(FolderHashResource hash, boolean recurseSubdirectories,
			Map<FolderName, FolderHashResource> cache) throws ProviderException {
		Iterable<FolderInfo> subfolders = hash.getSubfolders();
		if (subfolders != null) {
			for (FolderInfo folderInfo : subfolders) {
				final FolderName folderName = folderInfo.getFolderName();
				verifyFolder(folderName, recurseSubdirectories, cache);
			}
		}
	}

	/**
	 * Convenience form that starts with no cache; no caller in this class uses the returned flag.
	 */
	private boolean verifyFolder(FolderName folder, boolean recurseSubdirectories) throws ProviderException {
		return verifyFolder(folder, recurseSubdirectories, null);
	}
	
	/**
	 * Compares the folder's local ".list" hash with the server's and applies the differences. It
	 * returns false only when a deadlock (SQL state 40001) or a vanished local hash rolled back the
	 * update, and true in every other case, including server errors.
	 */
	private boolean verifyFolder(FolderName folder, boolean recurseSubdirectories, Map<FolderName, FolderHashResource> cache)
			throws ProviderException {
		final DocumentName listName = getFolderHashName(folder);
		if (mVerifiedFolders.contains(folder)) {
			// An already verified folder is not compared again, but when recursing, its subfolders
			// taken from the local hash are still checked. A failure to load that hash is ignored.
			if (recurseSubdirectories) {
				try {
					final FolderHashResource localHash = tryLoadFolderHash(folder, listName);
					if (cache == null) {
						cache = new HashMap<>();
					}
					verifySubfolders(localHash, recurseSubdirectories, cache);
				} catch (ProviderException e) {
					// just to be sure...
					return true;
				}
			}
			return true;
		}
		
		// Shortcut for non-recursive checks only: when an ancestor's local hash shows the folder
		// does not exist, it is marked verified without asking the server.
		if (!recurseSubdirectories && checkNonExistentFolder(folder)) {
			mVerifiedFolders.add(folder);
			return true;
		}
		
		if (cache == null) {
			cache = new HashMap<>();
		}
		// get remote copy of current folder to compare it with the local version
		FolderHashResource remoteHash;
		try {
			// The remote hash comes from the cache if present. Recursive checks request the whole
			// project folder with recursion, and this folder's entry is then taken from the cache
			// that readFolderHash fills.
			remoteHash = cache.get(folder);
			if (remoteHash == null) {
				FolderName readFolder = folder;
				if (recurseSubdirectories) {
					readFolder = folder.getProjectFolder();
				}				
				mRemoteProvider.readFolderHash(readFolder, recurseSubdirectories, cache);
				remoteHash = cache.get(folder);
			}
			if (remoteHash == null) {
				// access to the server folder is not allowed, ignore it
				mVerifiedFolders.add(folder);
				return true;
			}
		} catch (ProviderException e) {
			// The folder is not added to the verified set here, so the next access asks the server
			// again, while the caller continues with local data.
			Debug.message("Error getting folder hash for '" + folder + "' from server. " + e.getMessage(), 5);
			return true;
		}
		
		// already also mark it as folder as verified, to avoid possbile recursion
		mVerifiedFolders.add(folder);
		// Set when the folder had to be created locally; for a database that cannot lock, no local
		// hash is then loaded.
		boolean newFolder = false;
		
		// try to load local copy of folder content and compare it to the remote version
		FolderHashResource localHash;
		try {
			long folderId;
			try {
				folderId = mDatabaseProvider.getFolderId(folder);
			} catch (FolderNotFoundException e1) {
				// consider folder as new
				// if creating the folder fails, try once more
				newFolder = true;
				try {
					// Creation is retried once after a storage or permission failure; a second
					// failure ends in the outer catch and is wrapped.
					folderId = mDatabaseProvider.createFolderPath(folder);
				} catch (NotAllowedException | SeriousStorageException e) {
					folderId = mDatabaseProvider.createFolderPath(folder);
				}
			}
			
			synchronized (DerbyDocumentDatabase.class) {
				boolean commit = false;
				final DocumentDatabaseResourceProvider.Transaction transaction = mDatabaseProvider.startTransaction();
				try {
					final boolean lockable = transaction.getDb() instanceof LockableDocumentDB;
					if (lockable) {
						((LockableDocumentDB)transaction.getDb()).lockFolder(getFolderName(folder));
					}
					// a new folder that cannot be locked starts with an empty hash
					if (!lockable && newFolder) {
						localHash = new FolderHashResource(listName, -1, -1, null, "", null);
					} else {
						// load the local folder hash, an exception is thrown if it doesn't exist
						try {
							// An invalidated local hash is dropped before the local hash is read.
							mDatabaseProvider.removeInvalidatedDocument(listName);
							localHash = tryLoadFolderHash(folder, listName);
						} catch (ProviderException e2) {
							// no local hash: start with an empty one and try to compute it
							localHash = new FolderHashResource(listName, -1, -1, null, "", null);
							// Recomputes the hash from the local folder contents. Only a non-null
							// result reloads the stored hash; failures keep the empty hash built
							// above.
							final FolderHashUpdater hashUpdate = new FolderHashUpdater(mDatabaseProvider);
							try {
								// update local hash
								if (hashUpdate.computeHash(folder, null, lockable) != null) {
									localHash = (FolderHashResource)mDatabaseProvider.loadResource(folder, listName,
											ResourceType.FOLDER_HASH);
								}
							} catch (IOException | FolderNotFoundException | SeriousStorageException e) {
								// just ignore
							}
						}
					}
					// nothing to update if the local hash equals the remote one
					if (localHash.getContentHash(false) == null
							|| !localHash.getContentHash(false).equals(remoteHash.getContentHash(false))) {
						// The .list resource is locked and reloaded, and the comparison is
						// repeated on the reloaded hash. A hash brought up to date before the lock
						// was taken therefore leads to no second update.
						if (lockable) {
							((LockableDocumentDB)transaction.getDb()).lockResource(folderId, listName);
							try {
								localHash = (FolderHashResource)mDatabaseProvider.loadResource(folder, listName,
										ResourceType.FOLDER_HASH);
							} catch (ResourceNotFoundException e) {
								// folder hash vanished meanwhile, verify the folder again
								Debug.message("Folder hash not found trying again." + listName, 4);
								// A verification repeated here would run inside this transaction, which
								// is rolled back. The folder is left unverified, so the next access
								// repeats it.
								mVerifiedFolders.remove(folder);
								return false;
							}
						}

						// hashes differ: apply the remote changes
						if (localHash.getContentHash(false) == null
								|| !localHash.getContentHash(false).equals(remoteHash.getContentHash(false))) {
							try {
								checkChanges(folder, remoteHash, localHash);
							} catch (ProviderException se) {
								// Only a storage failure wrapping an
								// SQLTransactionRollbackException with this state is recovered;
								// any other failure is rethrown and rolled back in the finally
								// block.
								if (se.getCause() instanceof SeriousStorageException
										&& ((SeriousStorageException) se.getCause())
												.getCause() instanceof SQLTransactionRollbackException) {
									final SQLTransactionRollbackException ex = (SQLTransactionRollbackException) (((SeriousStorageException) se.getCause())
											.getCause());
									// On a deadlock the transaction is rolled back without an
									// exception, and the folder is removed from the verified set.
									if (ex.getSQLState().equals("40001")) {
										commit = false;
										mVerifiedFolders.remove(folder);
										Debug.message("Deadlock detected - recovering." + folder, 3);
										return false;
									}
								}
								throw se;
							}
							// store the remote folder hash locally
							try {
								// Storing the remote hash under its own name makes the next
								// comparison of this folder match without another update.
								mDatabaseProvider.getStorage().storeResource(remoteHash.getName(), null, null,
										ResourceType.FOLDER_HASH, remoteHash.getStream(), null, null, -1, null);
							} catch (IOException e) {
								throw new ProviderException(e);
							}
						}
					}
					// Also reached when the hashes were equal, and then the transaction commits
					// with nothing written.
					commit = true;
				} catch (NotAllowedException | SeriousStorageException e) {
					throw new ProviderException(e);
				} finally {
					mDatabaseProvider.closeTransaction(transaction, commit);
					if (!commit) {
						Debug.message("Transaction rolled back." + folder.getName(), 4);
					}
				}
				// Runs after the transaction is closed but still inside the monitor: unchanged
				// subfolders are marked verified, and the others are verified one by one when
				// recursing.
				cacheUnchangedPaths(remoteHash);
				if (recurseSubdirectories) {
					verifySubfolders(remoteHash, recurseSubdirectories, cache);
				}
			}
		} catch (Exception e) {
			// Every failure, including a ProviderException, is reported and wrapped again, so the
			// caller's getCause() is the caught exception itself.
			Debug.reportException("Exception caught.", e);
			throw new ProviderException(e);
		}
		// The content of both hashes is released only after a successful update.
		remoteHash.releaseContent();
		localHash.releaseContent();
		return true;
	}

	/**
	 * Walks up the parents until it finds a verified one, whose local hash decides: a missing
	 * entry or a missing hash means the folder does not exist, and other errors mean it is assumed
	 * to exist. Example: for /p/a/b, with only /p verified and /p's hash lacking /p/a, the check
	 * for /p/a returns true, so /p/a/b does too. With no parent left, the result is false.
	 */
	private boolean checkNonExistentFolder(FolderName folder) {
		FolderName parent = folder.getParentName();
		if (parent != null && mVerifiedFolders.contains(parent)) {
			try {
				final FolderHashResource parentHash = tryLoadFolderHash(parent, getFolderHashName(parent));
				return !parentHash.contains(folder);
			} catch (ResourceNotFoundException e) {
				return true;
			} catch (ProviderException e) {
				// nothing possible, assume folder exists
				return false;
			}
		}
		if (parent != null && checkNonExistentFolder(parent)) {
			return true;
		}
		return false;
	}

	/**
	 * Loads the folder's local hash under the class monitor. After a first failure, the
	 * invalidated entry is dropped and one more attempt is made; that second failure propagates.
	 */
	public FolderHashResource tryLoadFolderHash(FolderName folder, DocumentName listName) throws ProviderException {
		FolderHashResource localHash;
		synchronized (DerbyDocumentDatabase.class) {
			try {
				localHash = (FolderHashResource)mDatabaseProvider.loadResource(folder, listName,
						ResourceType.FOLDER_HASH);
			} catch (ProviderException e) {
				mDatabaseProvider.removeInvalidatedDocument(listName);
				localHash = (FolderHashResource)mDatabaseProvider.loadResource(folder, listName,
						ResourceType.FOLDER_HASH);
			}
		}
		return localHash;
	}

	@Override
	public FolderName[] listSubfolders(FolderName folder, boolean recursive) throws ProviderException, ResourceNotFoundException {
		if (folder.isProjectSubfolder()) {
			// Project subfolders are synchronized before their subfolders are listed.
			verifyFolder(folder, false);
		}
		return super.listSubfolders(folder, recursive);
	}
	
	private DocumentName getFolderHashName(FolderName folder) {
		// Each folder's hash is kept as the document ".list" inside that folder.
		return new DocumentName(folder, ".list");
	}

	@SuppressFBWarnings("SECUHE")
	private void cacheUnchangedPaths(FolderHashResource remoteHash) {
		final ArrayList<ResourceInfo> resources = new ArrayList<>();
		final Iterable<FolderInfo> subfolders = remoteHash.getSubfolders();
		for (FolderInfo remote : subfolders) {
			try {
				final FolderName folderName = remote.getFolderName();
				mDatabaseProvider.listResources(resources, folderName, null, ResourceType.FOLDER_HASH, null, false, null);
				if (resources.size() == 1) {
					final String remoteContentHash = remote.getContentHash();
					final String resContentHash = resources.get(0).getContentHash();
					if (remoteContentHash.equals(resContentHash)) {
						mVerifiedFolders.add(folderName);
						// check if hash of this folder is identical to the local hash
						// then mark all sub folders as already updated
						final FolderHashResource subfolderHash = tryLoadFolderHash(folderName, getFolderHashName(folderName));
						cacheUnchangedPaths(subfolderHash);
					}
				}
			} catch (ProviderException e) {
				// ignore the current folder
			}
			// The list is reused for every subfolder, so it is emptied after each one.
			resources.clear();
		}
	}

	/**
	 * Applies the difference between the two hashes to local storage within the caller's
	 * transaction.
	 */
	private void checkChanges(FolderName folder, FolderHashResource remoteHash, FolderHashResource localHash) throws ProviderException {
		final IResourceStorage storage = mDatabaseProvider.getStorage();
		final boolean versioning = storage.isVersioning();
		boolean containsTranslation = false;
		for (ResourceInfo remote : remoteHash.getResources()) {
			// Any remote TRANSLATION resource, changed or not, makes the folder's title
			// translations refresh below.
			containsTranslation |= ResourceType.TRANSLATION.equals(remote.getResourceType());
			final ResourceInfo local = localHash.get(remote.getName());
			if (local == null || !local.getContentHash().equals(remote.getContentHash())) {
				// Only metadata and the remote content hash are written; the content stream is the
				// storage's no-content stream, so the content itself is fetched later by
				// loadResource.
				storage.storeResource(remote.getFullName(), remote.getTitle(), remote.getDescription(),
						remote.getResourceType(), IResourceStorage.NO_CONTENT_INPUTSTREAM, null, remote.getChangeDate(), -1,
						remote.getContentHash());
			}
		}
		for (ResourceInfo local : localHash.getResources()) {
			// Local entries absent from the remote hash are recorded as removed now under
			// versioning, and deleted otherwise.
			if (!remoteHash.contains(local.getName())) {
				if (versioning) {
					storage.storeResourceRemoval(local.getFullName(), local.getResourceType(), new Date());
				} else {
					storage.deleteResource(local.getFullName());
				}
			}
		}

		for (FolderInfo remoteFolder : remoteHash.getSubfolders()) {
			// Every remote subfolder is created locally, whether or not it changed.
			storage.createFolder(remoteFolder.getFolderName());
		}

		if (containsTranslation) {
			final TaskResultListTranslations translations = mRemoteProvider.listResourceTitleTranslations(folder);
			if (Debug.isTraceEnabled()) {
				Debug.message("Updating translations in folder '" + folder + "'. "
						+ translations.getTranslations().size() + " lines received.", 5);
			}
			for (HeaderDataTranslation tr : translations.getTranslations()) {
				// Each translation line names a resource in this folder and updates that
				// resource's title and description for its locale.
				mDatabaseProvider.getStorage().updateResourceTitleTranslation(new DocumentName(folder, tr.getName()), tr.getLocaleID(),
						tr.getTitle(), tr.getDescription());
			}
		}
	}
}
