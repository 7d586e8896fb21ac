/*
 * Adapts an internal IResourceProvider to the public ResourceProvider API. The two loadResource
 * methods take the resource type from the file name, turn the path into a DocumentName (optionally
 * under a project folder with fragments) and wrap the loaded IResource in a ResourceImpl.
 * listResources maps the API type, gathers ResourceInfo entries from one project or from every
 * project the provider lists, drops duplicate full names and wraps each entry in an information
 * object. The wrapped provider is shared by every load, every listing and every data model
 * information object that is handed out.
 */
package de.dorrevia.mtext.format.resource;

import de.dorrevia.mtext.api.DataModelResourceInformation;
import de.dorrevia.mtext.api.ListResourceInformationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.Resource;
import de.dorrevia.mtext.api.ResourceInformation;
import de.dorrevia.mtext.api.ResourceMetadata;
import de.dorrevia.mtext.api.ResourceNotFoundException;
import de.dorrevia.mtext.api.ResourceProvider;
import de.dorrevia.mtext.api.databinding.DataModelNode;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelLoader;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeImpl;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of the API OM {@link ResourceProvider}.
 * 
 */
public class ResourceProviderImpl implements ResourceProvider {

    // ==========================================================================
    // MEMBER VARIABLES
    // ==========================================================================
    
    /**
     * The internal provider.
     */
    private final IResourceProvider mResourceProvider;

    // ==========================================================================
    // LIFECYCLE
    // ==========================================================================
    
    // --------------------------------------------------------------------------
    // Instantiation
    // --------------------------------------------------------------------------
    
    /**
     * Constructor.
     */
    public ResourceProviderImpl(IResourceProvider resourceProvider) {
        // Stored without a null check; a null provider only fails later, at the first load or
        // listing.
        mResourceProvider = resourceProvider;
    }

    // ==========================================================================
    // MAIN
    // ==========================================================================
    
    // --------------------------------------------------------------------------
    // Implements ResourceProvider
    // --------------------------------------------------------------------------
    
    public Resource loadResource(String fullPath) throws MTextInstanceClosedException, ResourceNotFoundException, IllegalArgumentException,
            NullPointerException {
        try {
            // The type is derived from the file name alone and is passed both to the internal
            // provider and to the ResourceImpl, so both see the same type.
            de.dorrevia.mtext.resource.ResourceType resourceType = de.dorrevia.mtext.resource.ResourceType.fromFilename(fullPath);
            // The path is loaded with a null base folder, so no project or fragment folder takes
            // part in the lookup.
            IResource result = mResourceProvider.loadResource(null, DocumentName.fromPath(fullPath), resourceType);
            return new ResourceImpl(result, mResourceProvider, resourceType);
        } catch (InvalidFolderNameException e) {
            // An invalid folder name in the path is reported as an IllegalArgumentException,
            // keeping the message and the cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (ProviderException e) {
            // Every ProviderException, not only a missing resource, reaches the caller as
            // ResourceNotFoundException.
            throw new ResourceNotFoundException(e.getMessage(), e);
        }
    }

