package de.dorrevia.mtext.editor.common;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IFolderVersioningProvider;
import de.dorrevia.mtext.docstore.provider.IRenameFolderSupport;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ISimpleResourceStorage;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.resource.IContentDocumentResource;
import de.dorrevia.mtext.docstore.storage.FolderNotFoundException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * A system folder.
 *
 * @dependencies none
 */
public class SystemFolder implements ISystemFolder
{

    // ------------------------------------ instance variables

    /**
     * Resolver for the rights of the folder
     */
    private final IFolderRightsResolver mFolderRights;

    /**
     * The folder name.
     */
    private final FolderName mFolderName;

    // ------------------------------------ constructors

    /**
     * Creates a new instance.
     *
     * @param folderRights resolver for the folder rights
     * @param folderName name of the folder
     */
    public SystemFolder(IFolderRightsResolver folderRights,
        FolderName folderName)
    {
        // Subfolders created from this folder reuse the same rights resolver.
        mFolderRights = folderRights;
        mFolderName = folderName;
    }

    // ------------------------------------ public interface

    /**
     * Return name of system folder.
     *
     * @return folder name
     */
    @Override
    public FolderName getName()
    {
        return mFolderName;
    }

    /**
     * Return the subfolders of this folder.
     *
     * @param resourceProvider resource provider to be used to retrieve the resources
     * @return subfolders
     * @throws OperationFailedException if retrieving subfolders fail
     */
    @Override
    public ISystemFolder[] getSubfolders(IResourceProvider resourceProvider)
        throws OperationFailedException
    {
        FolderName[] names;

        try
        {
            names = resourceProvider.listSubfolders(mFolderName, false);
        }
        catch (ResourceNotFoundException unknownFolder)
        {
            // A folder that does not exist yields no subfolders instead of an error.
            return new ISystemFolder[0];
        }
        catch (ProviderException e)
        {
            // Some providers wrap the missing-folder case. Only that cause is treated as empty;
            // every other provider failure propagates.
            if (e.getCause() instanceof FolderNotFoundException)
            {
                return new ISystemFolder[0];
            }
            else
            {
                throw new OperationFailedException(e);
            }
        }

        // The runtime type of the array is SystemFolder[], so storing another ISystemFolder
        // implementation into the returned array throws ArrayStoreException.
        SystemFolder[] result = new SystemFolder[names.length];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = new SystemFolder(mFolderRights, names[i]);
        }

