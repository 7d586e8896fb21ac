/*
 * Wraps another provider so that an activator runs on a resource before the wrapped provider loads
 * or resolves it, and before project listings. Activation receives the root provider and the
 * wrapped provider's storage. Listings of the root folder are sent to the root provider instead of
 * the wrapped one.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Date;
import java.util.Locale;

/**
 * Activates resources before they are loaded, resolved or listed.
 */
public class ActivatingResourceProvider extends ResourceProviderDecorator
{
    /**
     * Invoked with the root provider, the decorated storage, name, type and version before each
     * delegated load or resolve.
     */
    private final IResourceActivator mActivator;
    /**
     * Handed to the activator, and used directly for listings where folderName is null.
     */
    private final IResourceProvider mRootProvider;

    public ActivatingResourceProvider(IResourceProvider provider, IResourceActivator activator,
            IResourceProvider rootProvider)
    {
        super(provider);
        mActivator = activator;
        mRootProvider = rootProvider;
    }

    @Override
    public IResource loadResource(FolderName folderName,
        DocumentName name,
        ResourceType expectedResourceType, String password, Date version, String versionHash) throws ProviderException
    {
        // Order matters here: the absolute-name check, then activation, then the decorated load.
        // As a result the activator never receives a name whose folder is relative or missing.
        checkIsAbsolute(name);
        activateResource(name, expectedResourceType, version);
        return super.loadResource(folderName, name, expectedResourceType, password, version, versionHash);
    }
    
    private void activateResource(DocumentName name, ResourceType expectedResourceType, Date version)
            throws ProviderException
    {
        // Storage is taken from the directly decorated provider, not from mRootProvider.
        IResourceProvider underlyingProvider = getDecorated();
        mActivator.activateResource(mRootProvider, underlyingProvider.getStorage(), name, expectedResourceType, version);
    }

    @Override
    public DocumentName resolveResourceName(FolderName folderName, DocumentName filename,
            ResourceType expectedResourceType, Date version) throws ProviderException
    {
        // Follows the same check-then-activate order as loadResource.
        checkIsAbsolute(filename);
        activateResource(filename, expectedResourceType, version);
        return super.resolveResourceName(folderName, filename, expectedResourceType, version);
    }
    
    @Override
    public void listResources(IResourceInfoCollection collection, FolderName folderName, String namePattern,
            ResourceType resourceType, Date version, boolean includeSubfolders, Locale userLocale) throws ProviderException
    {
        // check if we list for a specific project
        if ((folderName != null) && folderName.isProjectSubfolder())
        {
            // enforce activation of project master record
            activateResource(new DocumentName(folderName, ".project"), resourceType, version); //$NON-NLS-1$
        }
        
        // When the folder is null, no project activation has happened above, and the wrapped
        // provider is bypassed.
        if (folderName == null)
        {
            // listing the root: delegate to the root provider
            mRootProvider.listResources(collection, folderName, namePattern, resourceType, version, includeSubfolders, userLocale);
        }
        else
        {
            super.listResources(collection, folderName, namePattern, resourceType, version, includeSubfolders, userLocale);
        }
    }
}
