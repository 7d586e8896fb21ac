/*
 * Base for resources that lazily read metadata through an IResourceProvider and check their own
 * existence by listing. getMetadata fills the inherited metadata store when isMetadataSet reports
 * none and then wraps it, cloning first when empty values are not wanted. getMetadataTree instead
 * loads the metadata again on every call into a new MultiProperties. Subclasses name the metadata
 * key that getUserRoles reads role values from.
 */
package de.dorrevia.mtext.format.resource;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.ResourceMetadata;
import de.dorrevia.mtext.docstore.model.project.ResourceBase;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataImpl;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.util.MultiProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class SearchTreeResource extends ResourceBase
{
    protected final IResourceProvider mResourceProvider;

    public SearchTreeResource(
            String projectName,
            String name,
            IResourceProvider resourceProvider)
    {
        super(projectName, name);
        mResourceProvider = resourceProvider;
    }
    public SearchTreeResource(
            DocumentName fullName,
            IResourceProvider resourceProvider)
    {
        super(fullName);
        mResourceProvider = resourceProvider;
    }

    /**
     * Loads the metadata node for this resource's full name and type, then copies it into the
     * given properties.
     */
    private void readMetadata(IResourceProvider resourceProvider, MultiProperties metadata)
            throws ProviderException, IOException
    {
        DocumentName documentName = new DocumentName(getFullName());
        MetadataNodeInstance node = ResourceMetadataProvider.loadResourceMetadata(documentName, getResourceType(), mResourceProvider);
        ResourceMetadataImpl.readMetadata("", node, metadata, true);
    }

    public ResourceMetadata getMetadata() throws MTextCommunicationException
    {
        return getMetadata(false);
    }

    public ResourceMetadata getMetadata(boolean includeEmpty) throws MTextCommunicationException
    {
        // Metadata is read only while the store is not yet set; later calls reuse the stored
        // properties.
        if (!isMetadataSet())
        {
            try
            {
                readMetadata(mResourceProvider, _getMetadata());
            }
            catch(ProviderException e)
            {
                throw new MTextCommunicationException("Error reading metadata: " + e.getMessage(), e);
            }
            catch(IOException e)
            {
                throw new MTextCommunicationException("Error reading metadata: " + e.getMessage(), e);
            }
        }
        MultiProperties result = _getMetadata();
        if (!includeEmpty)
        {
            // Without includeEmpty, the stored properties are cloned with false passed, and that
            // clone rather than the store itself is wrapped.
            result = result.clone(false);
        }
        return new ResourceMetadataImpl(result);
    }

    /**
     * Lists the resources in this document's folder, filtered by its name and type, and returns
     * true only if one entry's full name equals this resource's. A ProviderException is ignored,
     * so a failed listing yields false unless matching entries were added before the failure.
     */
    public boolean checkExists()
    {
        ArrayList<ResourceInfo> ri = new ArrayList<ResourceInfo>();
        DocumentName dn = new DocumentName(getFullName());
        try
        {
            mResourceProvider.listProjectResources(ri, dn.getFolderName(),
                    getName(), mResourceType, null, false, null);
        }
        catch(ProviderException e)
        {
            // Ignore Exception
        }
        for (int i = 0; i < ri.size(); i++)
        {
            ResourceInfo r = ri.get(i);
            if (dn.equals(r.getFullName()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Existence exists()
    {
        return checkExists() ? Existence.VERIFIED : Existence.NOT_FOUND;
    }

    /**
     * Unlike getMetadata, this never touches the stored metadata; each call loads the node again
     * and builds a fresh tree.
     */
    @Override
    public MultiProperties getMetadataTree() throws MTextCommunicationException
    {
        try
        {
            DocumentName documentName = new DocumentName(getFullName());
            MetadataNodeInstance node = ResourceMetadataProvider.loadResourceMetadata(documentName, getResourceType(), mResourceProvider);
            MultiProperties result = new MultiProperties();
            MetadataBuilder.getDocumentProperties(result, node, true);
            return result;
        }
        catch (ProviderException e)
        {
            throw new MTextCommunicationException("Error reading metadata tree: " + e.getMessage(), e);
        }
        catch(IOException e)
        {
            throw new MTextCommunicationException("Error reading metadata tree: " + e.getMessage(), e);
        }
    }

    protected abstract String getUserRolesMetadataKey();

    @Override
    public List<String> getUserRoles()
    {
        String key = getUserRolesMetadataKey();
        // Subclasses return null or an empty key to declare that they carry no roles.
        if (key == null || key.isEmpty())
        {
            return Collections.emptyList();
        }
        else
        {
            // The key is upper-cased under a METADATA. prefix, e.g. "roles" becomes
            // "METADATA.ROLES". The metadata is fetched with empty values included, so empty role
            // entries are kept in the result.
            key = "METADATA." + key.toUpperCase();
            Iterator<String> values = getMetadata(true).getValues(key);
            ArrayList<String> result = new ArrayList<String>();
            while(values.hasNext())
            {
                result.add(values.next());
            }
            return result;
        }
    }
}
