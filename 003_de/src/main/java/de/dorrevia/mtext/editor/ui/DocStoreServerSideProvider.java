/*
 * Serves the editor's document and folder operations from a DocStore database. Each storage call
 * borrows a DocumentDatabase from the database provider, returns it in a finally block, and turns
 * storage exceptions into OperationFailedException or DocumentStorageException. Resource loads go
 * through getResourceProvider(ResourceType), which sends document, container and favourite types
 * to a database-backed provider and all other types to the UI's provider. getRootDocumentFolder
 * builds the whole folder tree at once through loadSubfolders, while each DocumentFolder fetches
 * its document list only on first request and keeps it in a DocumentListImpl that holds a full
 * list and a filtered list side by side. Every content write makes a new UTF-8 version, sets it as
 * the header's active version and stores it as MTX content; several operations throw or do
 * nothing.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.api.SearchTreeRoot;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.model.DocumentContent;
import de.dorrevia.mtext.docstore.model.DocumentContentType;
import de.dorrevia.mtext.docstore.model.DocumentFolderInfo;
import de.dorrevia.mtext.docstore.model.DocumentHeader;
import de.dorrevia.mtext.docstore.model.DocumentType;
import de.dorrevia.mtext.docstore.model.OmsState;
import de.dorrevia.mtext.docstore.model.PrintoutInfo;
import de.dorrevia.mtext.docstore.provider.DocumentDatabaseResourceProvider;
import de.dorrevia.mtext.docstore.provider.IDocumentDatabaseProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.resource.IContentDocumentResource;
import de.dorrevia.mtext.docstore.storage.DocumentDatabase;
import de.dorrevia.mtext.docstore.storage.FolderNotFoundException;
import de.dorrevia.mtext.docstore.storage.InsufficientPermissionException;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.editor.common.DocumentListFilterCondition;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.common.IDocumentList;
import de.dorrevia.mtext.editor.common.IDocumentTemplateRoot;
import de.dorrevia.mtext.editor.common.IFolderRightsResolver;
import de.dorrevia.mtext.editor.common.IProgressListener;
import de.dorrevia.mtext.editor.common.IProjectInformation;
import de.dorrevia.mtext.editor.common.ISystemFolder;
import de.dorrevia.mtext.editor.common.MTextCommonException;
import de.dorrevia.mtext.editor.common.SystemFolder;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.prefs.FavouriteResources;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.InvalidDocumentNameException;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.ReaderInputStream;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.Reader;
import java.security.Principal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * A server side provider using a DocStore database (DatabaseSystem).
 */
