package de.dorrevia.mtext.editor.common;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IFolderVersioningProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

/**
 * A system folder.
 *
 * @dependencies none
 */
public interface ISystemFolder
{

    // ------------------------------------ public interface

    /**
     * Return the name of the system folder.
     * @return name
     */
    FolderName getName();

    /**
     * Return the subfolders if this system folder.
     * @param resourceProvider resource provider
     * @return subfolders
     * @throws OperationFailedException if retrieving subfolders fails
     */
    ISystemFolder[] getSubfolders(IResourceProvider resourceProvider) throws OperationFailedException;

    /**
     * Return the access rights for this folder.
     * @return access rights
     */
    AccessRights getAccessRights();

    /**
     * Return the documents in this system folder.
     * @param resourceType resource type of the documents
     * @param resourceProvider resource provider
     * @return documents
     * @throws OperationFailedException if retrieving documents fails
     */
    ResourceInfo[] getDocuments(ResourceType resourceType, IResourceProvider resourceProvider)
        throws OperationFailedException;

    /**
     * Return the subfolder with the given name.
     * @param name folder name
     * @param provider resource provider
     * @return folder
     */
    ISystemFolder getFolderByName(String name, IResourceProvider provider);

    /**
     * Load the document content.
     * @param document document
     * @param resourceProvider resource provider
     * @return document content
     * @throws OperationFailedException if loading the document content fails
     */
    Content loadContent(ResourceInfo document, IResourceProvider resourceProvider) throws OperationFailedException;

    /**
     * Store the content of a document.
     * @param documentName document name as defined in the document folder
     * @param type resource type
     * @param title document title
     * @param description document description
     * @param content document content to be stored
     * @param resourceProvider resource provider
     * @throws OperationFailedException if storing the document content fails
     */
    void storeContent(DocumentName documentName, ResourceType type, String title,
                      String description, Content content, IResourceProvider resourceProvider)
        throws OperationFailedException;

    /**
     * Delete a document.
     * @param document document to be deleted
     * @param resourceProvider resource provider
     * @throws OperationFailedException if deleting the document fails
     */
    void deleteDocument(ResourceInfo document, IResourceProvider resourceProvider)
        throws OperationFailedException;

    /**
     * Delete a folder.
     * @param folderName folder name
     * @param resourceProvider resource provider
     * @throws OperationFailedException if deleting the folder fails
     */
    void deleteFolder(String folderName, IResourceProvider resourceProvider)
        throws OperationFailedException;

    /**
     * Create a new folder.
     * @param folderName folder name
     * @param resourceProvider resource provider
     * @throws OperationFailedException if creating the folder fails
     */
    void createFolder(String folderName, IResourceProvider resourceProvider)
        throws OperationFailedException;

    /**
     * Rename the folder.
     * @param newFolderName new folder name
     * @param resourceProvider resource provider
     * @throws OperationFailedException if renaming the folder fails
     */
    void renameFolder(String newFolderName, IResourceProvider resourceProvider)
        throws OperationFailedException;

    /**
     * Store the description of a document.
     * @param documentName document name as defined in the document folder
     * @param resourceType resource type
     * @param description document description
     * @param resourceProvider resource provider
     * @throws OperationFailedException if storing the document description fails
     */
    void storeDescription(DocumentName documentName, ResourceType resourceType,
                          String description, IResourceProvider resourceProvider)
        throws OperationFailedException;

    /**
     * Return the version handler for this folder.
     *
     * @param resourceProvider resource provider
     * @return version handler
     */
    IFolderVersioningProvider getVersioningProvider(IResourceProvider resourceProvider);

}
