package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.SearchTreeRoot;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.AutoexecProcedureTargetType;
import de.dorrevia.mtext.docstore.model.OmsState;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IProjectInformation;
import de.dorrevia.mtext.editor.common.ISystemFolder;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.prefs.FavouriteResources;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.runtime.EditHash;
import de.dorrevia.mtext.util.MultiProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Properties;

public interface IServerSideProvider
{
	/**
	 * Key/value pair passed to data mapping. Equality and hash both use key and value. The value
	 * is mutable, so changing it after the object is placed in a HashSet or used as a HashMap key
	 * breaks lookups.
	 */
	static class KeyValueInformation
	{
		private final String mKey;
		private String mValue;

		public KeyValueInformation(String key)
		{
			// A key given without a value gets the empty string, not null.
			this(key, "");
		}

		public KeyValueInformation(String key, String value)
		{
			super();
			this.mKey = key;
			this.mValue = value;
		}

		public String getValue()
		{
			return mValue;
		}

		public void setValue(String value)
		{
			this.mValue = value;
		}

		public String getKey()
		{
			return mKey;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			// When key and value are both null the result is 31 * (31 * 1 + 0) + 0 = 961.
			result = prime * result + ((mKey == null) ? 0 : mKey.hashCode());
			result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			// Comparing getClass makes an instance never equal to one of a subclass, even with the
			// same key and value.
			if (getClass() != obj.getClass())
			{
				return false;
			}
			KeyValueInformation other = (KeyValueInformation) obj;
			if (mKey == null)
			{
				if (other.mKey != null)
				{
					return false;
				}
			}
			else if (!mKey.equals(other.mKey))
			{
				return false;
			}
			if (mValue == null)
			{
				if (other.mValue != null)
				{
					return false;
				}
			}
			else if (!mValue.equals(other.mValue))
			{
				return false;
			}
			return true;
		}

		@Override
		public String toString()
		{
			// For example, key "a" and value "b" give KeyValueInformation(a=b).
			return "KeyValueInformation(" + mKey + "=" + mValue + ")";
		}
	}

	/**
	 * Copy and rename both return the resulting DocumentName. asProject selects project handling
	 * for the target.
	 */
	public DocumentName copyDocument(DocumentName srcDocName, String srcLogonUser, DocumentName dstDocName, boolean asProject) throws OperationFailedException;

	public DocumentName renameDocument(DocumentName srcDocName, String srcLogonUser, DocumentName dstDocName, boolean asProject) throws OperationFailedException;
	
	/**
	 * Three overloads take the source differently: as SourceContent with document properties, as
	 * an editor state string, or as a document version with a source content string.
	 */
	RetrievePrintLstResult retrievePrintLst(DocumentName documentName,
		String language, String[] models, MultiProperties modelProps,
		SourceContent sourceContent, MultiProperties docProps,
		IInternalDebugger internalDebugger) throws OperationFailedException;

	RetrievePrintLstResult retrievePrintLst(DocumentName documentName,
		String language, String[] models, MultiProperties modelProps,
		String editorState, IInternalDebugger internalDebugger)
		throws OperationFailedException;	

	public RetrievePrintLstResult retrievePrintLst(DocumentName documentName,
			DocumentVersion version, String language, String[] localMod,
			MultiProperties props, String sourceContent,
			IInternalDebugger internalDebugger)
			throws OperationFailedException;

	void refreshDocumentList(FolderName folderName) throws OperationFailedException;
	
	/**
	 * Delete, open, create and close report storage problems as DocumentStorageException. Most
	 * other operations use OperationFailedException.
	 */
	public void deleteDocument(DocumentName documentName, String logonUser)
		throws DocumentStorageException;

	void printDocumentContent(String serverLanguage, String[] printerNames,
		Document document, DocumentName documentName,
		MultiProperties modelProperties, DocumentMetadata documentMetadata,
		SourceContent content, IInternalDebugger debugger)
		throws OperationFailedException;
	
	void exportDocumentContent(DocumentName documentName,
		MultiProperties modelProperties, DocumentMetadata documentMetadata,
		SourceContent content, String format, OutputStream target,
		PageRange pageRange, Destination destination)
		throws OperationFailedException;

	void exportDocument(
		DocumentName documentName,
		MultiProperties properties,
		String fileType,
		String language,
		OutputStream target, PageRange pageRange
	) throws OperationFailedException;
	
	void printDocument(String language, String[] printer, String formType,
		MultiProperties properties, DocumentName documentName,
		IInternalDebugger internalDebugger) throws OperationFailedException;

	
	/**
	 * readOnly is passed through to the open request. Opening a specific version goes through
	 * openDocumentVersion instead.
	 */
	EditorActionOpenData openDocument(DocumentName documentName, String logonUser,
			boolean readOnly) throws DocumentStorageException;

	public EditorActionOpenData openDocumentVersion(DocumentName documentName,
			DocumentVersion version, String logonUser)
			throws DocumentStorageException;
	
	void setupEditorExtension(Editor editor, DocumentName documentName);

	public IDocumentFolder getRootDocumentFolder() throws OperationFailedException;

	IDocumentFolder[] getRootDocumentFolders() throws OperationFailedException;
	
	void refreshFolderList() throws OperationFailedException;

	IDocumentFolder createFolder(IDocumentFolder parentFolder, String folderDesc) throws OperationFailedException;
	
	void deleteFolder(IDocumentFolder folder) throws OperationFailedException;