    public Resource loadResource(String baseProject, String fragments, String path) throws MTextInstanceClosedException, ResourceNotFoundException,
            IllegalArgumentException, NullPointerException {
        try {
            // The project name becomes the base folder, and fragments are applied to it before the
            // path is resolved against it.
            FolderName base = FolderName.fromProjectName(baseProject);
            base = applyFragments(base, fragments);
            de.dorrevia.mtext.resource.ResourceType resourceType = de.dorrevia.mtext.resource.ResourceType.fromFilename(path);
            IResource result = mResourceProvider.loadResource(base, DocumentName.fromPath(path), resourceType);
            return new ResourceImpl(result, mResourceProvider, resourceType);
        } catch (InvalidFolderNameException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (ProviderException e) {
            throw new ResourceNotFoundException(e.getMessage(), e);
        }
    }

    /**
     * Applies fragments to the given base.
     * 
     * @param base The base project.
     * @param fragments Optional fragment list.
     * @return A possibly new folder name with applied fragments.
     */
    private FolderName applyFragments(FolderName base, String fragments) {
        // Null or empty fragments leave the base folder unchanged.
        if (fragments != null && fragments.length() > 0) {
            ArrayList<String> frags = new ArrayList<String>();
            // splitFragmentList fills frags, and getWithFragments builds the folder name that is
            // returned from that list.
            FolderName.splitFragmentList(fragments, frags);
            return base.getWithFragments(frags);
        } else {
            return base;
        }
    }

    public Collection<ResourceInformation> listResources(String baseProject, String fragments, ResourceProvider.ResourceType resourceTypeApi)
            throws MTextInstanceClosedException, IllegalArgumentException, NullPointerException, ListResourceInformationException {
        // Resolved outside the try, so an unsupported API type throws IllegalArgumentException
        // unwrapped, and a null type lists GENERIC resources.
        de.dorrevia.mtext.resource.ResourceType resourceType = resolveResourceType(resourceTypeApi);
        List<ResourceInfo> resourcesInfos = new ArrayList<ResourceInfo>();
        try {
            FolderName[] baseFolders;
            // With a project name, only that project, with its fragments applied, is searched.
            if (baseProject != null) {
                FolderName base = FolderName.fromProjectName(baseProject);
                base = applyFragments(base, fragments);
                baseFolders = new FolderName[] { base };
            } else {
                // Without a project name, every project returned by the provider is searched and
                // the fragments argument is ignored.
                baseFolders = mResourceProvider.listProjects();
            }
            // Full names already added; the first project in iteration order wins. For example, if
            // two projects each list the same full name, only the entry from the first project is
            // kept.
            Set<DocumentName> resourcesInfoSet = new HashSet<DocumentName>(); 
            for (FolderName base : baseFolders) {
                // A fresh list per project lets each entry be checked against the names gathered
                // from earlier projects before it is added.
                List<ResourceInfo> projectResourcesInfos = new ArrayList<ResourceInfo>();
                mResourceProvider.listResources(projectResourcesInfos, base, resourceType);
                for (ResourceInfo projectResourceInfo : projectResourcesInfos) {
                    DocumentName fullName = projectResourceInfo.getFullName();
                    if (!resourcesInfoSet.contains(fullName)) {
                        resourcesInfos.add(projectResourceInfo);
                        resourcesInfoSet.add(fullName);
                    }
                }
            }
        } catch (ProviderException e) {
            // Listing failures, including failures while listing projects, are rethrown as
            // ListResourceInformationException with the localized message.
            throw new ListResourceInformationException(e.getLocalizedMessage(), e);
        }
        List<ResourceInformation> result = new ArrayList<ResourceInformation>(resourcesInfos.size());
        // Data model entries are handled by type only when the API type is DATA_MODEL; a null API
        // type falls through to the plain branch.
        if (ResourceProvider.ResourceType.DATA_MODEL.equals(resourceTypeApi)) {
            // Unchecked view of the same result list, so the data model entries added below end up
            // in result itself.
            List<DataModelResourceInformation> dataModelResourceInformations = (List<DataModelResourceInformation>) (List<?>) result;
            for (ResourceInfo resourceInfo : resourcesInfos) {
                DataModelResourceInformationImpl dataModelResourceInformation = new DataModelResourceInformationImpl(resourceInfo);
                dataModelResourceInformations.add(dataModelResourceInformation);
            }
        } else {
            for (ResourceInfo resourceInfo : resourcesInfos) {
                ResourceInformationImpl resourceInformation = new ResourceInformationImpl(resourceInfo);
                result.add(resourceInformation);
            }
        }
        return result;

    }

    private de.dorrevia.mtext.resource.ResourceType resolveResourceType(ResourceProvider.ResourceType resourceTypeApi) {
        if (resourceTypeApi == null) {
            return de.dorrevia.mtext.resource.ResourceType.GENERIC;
        }
        // Each supported API constant maps to the internal constant of the same name; any other
        // constant reaches the default branch.
        switch (resourceTypeApi) {
            case DATA_MODEL:
                return de.dorrevia.mtext.resource.ResourceType.DATA_MODEL;
            case MODEL:
                return de.dorrevia.mtext.resource.ResourceType.MODEL;
            case TEMPLATE:
                return de.dorrevia.mtext.resource.ResourceType.TEMPLATE;
            case TONIC_MODEL:
                return de.dorrevia.mtext.resource.ResourceType.TONIC_MODEL;
            case TONIC_TEMPLATE:
                return de.dorrevia.mtext.resource.ResourceType.TONIC_TEMPLATE;
            default:
                throw new IllegalArgumentException(); 
        }
    }

    
    // ==========================================================================
    // INNER CLASSES
    // ==========================================================================
    
    /**
     * Implementation of {@link DataModelResourceInformation}.
     * 
     */
    private class DataModelResourceInformationImpl extends ResourceInformationImpl implements DataModelResourceInformation {
        // --------------------------------------------------------------------------
        // Create
        // --------------------------------------------------------------------------
        
        public DataModelResourceInformationImpl(ResourceInfo resourceInfo) {
            // Non-static inner class, so each instance refers to the enclosing
            // ResourceProviderImpl and loads through its mResourceProvider.
            super(resourceInfo);
        }

        // --------------------------------------------------------------------------
        // Implements DataModelResourceInformation
        // --------------------------------------------------------------------------
        
        // @see de.dorrevia.mtext.api.DataModelResourceInformation#loadDataModel()
        public DataModelNode loadDataModel() throws IOException {
            // The loader uses the same provider that produced the listing, so the data model is
            // read from the same source.
            DataModelLoader dataModelLoader = new DataModelLoader(mResourceProvider);
            FolderName base = getResourceInfo().getBase();
            // The loader gets the base folder and the full name taken from the document name
            // stored in the info.
            String name = getResourceInfo().getName().getFullName();
            DataModel dataModel;
            try {
                dataModel = dataModelLoader.loadDataModel(base, name);
            } catch (ProviderException e) {
                // Provider failures are turned into IOException to match the declared API
                // contract.
                throw new IOException(e);
            }
            // Only the root of the loaded model is exposed, wrapped as an API DataModelNode.
            DataModelNode result = new DataModelNodeImpl(dataModel.getRoot());
            return result;
        }
    }
    
    /**
     * Implementation of {@link ResourceInformation}.
     * 
     */
    private static class ResourceInformationImpl implements ResourceInformation {

        // --------------------------------------------------------------------------
        // Member Variables
        // --------------------------------------------------------------------------
        
        /**
         * The internal reference.
         */
        private final ResourceInfo mResourceInfo;
        
        // --------------------------------------------------------------------------
        // Create
        // --------------------------------------------------------------------------
        
        /**
         * Constructor.
         * 
         * @param resourceInfo The non-null internal reference.
         */
        public ResourceInformationImpl(ResourceInfo resourceInfo) {
            // No null check is made; the getters dereference this reference directly.
            mResourceInfo = resourceInfo;
        }
        
        // --------------------------------------------------------------------------
        // Implements ResourceInformation
        // --------------------------------------------------------------------------
        
        // @see de.dorrevia.mtext.api.ResourceInformation#getProjectName()
        public String getProjectName() {
            // The project name is taken from the base folder of the info, not from its full name.
            return mResourceInfo.getBase().getProjectName();
        }

        // @see de.dorrevia.mtext.api.ResourceInformation#getProjectRelativeName()
        public String getProjectRelativeName() {
            DocumentName fullName = mResourceInfo.getFullName();
            // Rebuilds the full name with the folder replaced by its project-relative path and the
            // same document name, then returns it as a string.
            return new DocumentName(fullName.getFolderName().getProjectRelativePath(), fullName.getName()).getFullName();
        }

        // @see de.dorrevia.mtext.api.ResourceInformation#getName()
        public String getName() {
            return mResourceInfo.getName().getName();
        }

        // @see de.dorrevia.mtext.api.ResourceInformation#getFullName()
        public String getFullName() {
            return mResourceInfo.getFullName().getFullName();
        }

        // @see de.dorrevia.mtext.api.ResourceInformation#getDescription()
        public String getDescription() {
            return mResourceInfo.getDescription();
        }

        // @see de.dorrevia.mtext.api.ResourceInformation#getTitle()
        public String getTitle() {
            return mResourceInfo.getTitle();
        }

        // @see de.dorrevia.mtext.api.ResourceInformation#getIcon()
        public String getIcon() {
            // Icon, image and both metadata getters return null whatever the wrapped info holds.
            return null;
        }

        // @see de.dorrevia.mtext.api.ResourceInformation#getImage()
        public String getImage() {
            return null;
        }

        // @see de.dorrevia.mtext.api.ResourceInformation#getMetadata()
        public ResourceMetadata getMetadata() {
            return null;
        }

        // @see de.dorrevia.mtext.api.ResourceInformation#getMetadata(boolean)
        public ResourceMetadata getMetadata(boolean includeEmptyValues) {
            return null;
        }
        
        // --------------------------------------------------------------------------
        // Internal Methods
        // --------------------------------------------------------------------------
        
        /**
         * Returns the internal reference.
         * 
         * @return The non-null internal reference.
         */
        ResourceInfo getResourceInfo() {
            // Package-private accessor that DataModelResourceInformationImpl uses to reach the
            // base folder and the name.
            return mResourceInfo;
        }
    }
}
