/*
 * Bridges Eclipse workspace change notifications into the resource-change events of
 * ResourceChanger. Constructing an instance registers an inner listener with the workspace, and
 * that listener passes each changed document name to fireResourceChanged, so subscribers of this
 * storage see edits made in the workspace. dispose removes the same listener object, so every
 * instance should be disposed when it is no longer needed; until then the workspace keeps it
 * reachable and keeps notifying it. The shorter storeResource and createFolder overloads build
 * their arguments and delegate to the fuller signatures.
 */
package de.dorrevia.mtext.workbench.common.provider;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.provider.IResourceStorage;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceChanger;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.MultiProperties;

import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

import org.eclipse.core.resources.ResourcesPlugin;

/**
 * ResourceStorage implementation for the resource provider used by the Eclipse
 * workspace gateway.
 * 
 */
public class WorkspaceResourceProviderStorage extends ResourceChanger implements
        IResourceStorage
{
    /**
     * Kept in a field so that dispose can deregister exactly the object the constructor
     * registered.
     */
    private ResourceChangeListener mListener = new ResourceChangeListener();

    public WorkspaceResourceProviderStorage()
    {
        // Registration happens at construction, so change events are forwarded from the moment the
        // object exists; a workspace must already be available through ResourcesPlugin here.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(mListener);
    }

    /**
     * Counterpart of the constructor's registration; after this call no further workspace changes
     * reach this storage's subscribers.
     */
    public void dispose()
    {
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(mListener);
    }

    /**
     * Supplies the hook that CommonResourceChangeListener calls with a document name; as a
     * non-static inner class it can fire events on the enclosing storage instance.
     */
    private class ResourceChangeListener extends CommonResourceChangeListener
    {
        @Override
        protected void resourceChanged(DocumentName resourceName)
        {
            // The qualified this is needed because the call is made from inside the inner class;
            // every listener registered on this storage through ResourceChanger receives the name.
            WorkspaceResourceProviderStorage.this.fireResourceChanged(resourceName);
        }
    }

    public IVersionInfo getVersionInfo() throws ProviderException
    {
        throw new UnsupportedOperationException("Not yet implemented method");
    }

    public boolean isVersioning()
    {
        // Always false, so callers that branch on versioning take the non-versioned path for this
        // storage.
        return false;
    }

    public DocumentName[] listResources(FolderName folder)
            throws ProviderException
    {
        throw new UnsupportedOperationException("Not yet implemented method");
    }

    /**
     * Completes without doing anything, so callers may invoke it unconditionally.
     */
    public void storeVersionInfo() throws ProviderException
    {
    }

    public IResourceHandle storeResourceRemoval(DocumentName name,
            ResourceType resourceType, Date activationDate) throws ProviderException
    {
        throw new UnsupportedOperationException("Not yet implemented method");
    }

    public void deleteResource(DocumentName name) throws ProviderException
    {
        throw new UnsupportedOperationException("Not yet implemented method");
    }

    public void storeMetadata(DocumentName resourceName, MultiProperties values)
            throws ProviderException
    {
        throw new UnsupportedOperationException("Not yet implemented method");
    }

    public void storeMetadataDescriptions(String name, String[] values,
            String[] descriptions, Locale locale) throws ProviderException
    {
        throw new UnsupportedOperationException("Not yet implemented method");
    }

    public IResourceHandle storeResource(DocumentName name, String title,
            String description, ResourceType resourceType, InputStream content,
            InputStream info, Date activationDate) throws ProviderException
    {
        // Forwards with versionId -1 and a null remote hash, so both storeResource variants end in
        // the same full overload.
        return storeResource(name, title, description, resourceType, content, info, activationDate, -1, null);
    }

    public IResourceHandle storeResource(DocumentName name, String title,
            String description, ResourceType resourceType, InputStream content,
            InputStream info, Date activationDate, long versionId, String remoteHash) throws ProviderException
    {
        throw new UnsupportedOperationException("Not yet implemented method");
    }

    public void removeFolder(FolderName folderName) throws ProviderException
    {
        throw new UnsupportedOperationException("Not yet implemented method");
    }

    public void createFolder(FolderName folderName) throws ProviderException
    {
        throw new UnsupportedOperationException("Not yet implemented method");
    }

    public void createFolder(FolderName folder, String name)
            throws ProviderException
    {
        // Builds the child FolderName from the parent folder and the name, then delegates to the
        // single-argument overload.
        createFolder(new FolderName(folder, name));
    }

    /**
     * Compresses the content and passes the resulting stream to the seven-argument overload, with
     * null info and a null activation date; the returned handle is discarded.
     */
    public void storeResource(DocumentName name, String title, String description,
            ResourceType type, Content content) throws ProviderException
    {
        try
        {
            storeResource(name, title, description, type, content
                    .getCompressedDataStream(), null, null);
        }
        catch (Content.ContentCompressionException e1)
        {
            // A compression failure is wrapped in ProviderException, so callers only have to
            // handle the exception the interface declares.
            throw new ProviderException(e1);
        }
    }

    public void commitResourceChanges(IResourceHandle[] modifiedResources,
            Date activationDate, boolean updateLastActivationTimestamp)
            throws ProviderException
    {
        throw new UnsupportedOperationException("Not yet implemented method");
    }

    public void storeDescription(DocumentName documentName,
            ResourceType resourceType, String description)
            throws ProviderException
    {
        throw new UnsupportedOperationException("Not yet implemented method");
    }

    public void updateResource(IResourceHandle handle, String title, String description)
            throws ProviderException
    {
        throw new UnsupportedOperationException("Not yet implemented method");        
    }

    @Override
    public void updateResourceTitleTranslation(DocumentName documentName,
            LocalizedStringResolver title, Locale locale)
            throws ProviderException {
        throw new UnsupportedOperationException("Not yet implemented method");   
    }

    public String computeDocumentHash(DocumentName docName, ResourceType type)
    throws ProviderException {
        throw new UnsupportedOperationException("Not yet implemented method");
    }
    
    @Override
    public void updateResourceTitleTranslation(DocumentName documentName,
            String localeID, String title, String description)
            throws ProviderException {
        throw new UnsupportedOperationException("Not yet implemented method");   
    }
    
    @Override
    public void updateResourceTitleTranslation(IResourceHandle handle,
            String localeID, String title, String description)
            throws ProviderException {
        throw new UnsupportedOperationException("Not yet implemented method");   
    }
}