	/**
	 * This is the only method here that declares SeriousStorageException.
	 */
	IProjectInformation[] getAvailableProjects(FolderName folderName) throws SeriousStorageException;
	
	/**
	 * Creates a new document with the desired name.
	 *
	 * @param language The language used for messages sent from the server to the client.
	 * @param targetFolderName The folder in which the target document (project) should be created 
	 * @param targetDocName The name of the project document to create.
	 * @param logonUser The name of the user used when creating the project and performing an ownership update in the document.
	 * @param docType The content of the desired project.
	 * @param documentState The document state of the project to be created.
	 * @param format The format of the document to create.
	 * @param setOwnership Whether an ownership update of the new document should be performed (with the given {@code logonUser} being the new document's owner).
	 * @param mtextUIDocument Whether the document is a UI document.
	 * @return The information about the opened document.
	 * @throws DocumentStorageException if the requested document could not be created. 
	 */
	EditorActionOpenData createDocument(
		String language,
		FolderName targetFolderName,
		DocumentName targetDocName,
		String logonUser,
		Content docType,
		Properties documentState,
		String format,
		boolean setOwnership,
		boolean mtextUIDocument
	)	throws DocumentStorageException;
	
	/**
	 * Takes only the document name; no user is passed.
	 */
	void closeDocument(DocumentName documentName) throws DocumentStorageException;


	/**
	 * Creates a document name with the specified information.
	 * 
	 * @param folderName the folder where to create the new document name.
	 * @param name the desired name of the document.
	 * @param projekt whether the document must be a project.
	 * @return a document name with the given information.
	 */
	DocumentName makeDocumentName(FolderName folderName, String name, boolean projekt);

	/**
	 * Get the maximum length a document name may have.
	 */
	int getMaxDocumentNameLength();

	/**
	 * Returns whether the desired name is a valid document name.
	 * @param folderName The folder name containing the (relative) document name.
	 * @param displayName The (relative) document name to be checked.
	 */
	boolean isValidDocumentName(FolderName folderName, String displayName);

	/**
	 * Parameters and result are both EditHash maps. The program and data strings are passed on as
	 * given.
	 */
	EditHash executeServerSidePgm(String program, String data,
		EditHash parameters) throws OperationFailedException;

	IResourceProvider wrapResourceProvider(IResourceProvider resourceProvider);
		
	boolean isSupported();

	IDocumentResource[] getAutoexecProcedures(FolderName folderName,
		String providerName, AutoexecProcedureTargetType target)
		throws OperationFailedException;

	/**
	 * Performs a complete document data mapping.
	 * 
	 * @param language The language used for messages sent from the server to the client.
	 * @param docName The target document name of the to be created document by the data mapping.
	 * @param parameters The parameters to fill into the document variables of the target document.
	 * @param options The additional options to influence the data mapping result.
	 * @param resultDocument The data binding of the result document.
	 * @return the information about the resulting document.
	 * @throws MTextRuntimeException if the target document cannot be created.
	 * @throws MTextException if the data mapping operation fails for any reason 
	 * @throws OperationFailedException if the data mapping operation fails.
	 */
	EditorActionOpenData performDatamapping(
		String language,
		DocumentName docName,
		Collection< ? extends KeyValueInformation> parameters,
		Collection<? extends KeyValueInformation> options,
		DocumentDataBinding resultDocument
	) throws MTextRuntimeException, MTextException, IOException, OperationFailedException;
	
	
	/**
	 * The result object is attached to the named document for the given user.
	 */
	void	setApiExecutionResult	(DocumentName documentName, String logonUser, Object object);
	
	/**
	 * Get the document root for template documents.
	 * @throws OperationFailedException if the search root is not available.
	 * @return The search root.
	 */
	public SearchTreeRoot getTemplateSearchTreeRoot() throws OperationFailedException;
	
	
	/**
	 * Paired with isChangeUserPasswordSupported, which reports whether this operation is
	 * available.
	 */
	void changeUserPassword		(String logonUser, String newPassword)	throws OperationFailedException;
	
	
	boolean isChangeUserPasswordSupported	();
	
	
	/**
	 * forward chooses the direction when stepping from currentDocument to the next document.
	 */
	DocumentName getNextDocument(DocumentName currentDocument, boolean forward)	throws OperationFailedException;
	

	ISystemFolder getFavouriteRoot() throws OperationFailedException;
	
	
	DocumentVersion[] getDocumentVersions(DocumentName documentName) throws OperationFailedException;
	
	
	void unlockDocument	(DocumentName documentName)	throws OperationFailedException;	
	
	/**
	 * Get information about a printer and its default paper tray
	 * @param printer The name of the printer for which the information should be retrieved
	 * @return information about the desired printer or <code>null</code> if the printer information could not be retrieved.
	 */
	LocalPrinterInfo getLocalPrinterInfo(String printer);

	String getServerDatabaseDescription();
	
	String getServerDatabaseName();
	
	String getServerVersion();

	/**
	 * Both OMS calls take the document id as a plain string and return the resulting OmsState.
	 */
	OmsState getOmsDocumentState(String documentId) throws OperationFailedException;
	
	OmsState cancelOmsDocument(String documentId) throws OperationFailedException;	
				
	/**
	 * Reading favourites declares no exception. Storing them may fail with
	 * OperationFailedException.
	 */
	FavouriteResources getFavouriteTemplates();
	public void storeFavouriteTemplates(FavouriteResources data) throws OperationFailedException;
}
