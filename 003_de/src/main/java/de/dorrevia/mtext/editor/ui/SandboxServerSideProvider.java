/*
 * Answers the server-side provider interface without any server behind it, and isSupported reports
 * false. Storage, printing, export, datamapping, project, favourites-root and password operations
 * throw a checked exception wrapping a KernelNotAvailableException. Queries that can be answered
 * locally return neutral values: an empty root folder, no valid document names, empty favourites
 * and empty database strings. Close, refresh and editor-extension setup are no-ops. The class
 * keeps no fields, so no state is shared and calls need no particular order.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.SearchTreeRoot;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.AutoexecProcedureTargetType;
import de.dorrevia.mtext.docstore.model.OmsState;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.editor.common.DocumentListFilterCondition;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.common.IDocumentList;
import de.dorrevia.mtext.editor.common.IProgressListener;
import de.dorrevia.mtext.editor.common.IProjectInformation;
import de.dorrevia.mtext.editor.common.ISystemFolder;
import de.dorrevia.mtext.editor.common.MTextCommonException;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.prefs.FavouriteResources;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.runtime.EditHash;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

public class SandboxServerSideProvider extends AbstractServerSideProvider implements IServerSideProvider {
    /**
     * Closing does nothing and never throws, even though no document can have been opened through
     * this provider.
     */
    @Override
    public void closeDocument(final DocumentName documentName) throws DocumentStorageException {
    }

    @Override
    public DocumentName copyDocument(final DocumentName sourceDocument, final String password, 
            final DocumentName destinationDocument, final boolean overwrite)
            throws OperationFailedException {
        // Operation-style methods (copy, rename, createFolder, deleteFolder, print, export,
        // program execution) all fail with OperationFailedException wrapping
        // KernelNotAvailableException.
        throw new OperationFailedException(new KernelNotAvailableException());
    }

    @Override
    public EditorActionOpenData createDocument(final String temporaryDocumentKey, final FolderName base, 
            final DocumentName documentName, final String description, final Content content, 
            final Properties userDefinedProperties, final String password, final boolean overwrite, 
            final boolean versioning) throws DocumentStorageException {
        // Document storage methods (create, delete, open) instead throw DocumentStorageException
        // carrying the affected document name.
        throw new DocumentStorageException(new KernelNotAvailableException(), documentName);
    }

    @Override
    public IDocumentFolder createFolder(final IDocumentFolder inFolder,
            final String newFolderName) throws OperationFailedException {
        throw new OperationFailedException(new KernelNotAvailableException());
    }

    @Override
    public void deleteDocument(final DocumentName documentName, final String password) throws DocumentStorageException {
        throw new DocumentStorageException(new KernelNotAvailableException(), documentName);
    }

    @Override
    public int getMaxDocumentNameLength() {
        // Returns the fixed limit of 15 regardless of folder, even though isValidDocumentName
        // rejects every name.
        return 15;
    }

    @Override
    public IDocumentFolder getRootDocumentFolder() throws OperationFailedException {
        // A new anonymous root folder is built on each call. It has no parent, no subfolders and
        // an empty document list, so a folder view shows a single empty root.
        return new AbstractDocumentFolder() {
            @Override
            public FolderName getFolderName() {
                try {
                    // The Java literal is a single backslash, used as the root folder path. If
                    // FolderName rejects it, the error is reported and null is returned.
                    return new FolderName("\\");
                } catch (final InvalidFolderNameException e) {
                    Debug.reportException("Invalid Folder Name", e);
                }
                return null;
            }

            @Override
            public String getName() {
                return "";
            }

            @Override
            public IDocumentFolder getSubfolder(final int index) {
                // The index is ignored; every index gives null, consistent with a subfolder count
                // of 0.
                return null;
            }

            @Override
            public int getSubfolderCount() {
                return 0;
            }

            @Override
            public boolean isLeaf() {
                return true;
            }

            @Override
            public boolean isRoot() {
                return true;
            }

            @Override
            public Iterator listSubfolders() {
                // The raw empty list's iterator serves as an iterator over no subfolders.
                return Collections.EMPTY_LIST.iterator();
            }

            @Override
            public IDocumentList getDocumentList() {
                // Each call hands out a new, stateless DocumentListImpl.
                return new DocumentListImpl();
            }

            @Override
            public IDocumentFolder getParent() {
                return null;
            }

            @Override
            public boolean isEmpty() {
                return true;
            }

            @Override
            public FolderOrigin getOrigin() {
                // The physical origin matches the string that DocumentListImpl.origin returns.
                return FolderOrigin.physical;
            }
            
            // A document list that always has zero documents. Counts are 0, iterators are empty,
            // the name is empty and the qualified name is a single backslash. The filter, sort,
            // refresh, rename, delete and listener methods do nothing.
            class DocumentListImpl implements IDocumentList {

                @Override
                public IDocumentInformation getDocument(int index) throws MTextCommonException {
                    // Any index yields null, since the list holds no documents.
                    return null;
                }

                @Override
                public int getLoadedDocumentsCount() throws MTextCommonException {
                    return 0;
                }

                @Override
                public String getName() throws MTextCommonException {
                    return "";
                }

                @Override
                public String getQualifiedName() throws MTextCommonException {
                    return "\\";
                }

                @Override
                public String origin() {
                    // Yields the enum constant's name, "physical", keeping the list's origin in
                    // line with the folder's getOrigin.
                    return FolderOrigin.physical.name();
                }
                
                @Override
                public void refresh() throws MTextCommonException {
                }
                
                @Override
                public void setFilter(DocumentListFilterCondition value) {
                }

                @Override
                public void setMaxExecutionTime(int value) {
                }

                @Override
                public void sort(int sortBy, boolean isAscending) throws MTextCommonException {
                }

                @Override
                public void documentDeleted(DocumentName document) {
                }

                @Override
                public void documentRenamed(DocumentName original, DocumentName newName) {
                }

                @Override
                public FolderName getFolderName() {
                    try {
                        return new FolderName("\\");
                    } catch (InvalidFolderNameException e) {
                        // should not happen
                        Debug.reportException("Invalid Folder Name", e);
                    }
                    return null;
                }

                /**
                 * Listeners are not stored, so they are never notified.
                 */
                @Override
                public void addProgressListener(IProgressListener listener) {
                }

                @Override
                public void removeProgressListener(IProgressListener listener) {
                }

                @Override
                public int getDocumentCount() {
                    return 0;
                }

                @Override
                public Iterator<IDocumentInformation> iterator() {
                    return Collections.EMPTY_LIST.iterator();
                }

                @Override
                public Iterator<IDocumentInformation> iterator(int startFrom) {
                    // The start position is ignored; the result is empty from any start.
                    return Collections.EMPTY_LIST.iterator();
                }
            }

            @Override
            public FolderAccessRights getAccessRights() {
                // The root folder grants no access rights.
                return AccessRights.NO_RIGHTS;
            }
        };
    }

    @Override
    public boolean isValidDocumentName(final FolderName folder, 
            final String documentName) {
        // Every name is rejected, whatever the folder.
        return false;
    }

    @Override
    public DocumentName makeDocumentName(FolderName folder, String documentName,
            boolean shouldExist) {
        // Builds the name directly; shouldExist is ignored and no existence check takes place.
        return new DocumentName(folder, documentName);
    }

    @Override
    public EditorActionOpenData openDocument(DocumentName documentName, String password, boolean readOnly)
            throws DocumentStorageException {
        throw new DocumentStorageException(new KernelNotAvailableException(), documentName);
    }

    @Override
    public EditorActionOpenData openDocumentVersion(final DocumentName documentName, 
            final DocumentVersion version, final String password) 
            throws DocumentStorageException {
        // Unlike its neighbours, this throws the unchecked UnsupportedOperationException, so code
        // that catches only the declared DocumentStorageException does not intercept it.
        throw new UnsupportedOperationException("Not implemented.");
    }

	@Override
	public void printDocumentContent(String printerName,
			String[] additionalDestinationsNames, Document document, DocumentName documentName,
            MultiProperties printParams, DocumentMetadata documentMetadata, SourceContent documentContent, IInternalDebugger debugger) throws OperationFailedException {
        throw new OperationFailedException(new KernelNotAvailableException());
	}

    /**
     * Both refresh methods are no-ops, since there is no server-side list to reload.
     */
    @Override
    public void refreshDocumentList(FolderName name) throws OperationFailedException {
    }

    @Override
    public void refreshFolderList() throws OperationFailedException {
    }

    @Override
    public DocumentName renameDocument(final DocumentName sourceDocument, final String password, 
            final DocumentName destinationDocument, final boolean overwrite)
            throws OperationFailedException {
        throw new OperationFailedException(new KernelNotAvailableException());
    }

    @Override
    public RetrievePrintLstResult retrievePrintLst(DocumentName documentName, 
            String mfdDestinationName, String[] additionalDestinationsNames, 
            MultiProperties userDefinedProperties, SourceContent documentContent, MultiProperties printParams, IInternalDebugger debugger)
            throws OperationFailedException {
        throw new OperationFailedException(new KernelNotAvailableException());
    }

    /**
     * Does nothing
     */
    @Override
    public void setupEditorExtension(Editor editor, DocumentName name) {
    }

	@Override
	public void exportDocument(DocumentName documentName, MultiProperties printParams, String password, String targetFormat, OutputStream target, PageRange pageRange) throws OperationFailedException {
		throw new OperationFailedException(new KernelNotAvailableException());
    }

	@Override
	public boolean isSupported() {
		// Reports this provider as not supported; the only other capability query,
		// isChangeUserPasswordSupported, also returns false.
		return false;
	}

	/** 
	 * @see de.dorrevia.mtext.editor.ui.IServerSideProvider#printDocument(java.lang.String, java.lang.String[], java.lang.String, de.dorrevia.mtext.util.MultiProperties, de.dorrevia.mtext.resource.DocumentName, de.dorrevia.mtext.editor.model.IInternalDebugger)
	 */
	@Override
	public void printDocument(String printerName,
			String[] additionalDestinationsNames, String password, MultiProperties printParams,
			DocumentName documentName, IInternalDebugger debugger) throws OperationFailedException {
		throw new OperationFailedException(new KernelNotAvailableException());
	}

	@Override
	public RetrievePrintLstResult retrievePrintLst(DocumentName documentName, String mfdDestinationName, String[] additionalDestinationsNames, MultiProperties printParameters, String password, IInternalDebugger debugger) throws OperationFailedException {
		// Forwards to the version-aware overload with a null version, which throws, so this ends
		// in the same OperationFailedException.
		return retrievePrintLst(documentName, null, mfdDestinationName, additionalDestinationsNames, printParameters, password, debugger);
	}

	@Override
	public RetrievePrintLstResult retrievePrintLst(DocumentName documentName, DocumentVersion version, String mfdDestinationName, String[] additionalDestinationsNames, MultiProperties printParameters, String password, IInternalDebugger debugger) throws OperationFailedException {
		throw new OperationFailedException(new KernelNotAvailableException());
	}
	
	/** 
	 * @see de.dorrevia.mtext.editor.ui.IServerSideProvider#deleteFolder(de.dorrevia.mtext.editor.common.IDocumentFolder)
	 */
	@Override
	public void deleteFolder(IDocumentFolder folder) throws OperationFailedException {
		throw new OperationFailedException(new KernelNotAvailableException());
	}

	@Override
	public void exportDocumentContent(DocumentName documentName, MultiProperties printParams, DocumentMetadata documentMetadata, SourceContent documentContent, String targetFormat, OutputStream target, PageRange pageRange, Destination testDocumentFontMetricsDestination) throws OperationFailedException {
		throw new OperationFailedException(new KernelNotAvailableException());
	}

	@Override
	public EditHash executeServerSidePgm(String programName, String parameters, EditHash editHash) throws OperationFailedException {
		throw new OperationFailedException(new KernelNotAvailableException());
	}

	@Override
	public IProjectInformation[] getAvailableProjects(FolderName folder) throws SeriousStorageException {
		// Project lookup fails with SeriousStorageException rather than OperationFailedException,
		// so callers handle a different exception type here.
		throw new SeriousStorageException(new KernelNotAvailableException());
	}

	@Override
	public IResourceProvider wrapResourceProvider(IResourceProvider resourceProvider) {
		// Returns the given provider as it is, without wrapping; a null argument comes back as
		// null.
		return resourceProvider;
	}

	@Override
	public IDocumentResource[] getAutoexecProcedures(FolderName folder, String procedureName, AutoexecProcedureTargetType targetType) {
		// Returns an empty array rather than null, so callers can loop over it directly.
		return new IDocumentResource[0];
	}

	/**
	 * Has no override annotation but fails the same way as the other server calls.
	 */
	public Destination getDestinationPreview() throws OperationFailedException {
		throw new OperationFailedException(new KernelNotAvailableException());
	}

	@Override
	public EditorActionOpenData performDatamapping(String projectName, DocumentName documentName, Collection<? extends KeyValueInformation> datasources, Collection<? extends KeyValueInformation> parameters,
			DocumentDataBinding binding) throws MTextRuntimeException, MTextException, IOException, OperationFailedException {
		throw new OperationFailedException(new KernelNotAvailableException());
	}

	@Override
	public SearchTreeRoot getTemplateSearchTreeRoot() throws OperationFailedException {
		throw new OperationFailedException(new KernelNotAvailableException());
	}

	/** 
	 * @see de.dorrevia.mtext.editor.ui.IServerSideProvider#getFavouriteTemplates()
	 */
	@Override
	public FavouriteResources getFavouriteTemplates() {
		// Each call returns a new, empty FavouriteResources; storeFavouriteTemplates always
		// throws, so favourites can be read but not saved.
		return new FavouriteResources();
	}

	/** 
	 * @see de.dorrevia.mtext.editor.ui.IServerSideProvider#storeFavouriteTemplates(de.dorrevia.mtext.prefs.FavouriteResources)
	 */
	@Override
	public void storeFavouriteTemplates(FavouriteResources favourites) throws OperationFailedException {
		throw new OperationFailedException(new KernelNotAvailableException());
	}

	/** 
	 * @see de.dorrevia.mtext.editor.ui.IServerSideProvider#changeUserPassword(java.lang.String, java.lang.String)
	 */
	@Override
	public void changeUserPassword(String oldPassword, String newPassword) throws OperationFailedException {
		throw new OperationFailedException(new KernelNotAvailableException());
	}

	/** 
	 * @see de.dorrevia.mtext.editor.ui.IServerSideProvider#isChangeUserPasswordSupported()
	 */
	@Override
	public boolean isChangeUserPasswordSupported() {
		// Matches changeUserPassword, which always throws.
		return false;
	}

	/** 
	 * @see de.dorrevia.mtext.editor.ui.IServerSideProvider#getFavouriteRoot()
	 */
	@Override
	public ISystemFolder getFavouriteRoot() throws OperationFailedException {
		throw new OperationFailedException(new KernelNotAvailableException());
	}

	@Override
	public String getServerDatabaseDescription() {
		// Both database strings are empty rather than null.
		return "";
	}

	@Override
	public String getServerDatabaseName() {
		return "";
	}

	@Override
	public OmsState getOmsDocumentState(String documentId) throws OperationFailedException {
		// Both OMS methods wrap a plain UnsupportedOperationException instead of
		// KernelNotAvailableException.
		throw new OperationFailedException(new UnsupportedOperationException());
	}

	@Override
	public OmsState cancelOmsDocument(String documentId) throws OperationFailedException {
		throw new OperationFailedException(new UnsupportedOperationException());
	}
}
