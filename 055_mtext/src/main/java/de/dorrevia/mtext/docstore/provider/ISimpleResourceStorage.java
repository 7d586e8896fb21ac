package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;

/**
 * Simple storage for resources.
 */
public interface ISimpleResourceStorage {

	/**
	 * Stores the content of the given document.
	 * 
	 * @param name
	 *            the name of the document to be changed.
	 * @param title
	 *            title to be updated
	 * @param description
	 *            description to be updated
	 * @param resourceType
	 *            the type of the resource to be changed
	 * @param content
	 *            content to be stored
	 * @throws ProviderException
	 *             thrown in case of an error.
	 */
	void storeResource(DocumentName name, String title, String description, ResourceType resourceType, Content content) throws ProviderException;

	/**
	 * Deletes the given document.
	 * 
	 * @param name
	 *            name of the document to delete
	 * @throws ProviderException
	 *             thrown in case of an error.
	 */
	void deleteResource(DocumentName name) throws ProviderException;

	/**
	 * Stores a description for a specific resource.
	 * 
	 * @param name
	 * @param resourceType
	 * @param description
	 * @throws ProviderException
	 *             thrown, if the description cannot be stored.
	 */
	void storeDescription(DocumentName name, ResourceType resourceType, String description) throws ProviderException;

	/**
	 * Removes a folder from the repository.
	 * 
	 * @param folderName
	 * @throws ProviderException
	 *             thrown, if the folder cannot be removed.
	 */
	void removeFolder(FolderName folderName) throws ProviderException;

	/**
	 * Adds a folder to the repository.
	 * 
	 * @param folderName
	 * @param title
	 * @throws ProviderException
	 *             thrown, if the folder cannot be created.
	 */
	void createFolder(FolderName folderName, String title) throws ProviderException;

}
