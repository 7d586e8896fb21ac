package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.MultiProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

/**
 * A resource storage is able to update a resource provider with new
 * resources.
 */
public interface IResourceStorage extends IResourceChanger, ISimpleResourceStorage {

	/**
	 * Handle of a stored resource. A handle is created by
	 * {@link IResourceStorage#storeResource(DocumentName, String, String, ResourceType, InputStream, InputStream, Date)}
	 * and used to commit the stored resource.
	 */
	static interface IResourceHandle {

		/**
		 * Returns whether this document is a new document.
		 * 
		 * @return <code>true</code>, if this is a new document
		 */
		boolean isNew();
		
		/**
		 * Global name of the document this handle was created for, the same kind of name passed to
		 * storeResource or storeResourceRemoval.
		 */
		DocumentName getFullName();
		
		/**
		 * Returns the document ID.
		 * 
		 * @return document ID
		 */
		long getDocumentId();
		
		/**
		 * Returns the version number of this document.
		 * 
		 * @return version number
		 */
		long getVersionNumber();
		
		/**
		 * Tells if this handle represents a deletion of the document.
		 * 
		 * @return <code>true</code> for a deletion, <code>false</code> by default
		 */
		default boolean isDeletion() {
			// Only handle implementations that override this count as deletions. Every other
			// handle reports false and is treated as a stored content change.
			return false;		
		}
	}

	/**
	 * Empty stream if there is no resource content to store.
	 */
	static final InputStream NO_CONTENT_INPUTSTREAM = new ByteArrayInputStream(new byte[0]);
	
	/**
	 * Stores a resource. The change is committed when
	 * {@link #commitResourceChanges(IResourceHandle[], Date, boolean)} is called.
	 * 
	 * @param name
	 *            global resource name
	 * @param title
	 *            title of the resource
	 * @param description
	 *            description of the resource
	 * @param resourceType
	 *            the type of the resource
	 * @param resourceContent
	 *            content of this resource
	 * @param metadata
	 *            metadata of this resource
	 * @param changeDate
	 *            the date of change to set for the resource
	 * @return handle necessary for committing this resource.
	 * @throws ProviderException
	 *             thrown in case of a storage error
	 */
	IResourceHandle storeResource(DocumentName name, String title, String description, ResourceType resourceType, InputStream resourceContent, InputStream metadata, Date changeDate)
			throws ProviderException;

	/**
	 * Stores a resource. The change is committed when
	 * {@link #commitResourceChanges(IResourceHandle[], Date, boolean)} is called.
	 * 
	 * @param name
	 *            global resource name
	 * @param title
	 *            title of the resource
	 * @param description
	 *            description of the resource
	 * @param resourceType
	 *            the type of the resource
	 * @param resourceContent
	 *            content of this resource
	 * @param metadata
	 *            metadata of this resource
	 * @param changeDate
	 *            the date of change to set for the resource
	 * @param contentLength length of stream content if known
	 * @param contentHash  content hash if known
	 * @return handle necessary for committing this resource.
	 * @throws ProviderException
	 *             thrown in case of a storage error
	 */
	IResourceHandle storeResource(DocumentName name, String title, String description, ResourceType resourceType, InputStream resourceContent, InputStream metadata,
			Date changeDate, long contentLength, String contentHash) throws ProviderException;

	/**
	 * Stores a resource removal.
	 * 
	 * @param name
	 *            the name of the deleted resource
	 * @param resourceType
	 *            the type of the deleted resource
	 * @param changeDate
	 *            date of the removal
	 * @return handle of the removal
	 * @throws ProviderException
	 *             thrown in case of a storage error
	 */
	IResourceHandle storeResourceRemoval(DocumentName name, ResourceType resourceType, Date changeDate)
			throws ProviderException;

	/**
	 * Updates title/description of the resource with the given handle.
	 * 
	 * @param documentId
	 *            handle of the resource
	 * @param title
	 *            resource title
	 * @param description
	 *            resource description
	 * @throws ProviderException
	 *             thrown in case of a storage error
	 */
	void updateResource(IResourceHandle documentId, String title, String description) throws ProviderException;

	/**
	 * Commits resource changes from a list of {@link IResourceHandle}s.
	 * 
	 * @param handles
	 *            handles of the stored resources
	 * @param snapshotDate
	 *            the date of changes
	 * @param initialCommit
	 *            whether this is an initial commit
	 * @throws ProviderException
	 *             thrown in case of a storage error
	 */
	void commitResourceChanges(final IResourceHandle[] handles, final Date snapshotDate, boolean initialCommit)
			throws ProviderException;

