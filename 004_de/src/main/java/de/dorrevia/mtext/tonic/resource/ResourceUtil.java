/*
 * Static helpers that load the generic ".list" resource from the library folder through a resource
 * provider and derive a content hash from it; the hash method reuses the loader, so any
 * ProviderException propagates to the caller.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;

public class ResourceUtil
{
    /**
     * Private so the class cannot be instantiated.
     */
    private ResourceUtil()
    {
    }

    public static String getResourceTreeHash(IResourceProvider resourceProvider) throws ProviderException
    {
        IResource rootList = getRootList(resourceProvider);
        // Hashes the loaded list resource with the flag set to true.
        return rootList.getContentHash(true);
    }

    public static IResource getRootList(IResourceProvider resourceProvider) throws ProviderException
    {
        IResource rootList = resourceProvider.loadResource(null, new DocumentName(FolderName.LIB_FOLDER_NAME, ".list"), ResourceType.GENERIC);
        return rootList;
    }
}