public class DocStoreServerSideProvider extends LocalServerSideProvider
		implements IServerSideProvider, IEditorExtension
{
    /**
	 * The root path
	 */
    private static final String ROOT_PATH = "\\Root";
	/**
	 * The resource previder
	 */
	IResourceProvider mResourceProvider;
    /**
     * Database-backed provider built over the same database provider that the storage methods
     * borrow from; getResourceProvider(ResourceType) picks it for document, container and
     * favourite types.
     */
    IResourceProvider mDatabaseResourceProvider;
    /**
	 * The database provider.
	 */
	IDocumentDatabaseProvider mDatabaseProvider;
	/**
     * The document user information provider.
     */
    private DocumentUserInformationProvider mDocumentUserInformation;

	/**
	 * Create a new server side provider.
	 * 
	 * @param databaseProvider the database provider
	 * @return a new server side provider
	 */
	public static DocStoreServerSideProvider createDocStoreServerSideProvider(IDocumentDatabaseProvider databaseProvider) {
		return new DocStoreServerSideProvider(databaseProvider);
	}
	
	/**
	 * Create a new server side provider
	 * @param databaseProvider the database or data source provider.
	 */
	private DocStoreServerSideProvider(IDocumentDatabaseProvider databaseProvider) {
		mDatabaseProvider = databaseProvider;
		// Both providers are set only here, so the database-backed one always wraps the very
		// provider passed to the factory method.
		mDatabaseResourceProvider = new DocumentDatabaseResourceProvider(databaseProvider);
		
		// The UI's provider is read once at construction and the reference is kept, so a provider
		// the UI returns later is not seen by this instance.
		mResourceProvider = UI.getInstance().getResourceProvider();
	}

	/**
	 * Returns the UI's provider whatever the resource type; openDocument hands this one, not the
	 * database one, to SourceContent.
	 */
	protected IResourceProvider getResourceProvider() {
		return mResourceProvider;
	}
    
	/**
	 * Return the resource provider for the servied resource type.
	 * @param resourceType the requested resource type
	 * @return the resource provider for the servied resource type
	 */
	private IResourceProvider getResourceProvider(ResourceType resourceType) {
        // we can handle all resource types, but there is an optimized resource provider 
        // for all resources that are stored in the database
        if(resourceType != null) {
            // The null check above is needed because a switch on a null enum value throws
            // NullPointerException; a null type falls through to the UI's provider.
            switch(resourceType) {
	            case DOCUMENT:
	            case DOCUMENT_CONTAINER:
	            case TONIC_DOCUMENT_CONTAINER:
	            case FAVOURITE:
	                return mDatabaseResourceProvider;
	            default:
	                break;
	        }
        }

        // Every other type lands here, for example MODEL, which createDocument uses for model
        // names.
        return mResourceProvider;
	}
	
	/**
	 * Create a new folder in the given folder.
	 */
	public IDocumentFolder createFolder(IDocumentFolder inFolder, String newFolderName)
			throws OperationFailedException {
		try {
			// The borrowed instance must go back through returnDatabaseInstance on every path,
			// which the finally block below ensures even when a storage call throws.
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try {
				String parentFolderName;
				long locParentFolderId;
				if (inFolder != null && !inFolder.isRoot()) {
					parentFolderName = inFolder.getFolderName().getName();
					// The parent is resolved by its full folder name; if it is not stored,
					// FolderNotFoundException is reported as "Parent folder not found".
					locParentFolderId = database.getFolderId(new FolderName(parentFolderName));
				} else {
					// With no parent folder or the root, -1 is passed as the parent id and no
					// folder lookup is done.
					locParentFolderId = -1;
					parentFolderName = "";
				}
		
				// The folder is created in storage with full access rights before any in-memory
				// object exists, so a storage failure leaves the tree unchanged.
				database.createFolder(
					locParentFolderId, newFolderName, 0, "", AccessRights.FULL_RIGHTS);
		
				// The full name joins the parent's full name and the new name with a backslash;
				// for the root or no parent the parent part is empty, so "Letters" becomes
				// \Letters, and "Old" under \Letters becomes \Letters\Old, the same form
				// loadSubfolders builds.
				DocumentFolder newFolder =
					new DocumentFolder(
						inFolder, newFolderName, new FolderName(parentFolderName + "\\" + newFolderName));
		
				if (inFolder != null) {
					// The cast requires inFolder to be a DocumentFolder of this provider; any
					// other IDocumentFolder makes it throw ClassCastException after the folder was
					// already stored.
					DocumentFolder fldr = (DocumentFolder) inFolder;
					fldr.add(newFolder);
				} else {
					inFolder = newFolder;
				}
				// The new folder has been attached to its parent's children, so callers holding
				// that tree see it without reloading the root.
				return newFolder;
			} finally {
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		} catch (FolderNotFoundException e) {
			throw new OperationFailedException("Parent folder not found", e);
		} catch (InvalidFolderNameException e) {
			throw new OperationFailedException("Invalid name of parent folder", e);
		} catch (SeriousStorageException e) {
			throw new OperationFailedException(e);
		} catch (NotAllowedException e) {
			throw new OperationFailedException(e);
		}
	}

	/**
	 * Get a list of available projects.
	 */
	public IProjectInformation[] getAvailableProjects(FolderName folder)
			throws SeriousStorageException {
		try {
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try {
				// Each project contributes only its name; ProjectInformation gives an empty
				// description and null icon and template root.
				DocumentFolderInfo[] projects = database.getProjectList();
				ArrayList<IProjectInformation> result = new ArrayList<IProjectInformation>();
 				
				for (int i = 0; i < projects.length; i++) {
					result.add(new ProjectInformation(projects[i].getName()));
				}
    			
    			return result.toArray(new IProjectInformation[result.size()]);
			} finally {
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		 } catch (FolderNotFoundException e) {
		 	// A FolderNotFoundException here counts as having no projects and yields an empty
		 	// array rather than an error.
		 	return new IProjectInformation[0];
		 }
	}

	/**
	 * Load the sub folders of the given folder (aFolder) recursively.
	 */
	private void loadSubfolders(IDocumentFolder aFolder, DocumentDatabase database)
		throws FolderNotFoundException, SeriousStorageException, InvalidFolderNameException {
	
		// The top-level folders are stored without a parent (ID -1), under no named root folder.
		DocumentFolderInfo[] locFolders = aFolder.isRoot() ? database.getSubfolders(-1L)
				: database.getSubfolders(new FolderName(aFolder.getFolderName().getName()));
	
		// Depth-first: each child is attached to aFolder and filled completely before the next
		// sibling is read, so one call loads the whole subtree with the single borrowed database.
		for (int i = 0; i < locFolders.length; i++) {
			// A fresh buffer per child; the root's own name is left out, so children of the root
			// are named \Letters and not \Root\Letters.
			StringBuffer folderName = new StringBuffer();
			if (!aFolder.isRoot()) {
				folderName.append(aFolder.getFolderName().getName());
			}
			folderName.append("\\" + locFolders[i].getName());
	
			DocumentFolder folder =
				new DocumentFolder(aFolder, locFolders[i].getName(), new FolderName(folderName.toString()), false);
			((DocumentFolder) aFolder).add(folder);
			// Recursion depth equals the folder nesting depth in storage.
			loadSubfolders(folder, database);
		}
	}

	/**
	 * Get the root document folder (containing the complete folder structure).
	 */
	public IDocumentFolder getRootDocumentFolder() throws OperationFailedException {
		try {
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try {
				// The root flag makes loadSubfolders ask for parent id -1 and keep ROOT_PATH out
				// of the children's full names.
				IDocumentFolder locRootDocumentFolder = new DocumentFolder(null, ROOT_PATH, new FolderName(ROOT_PATH), true);
	
				// The full tree is read before the database is returned, so each call builds a
				// new, independent tree from storage.
				loadSubfolders(locRootDocumentFolder, database);
	
				return locRootDocumentFolder;
			} finally {
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		} catch (FolderNotFoundException e) {
			throw new OperationFailedException(e);
		} catch (SeriousStorageException e) {
			throw new OperationFailedException(e);
		} catch (InvalidFolderNameException e) {
			throw new OperationFailedException(e);
		}
	}
	
    /**
     * Gets the favourite root folder as instance of ISystemFolder.
     * Missing system and favourite folders are created first; the returned folder grants full rights.
     */
    public ISystemFolder getFavouriteRoot() throws OperationFailedException {
        // Reloads the whole folder tree on every call, so folders created by other calls since are
        // found.
        IDocumentFolder root = getRootDocumentFolder();
        // substring(1) drops the first character of the system folder's full name before turning
        // it into a path for the lookup under the root.
        IDocumentFolder systemRoot = root.getFolderByName(FolderName.fromPath(FolderName.SYSTEM_FOLDER.getName().substring(1)));
        if(systemRoot == null) {
            // If missing, the folder is created under the root with the last path element as name;
            // createFolder also attaches it to the loaded tree, so the lookup below can search it.
            systemRoot = createFolder(root, FolderName.SYSTEM_FOLDER.getLastPathElement());
        }
        
        String favo = FolderName.FAVOURITES_ROOT_FOLDER.getLastPathElement();
        IDocumentFolder result = systemRoot.getFolderByName(FolderName.fromPath(favo));
        if(result == null) {
            // The favourites folder is looked up and, if missing, created the same way one level
            // below the system folder.
            result = createFolder(systemRoot, favo);            
        }
        
        // The returned SystemFolder is built from FAVOURITES_ROOT_FOLDER, not from the folder
        // objects found or created above; its resolver grants full rights for any folder name.
        return new SystemFolder(new IFolderRightsResolver() {

            public AccessRights getFolderAccessRights(FolderName folderName) {
                return AccessRights.FULL_RIGHTS;
            }
            
        }, 
        FolderName.FAVOURITES_ROOT_FOLDER);
    }
    
	/**
	 * Create a new document using the DocStore.
	 */
	public EditorActionOpenData createDocument(
			String temporaryDocumentKey, FolderName base,
			DocumentName documentName,
			String description,	Content content,
			Properties userDefinedProperties, String password,
			boolean overwrite, boolean versioning) throws DocumentStorageException {
		try {
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try {
				// The folder id is resolved first, so a missing folder fails with
				// DocumentFolderNotFoundException before any existence check, delete or write.
				long locFolderId = database.getFolderId(new FolderName(documentName.getFolder()));

				// test if there is already a document with the given name in the folder
				try {
					// Model names are checked through the MODEL type, which getResourceProvider
					// maps to the UI's provider; other names go to the database-backed provider.
					ResourceType rt = documentName.isModelName() ? ResourceType.MODEL : ResourceType.DOCUMENT;
					// With overwrite set, the existing document is deleted using the caller's
					// password, so a wrong password stops the overwrite with a
					// DocumentStorageException before anything is created.
					if(getResourceProvider(rt).existsDocument(documentName)) {
						if (!overwrite) {
							throw new DocumentAlreadyExistsException("Document allready exists", documentName);
						} else {
							deleteDocument(documentName, password);
						}
					}
				} catch (ProviderException e) {
					throw new DocumentStorageException(e, documentName);
				}
	
				// The document is created unversioned with full rights, typed MODEL for model
				// names and DOCUMENT otherwise.
				DocumentHeader dh =
					database.createDocument(
						locFolderId,
						documentName,
						documentName.isModelName() ? DocumentType.MODEL : DocumentType.DOCUMENT,
						null,
						null,
						DocumentHeader.Versioning.FALSE,
						AccessRights.FULL_RIGHTS);

				// the name of the document may be changed by DocumentDatabase, we need the new name:
				documentName = dh.getDocumentName();
                
                // The description is stored by updating the header returned from creation; a null
                // description skips this extra write.
                if (description != null) {
                    dh.setDescription(description);
                    database.updateDocumentHeader(dh, null, AccessRights.FULL_RIGHTS);
                }
				    
				// Content is written as a new active version; with null content the document is
				// created without a content write here.
				if (content != null) {
					writeDocumentContent(documentName, dh.getDocumentId(), content, dh, database);
				}
	
				// User-defined properties are written against the new document id; null skips the
				// write.
				if (userDefinedProperties != null) {
					database.writeProperties(
						dh.getDocumentId(),
						userDefinedProperties,
						AccessRights.FULL_RIGHTS);
				}
	        
	            // return document data with the new content
				return openDocument(documentName, password, false);
			} finally {
				// Returned before the exception mapping below runs, so the instance is back in the
				// provider even when an error is rethrown.
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		} catch (FolderNotFoundException e) {
			throw new DocumentFolderNotFoundException(
				"Folder " + documentName.getFolder() + " not found", "",  e, documentName);
		} catch (SeriousStorageException e) {
			throw new DocumentStorageException(
				"Serious Storage Exception", "", e, documentName);
		} catch (InvalidFolderNameException e) {
			throw new DocumentStorageException("Invalid folder name", "", e, documentName);
		} catch (NotAllowedException e) {
			throw new DocumentStorageException("Not enought rights", "", e, documentName);
		} catch (de.dorrevia.mtext.docstore.storage.DocumentNotFoundException e) {
			// DocumentNotFoundException is the storage package's own type, written fully
			// qualified; it is reported here as unexpected.
			throw new DocumentStorageException("Unexpected exception", "", e, documentName);
		}
	}
	
	/**
	 * Close document in DocStore. Does nothing.
	 */
	public void closeDocument(DocumentName documentName) throws DocumentStorageException {
	}

	/**
	 * Helper method; get a document list of all documents in the given folder.
	 */
	private IDocumentList getDocumentList(FolderName folderName) {
		// The list is created before the database call, so it is returned even when storage fails,
		// holding whatever was added before the failure.
		DocumentListImpl documentList = new DocumentListImpl(folderName);

		try {
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try {
				// Only DOCUMENT headers are read, so models in the folder are not listed; the
				// default locale and full rights are used.
				DocumentHeader[] documentHeaders =
					database.getDocumentHeaders(new FolderName(folderName.getName()), DocumentType.DOCUMENT, Locale.getDefault(), AccessRights.FULL_RIGHTS, false);
	
				for (int i = 0; i < documentHeaders.length; i++) {
					// Each entry is named with the requested folder plus the header's document
					// name as a string, and keeps the header's description.
					documentList.addDocument(
						new DocumentInformation(
							new DocumentName(folderName, documentHeaders[i].getDocumentName().toString()),
							documentHeaders[i].getDescription()));
				}
			} finally {
				mDatabaseProvider.returnDatabaseInstance(database);
			}
		} catch (FolderNotFoundException e) {
			// Every failure is only reported through Debug; the caller gets the entries added so
			// far, possibly none.
			Debug.reportException("Unable to create document list.", e);
		} catch (InvalidDocumentNameException e) {
			Debug.reportException("Unable to create document list.", e);
		} catch (InvalidFolderNameException e) {
			Debug.reportException("Unable to create document list.", e);
		} catch (SeriousStorageException e) {
			Debug.reportException("Unable to create document list.", e);
		}

		return documentList;
	}

	/**
	 * Copies by loading the source through the database-backed provider and passing its content to
	 * createDocument, which handles the overwrite check; the result is the name createDocument
	 * ends with, which the database may have changed.
	 */
	public DocumentName copyDocument(
			DocumentName sourceDocument, String password,
			DocumentName destinationDocument, boolean overwrite)
		throws OperationFailedException {
		try {
		    // The casts require the loaded resource to be an IContentDocumentResource; any other
		    // resource makes them throw ClassCastException.
		    IDocumentResource content = (IDocumentResource) 
                getResourceProvider(ResourceType.DOCUMENT).loadResource(null, sourceDocument, ResourceType.DOCUMENT, password);
			
            // No description or user properties are passed, so the copy carries only the source's
            // content.
            return createDocument(null, null, destinationDocument, 
			        null, ((IContentDocumentResource)content).getContent(), null, password, 
					overwrite, false).getDocName();
		} catch (ProviderException e) {
			throw new OperationFailedException(e);
		}
	}

	/**
	 * DocStore implementation of IDocumentList interface.
	 */
	private class DocumentListImpl implements IDocumentList {
		private FolderName mFolderName;
		/**
		 * Holds every loaded entry; mFilteredDocumentList holds the entries approved by mCondition
		 * and is read only while a condition is set.
		 */
		private List mDocumentList = new ArrayList();
		private List mFilteredDocumentList = new ArrayList();
		private Comparator mNameComparatorAsc;
		private Comparator mNameComparatorDesc;
		private Comparator mDescriptionComparatorAsc;
		private Comparator mDescriptionComparatorDesc;
		/**
		 * A null condition means unfiltered; getDocument, the counts and the iterators then read
		 * mDocumentList.
		 */
		private DocumentListFilterCondition mCondition = null;
        /**
         * Created on the first addProgressListener call; null means no listeners.
         */
        private ArrayList<IProgressListener> mProgressListeners;
        
		public DocumentListImpl(FolderName name) {
			super();
			mFolderName = name;

			// The name comparators compare the strings returned by getDocumentName.
			mNameComparatorAsc = new Comparator() {
				public int compare(Object o1, Object o2) {
					if (o1 instanceof IDocumentInformation && o2 instanceof IDocumentInformation) {
						IDocumentInformation doc1 = (IDocumentInformation) o1;
						IDocumentInformation doc2 = (IDocumentInformation) o2;

						return doc1.getDocumentName().compareTo(doc2.getDocumentName());
					}

					return -1;
				}
			};

			// The descending comparators swap the operands instead of negating the result.
			mNameComparatorDesc = new Comparator() {
				public int compare(Object o1, Object o2) {
					if (o1 instanceof IDocumentInformation && o2 instanceof IDocumentInformation) {
						IDocumentInformation doc1 = (IDocumentInformation) o1;
						IDocumentInformation doc2 = (IDocumentInformation) o2;

						return doc2.getDocumentName().compareTo(doc1.getDocumentName());
					}

					return -1;
				}
			};

			// The description comparators call compareTo on the first description, so sorting by
			// description needs every description to be non-null.
			mDescriptionComparatorAsc = new Comparator() {
				public int compare(Object o1, Object o2) {
					if (o1 instanceof IDocumentInformation && o2 instanceof IDocumentInformation) {
						IDocumentInformation doc1 = (IDocumentInformation) o1;
						IDocumentInformation doc2 = (IDocumentInformation) o2;

						return doc1.getDocumentDescription().compareTo(doc2.getDocumentDescription());
					}

					return -1;
				}
			};

			mDescriptionComparatorDesc = new Comparator() {
				public int compare(Object o1, Object o2) {
					if (o1 instanceof IDocumentInformation && o2 instanceof IDocumentInformation) {
						IDocumentInformation doc1 = (IDocumentInformation) o1;
						IDocumentInformation doc2 = (IDocumentInformation) o2;

						return doc2.getDocumentDescription().compareTo(doc1.getDocumentDescription());
					}

					return -1;
				}
			};
		}

		/**
		 * Appends to the full list only; an active filter sees the new entry after the next
		 * setFilter call.
		 */
		public void addDocument(IDocumentInformation document) {
			mDocumentList.add(document);
		}

		/**
		 * While a condition is set the index refers to the filtered list; an index outside the
		 * list throws IndexOutOfBoundsException from the list itself.
		 */
		public IDocumentInformation getDocument(int index) throws MTextCommonException {
			if (mCondition != null) {
				return(IDocumentInformation) mFilteredDocumentList.get(index);
			}
			return(IDocumentInformation) mDocumentList.get(index);
		}

		public int getLoadedDocumentsCount() {
			if (mCondition != null) {
				return mFilteredDocumentList.size();
			}
			return mDocumentList.size();
		}

		public Iterator<IDocumentInformation> iterator() {
			if (mCondition != null) {
				return mFilteredDocumentList.iterator();
			}
			return mDocumentList.iterator();
		}

		/**
		 * An out-of-range start yields an empty iterator instead of throwing: with 3 entries,
		 * startFrom 2 iterates the last entry and startFrom 3 iterates nothing.
		 */
		public Iterator<IDocumentInformation> iterator(int startFrom) {
			List<IDocumentInformation> list = mCondition == null ? mDocumentList : mFilteredDocumentList;
			if(startFrom < 0 || startFrom >= list.size()) {
				return Collections.EMPTY_LIST.iterator();
			} else {
				return list.subList(startFrom, list.size()).iterator();
			}
		}

		/**
		 * All entries are loaded at once, so the total count equals the loaded count.
		 */
		public int getDocumentCount() {
			return getLoadedDocumentsCount();
		}

		public String getName() throws MTextCommonException {
			if (mFolderName != null) {
				return mFolderName.getName();
			}
			return null;
		}

		public String getQualifiedName() throws MTextCommonException {
			return mFolderName.getName();
		}

		public String origin() {
			return FolderOrigin.physical.name();
		}

		/**
		 * Only the full list is replaced; the filtered list is not rebuilt here, that happens in
		 * setFilter.
		 */
		public void refresh() throws MTextCommonException {
			if (mFolderName != null) {
				// The cast holds because getDocumentList always returns a DocumentListImpl.
				mDocumentList = ((DocumentListImpl) DocStoreServerSideProvider.this.getDocumentList(mFolderName)).mDocumentList;
			}
		}

		/**
		 * Null clears the filtered list; otherwise the filtered list is rebuilt from the full
		 * list, with listeners told start and stop around the pass even if approve throws.
		 */
		public void setFilter(DocumentListFilterCondition value) {
			mCondition = value;
			if (mCondition == null) {
				mFilteredDocumentList.clear();
			} else {
                fireOperationStarted();
                try {
    				// Apply filter conditions
    				mFilteredDocumentList.clear();
    				int size = mDocumentList.size();
    				IDocumentInformation docInfo;
    				// The full list's order is kept, so an earlier sort carries over into the
    				// filtered list.
    				for (int i = 0; i < size; i++) {
    					docInfo = (IDocumentInformation) mDocumentList.get(i);
    					if (mCondition.approve(docInfo)) {
    						mFilteredDocumentList.add(docInfo);
    					}
    				}
                } finally {
                    fireOperationFinished();
                }
			}
		}

		public void setMaxExecutionTime(int value) {
			// Do nothing
		}

		/**
		 * A sortBy of 1 sorts by name and 2 by description; any other value sorts nothing but
		 * still fires start and finish, and both lists are sorted so the filtered view keeps the
		 * same order.
		 */
		public void sort(int sortBy, boolean isAscending) throws MTextCommonException {
			fireOperationStarted();
			try {
			    // 1: sort by document name
			    if (sortBy == 1) {
			        Collections.sort(mDocumentList,
			            isAscending ? mNameComparatorAsc : mNameComparatorDesc);
			        if (mCondition != null) {
			            Collections.sort(mFilteredDocumentList,
			                isAscending ? mNameComparatorAsc : mNameComparatorDesc);
			        }
			    }
			
			    // 2: sort by description
			    if (sortBy == 2) {
			        Collections.sort(mDocumentList,
			            isAscending
			                ? mDescriptionComparatorAsc
			                : mDescriptionComparatorDesc);
			
			        if (mCondition != null) {
			            Collections.sort(mFilteredDocumentList,
			                isAscending
			                    ? mDescriptionComparatorAsc
			                    : mDescriptionComparatorDesc);
			        }
			    }
            } finally {
                fireOperationFinished();
            }
		}

		/**
		 * Acts only when the deleted document lies in this list's folder, and removes the first
		 * entry with the matching name from each list.
		 */
		public void documentDeleted(DocumentName document) {
			if (mFolderName.equals(document.getFolderName())) {
				String name = document.getName();
				IDocumentInformation doc;
				int size = mDocumentList.size();
				for (int i = 0; i < size; i++) {
					doc = (IDocumentInformation) mDocumentList.get(i);
					if (doc.getName().getName().equals(name)) {
						mDocumentList.remove(i);
						// The break matters: the loop bound was read before removal, so going on
						// would index past the shortened list.
						break;
					}
				}
			
				size = mFilteredDocumentList.size();
				for (int i = 0; i < size; i++) {
					doc = (IDocumentInformation) mFilteredDocumentList.get(i);
					if (doc.getName().getName().equals(name)) {
						mFilteredDocumentList.remove(i);
						break;
					}
				}
			}
		}

		/**
		 * A rename inside the same folder puts the new entry at the old index, keeping its place
		 * in the sort order; a move to another folder only removes it.
		 */
		public void documentRenamed(DocumentName original, DocumentName newName) {
			if (mFolderName.equals(original.getFolderName())) {
				String name = original.getName();
				fireOperationStarted();
				try {
    				IDocumentInformation doc;
    				boolean folderUnchanged = newName.getFolderName().equals(mFolderName);
    				int size = mDocumentList.size();
    				for (int i = 0; i < size; i++) {
    					doc = (IDocumentInformation) mDocumentList.get(i);
    					if (doc.getName().getName().equals(name)) {
    						mDocumentList.remove(i);
    						if (folderUnchanged) {
    							mDocumentList.add(i,
    								new DocumentInformation(newName, doc.getDocumentDescription()));
    						}
    						break;
    					}
    				}
    		
    				size = mFilteredDocumentList.size();
    				for (int i = 0; i < size; i++) {
    					doc = (IDocumentInformation) mFilteredDocumentList.get(i);
    					if (doc.getName().getName().equals(name)) {
    						mFilteredDocumentList.remove(i);
    						if (folderUnchanged) {
    							mFilteredDocumentList.add(i,
    								new DocumentInformation(newName, doc.getDocumentDescription()));
    						}
    						break;
    					}
    				}
    			} finally {
                    fireOperationFinished();
    			}
			}
		}

		public FolderName getFolderName() {
			return mFolderName;
		}

        /**
         * A null listener is ignored, and the same listener added twice is called twice.
         */
        public void addProgressListener(IProgressListener listener) {
            if(listener == null) return;
            if(mProgressListeners == null) {
                mProgressListeners = new ArrayList<IProgressListener>();
            }
            mProgressListeners.add(listener);
        }

        public void removeProgressListener(IProgressListener listener) {
            if(listener == null) return;
            if(mProgressListeners == null) {
                return;
            }
            mProgressListeners.remove(listener);
        }
        
        /**
         * Listeners are called in the order they were added; setFilter, sort and documentRenamed
         * pair each start with a stop in a finally block.
         */
        private void fireOperationStarted() {
            if(mProgressListeners != null) {
                for(int i = 0; i < mProgressListeners.size(); ++i) {
                    IProgressListener l = mProgressListeners.get(i);
                    l.start();
                }
            }
        }

        private void fireOperationFinished() {
            if(mProgressListeners != null) {
                for(int i = 0; i < mProgressListeners.size(); ++i) {
                    IProgressListener l = mProgressListeners.get(i);
                    l.stop();
                }
            }
        }
	}

	public void deleteDocument(DocumentName documentName, String password)
		throws DocumentStorageException {
        try {
            DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
            try {
                
                // Folder id, document id and header are resolved in turn; each lookup can fail
                // with its own not-found exception, mapped below.
                long folderId = database.getFolderId(documentName.getFolderName());
                long documentId = database.getDocumentId(folderId, documentName);
                DocumentHeader locHeader = database.readDocumentHeader(documentId, null);
                // The password is checked only when the active version has one; a document without
                // active version or password is deleted with any password, null included.
                if (locHeader.getActiveVersion() != null) {
                    if (locHeader.getActiveVersion().getPassword() != null) {
                        // equals is called on the stored password, so a null password argument
                        // fails the check.
                        if (!locHeader.getActiveVersion().getPassword().equals(password)) {
                            throw new DocumentStorageException("Invalid password, access denied.", "", documentName);
                        }
                    }
                }
                // Deletion runs with full rights once the password check has passed.
                database.deleteDocument(documentId, null, AccessRights.FULL_RIGHTS);
            } finally {
                mDatabaseProvider.returnDatabaseInstance(database);
            }
        } catch (InvalidDocumentNameException e) {
            throw new DocumentStorageException("Invalid document name.", "", e, documentName);
        } catch (InvalidFolderNameException e) {
            throw new DocumentStorageException("Invalid folder name.", "", e, documentName);
        } catch (FolderNotFoundException e) {
            throw new DocumentStorageException("Folder not found.", "", e, documentName);
        } catch (de.dorrevia.mtext.docstore.storage.DocumentNotFoundException e) {
            throw new DocumentStorageException("Document not found.", "", e, documentName);
        } catch (NotAllowedException e) {
            throw new DocumentStorageException("Not allowed operation, access denied.", "", e, documentName);
        } catch (InsufficientPermissionException e) {
            throw new DocumentStorageException("Insufficient Permission Exception", "", e, documentName);
        } catch (SeriousStorageException e) {
            throw new DocumentStorageException("Serious Storage Exception.", "", e, documentName);
        }
	}

	/**
	 * Open document and get content of document.
	 */
	public EditorActionOpenData openDocument(
			DocumentName documentName,
			String password, boolean readOnly)
		throws DocumentStorageException {

        try {
	        // The document is always loaded as DOCUMENT through the database-backed provider, even
	        // for a model name.
	        IDocumentResource content = getResourceProvider(ResourceType.DOCUMENT).loadDocument(documentName, password);
	        
	        // The result always carries full rights, with the readOnly flag passed through
	        // unchanged.
	        EditorActionOpenData result = new EditorActionOpenData(documentName, 
	                new SourceContent(content, getResourceProvider()), 
                    readOnly, AccessRights.FULL_RIGHTS, null);
	        
			return result;
       } catch (ProviderException e) {
			throw new DocumentStorageException(e, documentName);
        } catch (IOException e) {
            throw new DocumentStorageException(e, documentName);
        }
	}

	/**
	 * Open the given document version of the given document.
	 */
	public EditorActionOpenData openDocumentVersion(
			DocumentName documentName, DocumentVersion version, String password)
			throws DocumentStorageException {

        // Thrown unchecked, unlike the OperationFailedException used by the other operations that
        // are not supported.
        throw new UnsupportedOperationException("Not implemented.");
	}


	/**
	 * Do nothing; this is not implemented for DocStore.
	 */
	public void refreshDocumentList(FolderName name) throws OperationFailedException {
	}

	/**
	 * Do nothing; this is not implemented for DocStore.
	 */
	public void refreshFolderList() throws OperationFailedException {
	}

	/**
	 * Renaming is copy then delete: if the copy fails nothing is deleted, while a failing delete
	 * leaves both documents in place and its exception propagates.
	 */
	public DocumentName renameDocument(
			DocumentName sourceDocument, String password,
			DocumentName destinationDocument, boolean overwrite)
		throws OperationFailedException {
		
		DocumentName result =
			copyDocument(sourceDocument, password, destinationDocument, overwrite);

		// The source is deleted with the same password that was used to load it for the copy.
		deleteDocument(sourceDocument, password);

		return result;
	}

    /**
     * Registers this provider as the editor's extension and takes the editor's user information
     * and its view's hyphenation engine into this provider's fields.
     */
    public void setupEditorExtension(Editor editor, DocumentName name) {
        editor.setEditorExtension(this);
        
        mDocumentUserInformation = editor.getUserInformation();
        
        mHyphenationEngine = editor.getEditorView().getHyphenationEngine();
    }
    
    /**
     * Document user information, that is used for this provider.
     * 
     * @return the set document user information or - if not set - the super classes one.
     * @see de.dorrevia.mtext.editor.ui.LocalServerSideProvider#getDocumentUserInformation()
     */
    protected DocumentUserInformationProvider getDocumentUserInformation() {
        // Falls back to the inherited user information until setupEditorExtension has set one.
        return mDocumentUserInformation == null ? super.getDocumentUserInformation() : mDocumentUserInformation;
    }

    public boolean saveDocument(Editor editor) throws OperationFailedException {
        // The editor writes its document into an in-memory character buffer before any database
        // instance is borrowed.
        CharArrayReaderWriter locDocumentContent = new CharArrayReaderWriter();
        editor.saveDocument(locDocumentContent);

		// write modified document to database
		DocumentName documentName = editor.getDocument().getName();

		try {
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try {
				// The document must already exist; its id is resolved from folder and name, and a
				// missing one raises the not-found exceptions mapped below.
				long locFolderId = database.getFolderId(new FolderName(documentName.getFolder()));
				long locDocumentId = database.getDocumentId(locFolderId, documentName);
				// The stored header is read so that writeDocumentContent can set a new active
				// version on it.
				DocumentHeader locDocHeader = database.readDocumentHeader(locDocumentId, AccessRights.FULL_RIGHTS);
	
				writeDocumentContent(documentName, locDocumentId, locDocumentContent.toReader(),
					locDocHeader, database);
			} finally {
				mDatabaseProvider.returnDatabaseInstance(database);
			}
			
			// Reached only when every step succeeded; failures leave by exception instead of
			// returning false.
			return true;
		} catch (InvalidDocumentNameException e) {
			throw new DocumentStorageException("Invalid document name.", "", e, documentName);
		} catch (InvalidFolderNameException e) {
			throw new DocumentStorageException("Invalid folder name.", "", e, documentName);
		} catch (FolderNotFoundException e) {
			throw new DocumentStorageException(
				"Folder not found.", "Folder not found.", e, documentName);
		} catch (de.dorrevia.mtext.docstore.storage.DocumentNotFoundException e) {
			throw new DocumentStorageException(
				"Document not found.", "Document not found.", e, documentName);
		} catch (InsufficientPermissionException e) {
			throw new DocumentStorageException(
				"Insufficient Permission Exception", "", e, documentName);
		} catch (SeriousStorageException e) {
			throw new DocumentStorageException("Serious Storage Exception.", "", e, documentName);
		}
	}

	/**
	 * Used by saveDocument: the characters are streamed as UTF-8 bytes through ReaderInputStream
	 * and stored uncompressed, while the Content variant below stores bytes already
	 * ZIP-compressed.
	 */
	private void writeDocumentContent(
			DocumentName documentName, long locDocumentId, Reader locDocumentContent,
			DocumentHeader locDocHeader, DocumentDatabase database)
		throws DocumentStorageException {

		// A fresh version object is made for each write and set as the header's active version
		// before the write, so the header passed to writeDocument already points at it.
		de.dorrevia.mtext.docstore.model.DocumentVersion locVersion =
			new de.dorrevia.mtext.docstore.model.DocumentVersion(locDocHeader.getDocumentId());
		// The charset recorded on the version is kept in step with the UTF-8 used to encode the
		// stream below.
		locVersion.setCharset("UTF-8");
	
		locDocHeader.setActiveVersion(locVersion);

		try {
			database.writeDocument(
				locDocumentId,
				locDocHeader,
				locVersion,
				null,
				new DocumentContent(DocumentContentType.MTX, new ReaderInputStream(locDocumentContent, "UTF-8")),
				null,
				true,
				AccessRights.FULL_RIGHTS);
		} catch (de.dorrevia.mtext.docstore.storage.DocumentNotFoundException e) {
			throw new DocumentStorageException(
				"Document not found.", "Document not found.", e, documentName);
		} catch (SeriousStorageException e) {
			throw new DocumentStorageException("Serious Storage Exception.", "", e, documentName);
		} catch (NotAllowedException e) {
			throw new DocumentStorageException("Insufficient rights.", "", e, documentName);
		} catch (IOException e) {
			throw new DocumentStorageException(e, documentName);
		}
	}

	/**
	 * Write document content to the database.
	 */
	private void writeDocumentContent(
			DocumentName documentName, long locDocumentId, Content locDocumentContent,
			DocumentHeader locDocHeader, DocumentDatabase database)
		throws DocumentStorageException {
	
		// Same version handling as the Reader variant; the content is supplied as compressed bytes
		// marked ZIP, and a compression failure is reported as an IO error.
		de.dorrevia.mtext.docstore.model.DocumentVersion locVersion =
			new de.dorrevia.mtext.docstore.model.DocumentVersion(locDocHeader.getDocumentId());
		locVersion.setCharset("UTF-8");
	
		locDocHeader.setActiveVersion(locVersion);

		try {
			database.writeDocument(
				locDocumentId,
				locDocHeader,
				locVersion,
				null,
				new DocumentContent(DocumentContentType.MTX, locDocumentContent.getCompressedDataBytes(), Compression.ZIP),
				null,
				true,
				AccessRights.FULL_RIGHTS);
		} catch (de.dorrevia.mtext.docstore.storage.DocumentNotFoundException e) {
			throw new DocumentStorageException(
				"Document not found.", "Document not found.", e, documentName);
		} catch (SeriousStorageException e) {
			throw new DocumentStorageException("Serious Storage Exception.", "", e, documentName);
		} catch (NotAllowedException e) {
			throw new DocumentStorageException("Insufficient rights.", "", e, documentName);
		} catch (Content.ContentCompressionException e) {
			throw new DocumentStorageException("Unexpected IO Error", "", e, documentName);
		}	
	}

	public void setDeleteInGUI(Editor editor, boolean flag) throws OperationFailedException {
		// Do nothing; this is not supported by DocStore
	}

	/**
	 * Add folder name to error message.
	 */
	private String folderDeletionErrorMessage(String errorMessage, FolderName folder) {
		return "Folder " + folder + " could not be deleted. " + errorMessage;
	}
	
	/**
	 * Delete given folder in the database.
	 */
	public void deleteFolder(IDocumentFolder folder) throws OperationFailedException {
		FolderName folderName = folder.getFolderName();
		try {
			DocumentDatabase database = mDatabaseProvider.borrowDatabaseInstance();
			try {
				// A FolderNotFoundException is ignored below, so deleting a folder that is already
				// gone is not an error.
				long locFolderId = database.getFolderId(folderName);
				database.deleteFolder(locFolderId, AccessRights.FULL_RIGHTS, true);
			} finally {
				mDatabaseProvider.returnDatabaseInstance(database);
			}
			
		} catch (FolderNotFoundException e) {
			// ignore
		} catch (SeriousStorageException e) {
			// The technical message carries the folder name through folderDeletionErrorMessage,
			// and the localised message is picked by error kind.
			throw new OperationFailedException(folderDeletionErrorMessage(e.getMessage(), folderName),
				formatLocalizedMessage("ERROR_DELETING_FOLDER_COMMUNICATION", folderName), e);
		} catch (NotAllowedException e) {
			// A NotAllowedException is shown to the user with the message for a folder that is not
			// empty.
			throw new OperationFailedException(folderDeletionErrorMessage(e.getMessage(), folderName),
				formatLocalizedMessage("ERROR_DELETING_FOLDER_NOT_EMPTY", folderName), e);
		}
	}

    /**
     * Returns the given provider unchanged; no wrapping takes place.
     */
    public IResourceProvider wrapResourceProvider(IResourceProvider resourceProvider) {
        return resourceProvider;
    }

    /**
     * Each call returns a new, empty favourites object, since storing favourites throws.
     */
    public FavouriteResources getFavouriteTemplates() {
        return new FavouriteResources();
    }
    
    public SearchTreeRoot getTemplateSearchTreeRoot() throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    public void storeFavouriteTemplates(FavouriteResources favourites) throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    /**
     * Changes the user password for the current user of the current session.
     */
    public void changeUserPassword(String oldPassword, String newPassword) throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException(formatLocalizedMessage("ERROR_CHANGE_USER_PASSWORD_NOT_SUPPORTED")));     
    }

    public boolean isChangeUserPasswordSupported() {
        // this provider does not support change of user password.
        return false;
    }

    public String getServerDatabaseDescription() {
        // not supported for this provider
        return "";
    }

    public String getServerDatabaseName() {
        // not supported for this provider
        return "";
    }
    
    public OmsState getOmsDocumentState(String documentId) throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    public OmsState cancelOmsDocument(String documentId) throws OperationFailedException {
        throw new OperationFailedException(new UnsupportedOperationException());
    }

    /**
     * Holds only a project name; toString returns it, so the project shows by name wherever it is
     * printed.
     */
    private static class ProjectInformation implements IProjectInformation {
        private final String mName;
        
        ProjectInformation(final String name) {
            mName = name;
        }
        
        public String getName() {
            return mName;
        }

        public String getDescription() {
            return "";
        }

        public String getIcon() {
            return null;
        }

        public IDocumentTemplateRoot getDocumentTemplateRoot() {
            return null;
        }
        
        public String toString() {
            return mName;
        }
    }
    
	/**
	 * DocStore implementation of IDocumentFolder interface.
	 */
	private class DocumentFolder extends AbstractDocumentFolder implements IDocumentFolder {

		/**
		 * Members of this Folder.
		 */
		private ArrayList mChildren;
		
		/**
		 * Full backslash-separated folder name used for storage lookups; mName is the single
		 * display name.
		 */
		private final FolderName mFolder;
		
		private final String mName;
		
		/**
		 * True only for the tree root, which loadSubfolders and createFolder treat as parent id -1
		 * and an empty name prefix.
		 */
		private final boolean mRoot;
		
		private final IDocumentFolder mParent;
		
		/**
		 * Document list of this folder.
		 */
		private IDocumentList mDocumentList = null;
		
		DocumentFolder(IDocumentFolder parent, String name, FolderName fullName, boolean isRoot) {
			super();
			mName = name;
			mFolder = fullName;
			mRoot = isRoot;
			mParent = parent;
		}
		
		DocumentFolder(IDocumentFolder parent, String name, FolderName fullName) {
            this(parent, name, fullName, false);
		}
		
		public FolderName getFolderName() {
		    return mFolder;
		}

		public String getName() {
			return mName;
		}

		/**
		 * A folder is a leaf until its first child is added, because mChildren is created only in
		 * add.
		 */
		public boolean isLeaf() {
			if (mChildren == null) {
				return true;
			} else {
				return false;
			}
		}

		public Iterator listSubfolders() {
			if (mChildren == null) {
				return Collections.EMPTY_LIST.iterator();
			}
			return mChildren.iterator();
		}

		void add(DocumentFolder folder) {
			if (mChildren == null) {
				mChildren = new ArrayList();
			}

			mChildren.add(folder);
		}

		public boolean isRoot() {
			return mRoot;
		}
		
		public String toString() {
			return mName;
		}

		public IDocumentFolder getParent() {
			return mParent;
		}

		/**
		 * Empty means no subfolders and no documents; the first call loads the document list from
		 * storage, and an MTextCommonException counts as empty.
		 */
		public boolean isEmpty() {
			try {
				if (isLeaf() && getDocumentList().getLoadedDocumentsCount() == 0) {
					return true;
				} else {
					return false;
				}
			} catch (MTextCommonException e) {
				return true;
			}
		}

		/**
		 * A folder without children throws for any index; otherwise the list raises the bounds
		 * error itself.
		 */
		public IDocumentFolder getSubfolder(int index) {
			if (mChildren == null) {
	        	throw new IndexOutOfBoundsException("Subfolder index out of bounds (" + index + ")");
			}
			return (IDocumentFolder)mChildren.get(index);
		}

		public int getSubfolderCount() {
			return mChildren == null ? 0 : mChildren.size();
		}

		public IDocumentList getDocumentList() {
			if (mDocumentList == null) {
				// Loaded once on first use and cached; later changes in storage show only after
				// refresh on the list.
				mDocumentList = DocStoreServerSideProvider.this.getDocumentList(mFolder);
			}
	
			return mDocumentList;
		}
        
        /**
         * Every folder reports full rights, matching the full rights used for all storage calls.
         */
        public FolderAccessRights getAccessRights() {
            // All rights are allowed.
            return AccessRights.FULL_RIGHTS;
        }

        public FolderOrigin getOrigin() {
            return FolderOrigin.physical;
        }
		
	}

    /**
     * A simply implementation of IDocumentInformation interface.
     */
    private static class DocumentInformation implements IDocumentInformation {
        /**
         * Holds only a name and a description; the other metadata getters return null, zero, false
         * or empty arrays.
         */
        private final DocumentName mDocName;
        private final String mDocDescription;

        public DocumentInformation(DocumentName name, String description) {
            super();
            mDocName = name;
            mDocDescription = description;
        }
        
        public String getDocumentDescription() {
            return mDocDescription;
        }

        public DocumentName getName() {
            return mDocName;
        }

        public FolderName getProject() {
            return null;
        }

        public Principal getCreationPrincipal() {
            return null;
        }

        public Timestamp getCreationTimestamp() {
            return null;
        }

        /**
         * The plain name string that DocumentListImpl's name comparators sort by.
         */
        public String getDocumentName() {
            return mDocName.getName();
        }

        public IDocumentList getFolder() {
            return null;
        }

        public Principal getLastModifiedPrincipal() {
            return null;
        }

        public Timestamp getLastModifiedTimestamp() {
            return null;
        }

        public Principal getLastPrintedPrincipal() {
            return null;
        }

        public Timestamp getLastPrintedTimestamp() {
            return null;
        }

        public int getLockState() {
            return 0;
        }

        public String getLockedBySession() {
            return null;
        }

        public Principal getLockedByUser() {
            return null;
        }

        public Timestamp getLockedDate() {
            return null;
        }

        public String getQualifiedDocumentName() {
            return null;
        }

        public Properties getUserDefinedProperties() throws MTextCommonException {
            return null;
        }

        public void reload() throws MTextCommonException {
            // nothing to do here
        }

        public boolean isVersioning() {
            return false;
        }

        public DocumentVersion[] getDocumentVersions() {
            return new DocumentVersion[0];
        }

        public PrintoutInfo[] getPrintoutInfo() {
            return new PrintoutInfo[0];
        }

        public de.dorrevia.mtext.api.DocumentType getDocumentType() {
            return null;
        }

        public String getSystemMetadata(String key) {
            return null;
        }
    }
}