	/**
	 * Lists the names of all resource entries within the specified
	 * <code>base</code> folder.
	 * 
	 * @param base
	 *            base folder to scan / list
	 * @throws ProviderException
	 *             thrown in case of provider failure
	 */
	DocumentName[] listResources(FolderName base) throws ProviderException;

	/**
	 * Map like interface to modify internal version information.
	 */
	static interface IVersionInfo {

		/**
		 * Read counterpart of put(String, long): returns the long value kept under key.
		 */
		long get(final String key);

		/**
		 * Changes go into the map returned by getVersionInfo(). storeVersionInfo() is the call
		 * that saves the version information.
		 */
		void put(final String key, final long documentId);
		
		/**
		 * String values are written with their own accessor pair, separate from the long values
		 * handled by get and put.
		 */
		void putString(final String label, final String value);
		
		/**
		 * Read counterpart of putString: returns the value stored under label.
		 */
		String getString(final String label);

	}

	/**
	 * Retrieves the internal version information map.
	 * 
	 * @return the version information to modify.
	 * @throws ProviderException
	 *             thrown in case of a provider error
	 */
	IVersionInfo getVersionInfo() throws ProviderException;

	/**
	 * Returns if this resource storage adds version numbers to documents, when
	 * the storage is updated.
	 * 
	 * @return <code>true</code>, if version numbers are added, otherwise
	 *         <code>false</code>
	 */
	boolean isVersioning();

	/**
	 * Stores metadata for the given resource.
	 * 
	 * @param name
	 *            document name
	 * @param metadata
	 *            metadata to store
	 * @throws ProviderException
	 *             thrown, if the storage fails
	 */
	void storeMetadata(DocumentName name, MultiProperties metadata) throws ProviderException;

	/**
	 * Stores property descriptions for the given locale.
	 * 
	 * @param folderLabel
	 *            folder for the properties
	 * @param propertyNames
	 *            the names of the properties
	 * @param propertyValues
	 *            corresponding values
	 * @param dataLocale
	 *            the locale of the descriptions
	 * @throws ProviderException
	 *             thrown in case of a storage error
	 */
	void storeMetadataDescriptions(final String folderLabel, final String[] propertyNames, final String[] propertyValues, final Locale dataLocale) throws ProviderException;
	
	/**
	 * Stores the version information.
	 * 
	 * @throws ProviderException thrown if the version information cannot be saved.
	 */
	void storeVersionInfo() throws ProviderException;
	
	/**
	 * Adds a folder to the repository.
	 * 
	 * @param folderName
	 * @throws ProviderException thrown if the folder cannot be created.
	 */
	void createFolder(final FolderName folderName) throws ProviderException ;
	
	/**
	 * Redeclared from ISimpleResourceStorage. It sits next to createFolder(FolderName), which,
	 * unlike ISimpleResourceStorage.createFolder(FolderName, String), takes no title.
	 */
	@Override
	void removeFolder(FolderName folderName) throws ProviderException;
	
	/**
	 * Updates a resource's title translation using the given resolver.
	 * 
	 * @param doc
	 * @param resolver
	 * @param newLocale
	 * @throws ProviderException 
	 */
	void updateResourceTitleTranslation(final DocumentName doc, final LocalizedStringResolver resolver, Locale newLocale) throws ProviderException;
	
	/**
	 * Updates a resources title translation.
	 * 
	 * @param doc
	 * @param resourceKey key to the translated property
	 * @param language language of the translated text to update
	 * @param localizedText the translated text
	 * @throws ProviderException 
	 */
	void updateResourceTitleTranslation(final DocumentName doc, final String resourceKey, final String language, final String localizedText) throws ProviderException;

	/**
	 * Updates a resources title translation.
	 * 
	 * @param handle handle to the resources whose translation to update
	 * @param resourceKey key to the translated property
	 * @param language language of the translated text to update
	 * @param localizedText the translated text
	 * @throws ProviderException 
	 */
	void updateResourceTitleTranslation(IResourceHandle handle, final String resourceKey, final String language, final String localizedText) throws ProviderException;

	/**
	 * Computes a hash over the stored document with the given name and type. A storage access
	 * failure is reported as ProviderException.
	 */
	String computeDocumentHash(DocumentName docName, ResourceType docType) throws ProviderException;
}