        return result;
    }

    /**
     * Return the independent access rights to this folder.
     *
     * @return access rights to this folder
     */
    @Override
    public AccessRights getAccessRights()
    {
        // Rights are requested from the resolver on every call and not kept here.
        return mFolderRights.getFolderAccessRights(mFolderName);
    }

    /**
     * Return the documents in this folder.
     *
     * @param resourceType resource type of resources to be included
     * @param resourceProvider resource provider to be used to retrieve the resources
     * @return documents in this folder
     * @throws OperationFailedException if retrieving the documents fails
     */
    @Override
    public ResourceInfo[] getDocuments(ResourceType resourceType,
        IResourceProvider resourceProvider)
        throws OperationFailedException
    {
        ArrayList<ResourceInfo> result = new ArrayList<ResourceInfo>();
        try
        {
            // The provider fills result in place; an empty folder gives an empty array.
            resourceProvider.listResources(result, mFolderName, null, resourceType, null, false, null);

            return result.toArray(new ResourceInfo[result.size()]);
        }
        catch (ProviderException e)
        {
            throw new OperationFailedException(e);
        }
    }

    /**
     * Return a subfolder by name.
     * @param name subfolder name
     * @param resourceProvider resource provider
     * @return system folder
     */
    @Override
    public ISystemFolder getFolderByName(String name, IResourceProvider resourceProvider)
    {
        // No provider call is made, so the returned folder need not exist.
        return new SystemFolder(mFolderRights, new FolderName(mFolderName, name));
    }

    /**
     * Load the content of a document.
     *
     * @param document document information
     * @param resourceProvider resource provider to be used to load the content
     * @return document content
     * @throws OperationFailedException if loading the document content fails
     */
    @Override
    public Content loadContent(ResourceInfo document,
        IResourceProvider resourceProvider)
        throws OperationFailedException
    {
        IResource result;
        try
        {
            result = resourceProvider.loadResource(document.getBase(),
                document.getFullName(), document.getResourceType());
        }
        catch (ProviderException e)
        {
            throw new OperationFailedException(e);
        }

        // Content-backed resources are returned directly; anything else has to be converted from a
        // stream.
        if (result instanceof IContentDocumentResource)
        {
            return ((IContentDocumentResource) result).getContent();
        }
        else
        {
            // get document content as stream:
            Source source = result.getSource();
            // Only a StreamSource holding a byte InputStream can be converted. A reader-based
            // StreamSource or any other Source type ends in the exception below.
            if (source instanceof StreamSource)
            {
                InputStream s = ((StreamSource) source).getInputStream();
                if (s != null)
                {
                    // convert to content:
                    try
                    {
                        return new Content(s);
                    }
                    catch (IOException e)
                    {
                        throw new OperationFailedException(e);
                    }
                }
            }

            // TODO I18n
            throw new OperationFailedException("Do not know how to read content of " + result,
                "Do not know how to read content of " + result);
        }
    }

    /**
     * Store the content of a document.
     *
     * @param documentName document name as defined in the document folder
     * @param type resource type
     * @param title document title
     * @param description document description
     * @param content document content to be stored
     * @param resourceProvider resource provider
     * @throws OperationFailedException if storing the document content fails
     */
    @Override
    public void storeContent(DocumentName documentName,
        ResourceType type, String title, String description,
        Content content, IResourceProvider resourceProvider)
        throws OperationFailedException
    {
        try
        {
            // documentName is passed on as given; this folder's name is not applied to it.
            resourceProvider.getSimpleStorage().storeResource(documentName, title,
                description, type, content);
        }
        catch (ProviderException e)
        {
            throw new OperationFailedException(e);
        }
    }

    /**
     * Delete a document.
     *
     * @param document document to be deleted
     * @param resourceProvider resource provider
     * @throws OperationFailedException if deleting the document fails
     */
    @Override
    public void deleteDocument(ResourceInfo document, IResourceProvider resourceProvider)
        throws OperationFailedException
    {
        try
        {
            // Deletes by the document's full name, independent of this folder.
            resourceProvider.getSimpleStorage().deleteResource(document.getFullName());
        }
        catch (ProviderException e)
        {
            throw new OperationFailedException(e);
        }
    }

    /**
     * Store the description of a document.
     * 
     * @param documentName document name as defined in the document folder
     * @param resourceType resource type
     * @param description document description
     * @param resourceProvider resource provider
     * @throws OperationFailedException if storing the document description fails
     */
    @Override
    public void storeDescription(DocumentName documentName, ResourceType resourceType,
        String description, IResourceProvider resourceProvider)
        throws OperationFailedException
    {
        try
        {
            resourceProvider.getSimpleStorage().storeDescription(
                documentName, resourceType, description);
        }
        catch (ProviderException e)
        {
            throw new OperationFailedException(e);
        }
    }

    /**
     * Return the versioning provider for this folder.
     *
     * @param resourceProvider resource provider
     * @return versioning provider
     */
    @Override
    public IFolderVersioningProvider getVersioningProvider(IResourceProvider resourceProvider)
    {
        return resourceProvider.getFolderVersioningProvider();
    }

    /*
     * Delete a folder.
     *
     * @see de.dorrevia.mtext.editor.common.ISystemFolder#deleteFolder(java.lang.String, de.dorrevia.mtext.docstore.provider.IResourceProvider)
     */
    @Override
    public void deleteFolder(String name, IResourceProvider resourceProvider)
        throws OperationFailedException
    {
        try
        {
            // name is taken relative to this folder.
            resourceProvider.getSimpleStorage().removeFolder(
                new FolderName(getName(), name));
        }
        catch (InvalidFolderNameException e)
        {
            throw new OperationFailedException(e);
        }
        catch (ProviderException e)
        {
            throw new OperationFailedException(e);
        }
    }

    /*
     * Create a new folder.
     * 
     * @see de.dorrevia.mtext.editor.common.ISystemFolder#createFolder(java.lang.String, de.dorrevia.mtext.docstore.provider.IResourceProvider)
     */
    @Override
    public void createFolder(String name, IResourceProvider resourceProvider)
        throws OperationFailedException
    {
        try
        {
            // Both an invalid name and a provider failure surface as OperationFailedException.
            resourceProvider.getSimpleStorage().createFolder(getName(), name);
        }
        catch (InvalidFolderNameException e)
        {
            throw new OperationFailedException(e);
        }
        catch (ProviderException e)
        {
            throw new OperationFailedException(e);
        }
    }
    
    /*
     * Rename a folder. 
     */
    @Override
    public void renameFolder(String newName, IResourceProvider resourceProvider)
        throws OperationFailedException
    {
        ISimpleResourceStorage simpleStorage = resourceProvider.getSimpleStorage();
        // With storage that cannot rename folders, the folder stays unchanged and no error is
        // reported.
        if (simpleStorage instanceof IRenameFolderSupport)
        {
            // IllegalArgumentException from the storage becomes the checked exception, so callers
            // handle a single failure type.
            try
            {
                ((IRenameFolderSupport) simpleStorage).renameFolder(getName(), newName);
            }
            catch (ProviderException e)
            {
                throw new OperationFailedException(e);
            }
            catch (IllegalArgumentException e)
            {
                throw new OperationFailedException(e);
            }
        }
    }

}
