/*
 * Adapts an internal IResourceProvider to the public ResourceProvider API. Path strings and
 * project/fragment pairs become FolderName and DocumentName values, the resource type is derived
 * from the file name, and each loaded IResource is wrapped in a ResourceImpl. Invalid folder names
 * are rethrown as IllegalArgumentException, and provider failures as ResourceNotFoundException or
 * ListResourceInformationException. Listing walks one base folder or each project the provider
 * lists, keeps the first entry for each full name, and wraps each entry in an information object.
 * Data-model entries get a wrapper whose loadDataModel reads the model through the same provider.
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

public class ResourceProviderImpl implements ResourceProvider
{

    /**
     * Provider behind every load, listing and data-model read here; the inner
     * DataModelResourceInformationImpl also reaches it through the enclosing instance.
     */
    private final IResourceProvider mResourceProvider;

    public ResourceProviderImpl(IResourceProvider resourceProvider)
    {
        mResourceProvider = resourceProvider;
    }

    /**
     * Loads by a full path alone; the internal resource type is chosen from the file name before
     * the provider is asked.
     */
    public Resource loadResource(
        String fullPath)
        throws MTextInstanceClosedException,
            ResourceNotFoundException,
            IllegalArgumentException,
            NullPointerException
    {
        try
        {
            de.dorrevia.mtext.resource.ResourceType resourceType =
                de.dorrevia.mtext.resource.ResourceType.fromFilename(fullPath);
            // No base folder is passed, so the DocumentName parsed from fullPath is the only
            // location the provider gets.
            IResource result =
                mResourceProvider.loadResource(
                    null,
                    DocumentName.fromPath(fullPath),
                    resourceType);
            return new ResourceImpl(result, mResourceProvider, resourceType);
        }
        catch (InvalidFolderNameException e)
        {
            // A path whose folder part cannot be parsed counts as a bad argument, not as a missing
            // resource.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        catch (ProviderException e)
        {
            // Any provider failure, not just absence, reaches the caller as
            // ResourceNotFoundException.
            throw new ResourceNotFoundException(e.getMessage(), e);
        }
    }

    /**
     * Loads a path relative to a project folder, optionally narrowed by a fragment list;
     * exceptions are mapped the same way as in the full-path overload.
     */
    public Resource loadResource(
        String baseProject,
        String fragments,
        String path)
        throws MTextInstanceClosedException,
            ResourceNotFoundException,
            IllegalArgumentException,
            NullPointerException
    {
        try
        {
            FolderName base = FolderName.fromProjectName(baseProject);
            base = applyFragments(base, fragments);

            de.dorrevia.mtext.resource.ResourceType resourceType =
                de.dorrevia.mtext.resource.ResourceType.fromFilename(path);
            IResource result = mResourceProvider.loadResource(base, DocumentName.fromPath(path), resourceType);
            return new ResourceImpl(result, mResourceProvider, resourceType);
        }
        catch (InvalidFolderNameException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        catch (ProviderException e)
        {
            throw new ResourceNotFoundException(e.getMessage(), e);
        }
    }

    /**
     * A null or empty fragment string returns base unchanged; otherwise the string is split by
     * FolderName.splitFragmentList and the base is rebuilt with those fragments.
     */
    private FolderName applyFragments(
        FolderName base,
        String fragments)
    {
        if (fragments != null && fragments.length() > 0)
        {
            ArrayList<String> frags = new ArrayList<String>();
            FolderName.splitFragmentList(fragments, frags);
            return base.getWithFragments(frags);
        }
        else
        {
            return base;
        }
    }

    /**
     * Resolves the type first, so a type outside the supported five throws
     * IllegalArgumentException before the provider is called. With a null baseProject the
     * fragments are ignored and every project from listProjects is searched.
     */
    public Collection<ResourceInformation> listResources(
        String baseProject,
        String fragments,
        ResourceType resourceType)
        throws MTextInstanceClosedException,
            IllegalArgumentException,
            NullPointerException,
            ListResourceInformationException
    {
        de.dorrevia.mtext.resource.ResourceType internalResourceType = resolveResourceType(resourceType);

        List<ResourceInfo> resourcesInfos = new ArrayList<ResourceInfo>();

        try
        {
            FolderName[] baseFolders;
            if (baseProject != null)
            {
                FolderName base = FolderName.fromProjectName(baseProject);
                base = applyFragments(base, fragments);
                baseFolders = new FolderName[] {base};
            }
            else
            {
                baseFolders = mResourceProvider.listProjects();
            }

            // Resources with the same full name are only reported once
            Set<DocumentName> resourcesInfoSet = new HashSet<DocumentName>();
            for (FolderName base : baseFolders)
            {
                List<ResourceInfo> projectResourcesInfos = new ArrayList<ResourceInfo>();
                mResourceProvider.listResources(projectResourcesInfos, base, internalResourceType);
                for (ResourceInfo projectResourceInfo : projectResourcesInfos)
                {
                    DocumentName fullName = projectResourceInfo.getFullName();
                    if (!resourcesInfoSet.contains(fullName))
                    {
                        resourcesInfos.add(projectResourceInfo);
                        resourcesInfoSet.add(fullName);
                    }
                }
            }
        }
        catch (ProviderException e)
        {
            // Uses the localized message; any provider error aborts the whole listing, discarding
            // entries already gathered.
            throw new ListResourceInformationException(e.getLocalizedMessage(), e);
        }

        List<ResourceInformation> result = new ArrayList<ResourceInformation>(resourcesInfos.size());
        // The check uses the API type the caller passed, so a null type (listed as GENERIC) gets
        // plain ResourceInformationImpl wrappers.
        if (ResourceProvider.ResourceType.DATA_MODEL.equals(resourceType))
        {
            // A raw cast views the same list under the data-model element type, so the adds below
            // land in result; this compiles only because generics are erased.
            List<DataModelResourceInformation> dataModelResourceInformations = (List) result;
            for (ResourceInfo resourceInfo : resourcesInfos)
            {
                DataModelResourceInformationImpl dataModelResourceInformation =
                    new DataModelResourceInformationImpl(resourceInfo);
                dataModelResourceInformations.add(dataModelResourceInformation);
            }
        }
        else
        {
            for (ResourceInfo resourceInfo : resourcesInfos)
            {
                ResourceInformationImpl resourceInformation = new ResourceInformationImpl(resourceInfo);
                result.add(resourceInformation);
            }
        }
        return result;
    }

    /**
     * Maps the API enum onto the internal enum one to one. Null becomes GENERIC, and any other
     * constant not named in the switch throws IllegalArgumentException without a message.
     */
    private de.dorrevia.mtext.resource.ResourceType resolveResourceType(
        ResourceType resourceTypeApi)
    {
        de.dorrevia.mtext.resource.ResourceType result;
        if (resourceTypeApi == null)
        {
            result = de.dorrevia.mtext.resource.ResourceType.GENERIC;
        }
        else
        {
            switch (resourceTypeApi)
            {
                case MODEL:
                    result = de.dorrevia.mtext.resource.ResourceType.MODEL;
                    break;

                case TEMPLATE:
                    result = de.dorrevia.mtext.resource.ResourceType.TEMPLATE;
                    break;

                case DATA_MODEL:
                    result = de.dorrevia.mtext.resource.ResourceType.DATA_MODEL;
                    break;

                case TONIC_MODEL:
                    result = de.dorrevia.mtext.resource.ResourceType.TONIC_MODEL;
                    break;

                case TONIC_TEMPLATE:
                    result = de.dorrevia.mtext.resource.ResourceType.TONIC_TEMPLATE;
                    break;

                default:
                    throw new IllegalArgumentException();
            }
        }
        return result;
    }

    /**
     * Read-only view over one ResourceInfo. Icon, image and both metadata getters return null.
     */
    private static class ResourceInformationImpl implements ResourceInformation
    {

        private final ResourceInfo mResourceInfo;

        public ResourceInformationImpl(ResourceInfo resourceInfo)
        {
            mResourceInfo = resourceInfo;
        }

        @Override
        public String getProjectName()
        {
            return mResourceInfo.getBase().getProjectName();
        }

        @Override
        public String getProjectRelativeName()
        {
            DocumentName fullName = mResourceInfo.getFullName();
            // Rebuilds the name from the folder's project-relative path and the simple name, so
            // the project part of the full folder path is left out.
            return new DocumentName(fullName.getFolderName().getProjectRelativePath(), fullName.getName()).getFullName();
        }

        @Override
        public String getName()
        {
            return mResourceInfo.getName().getName();
        }

        @Override
        public String getFullName()
        {
            return mResourceInfo.getFullName().getFullName();
        }

        @Override
        public String getDescription()
        {
            return mResourceInfo.getDescription();
        }

        @Override
        public String getTitle()
        {
            return mResourceInfo.getTitle();
        }

        @Override
        public String getIcon()
        {
            // TODO: Icons
            return null;
        }

        @Override
        public String getImage()
        {
            // TODO: Images
            return null;
        }

        @Override
        public ResourceMetadata getMetadata()
        {
            // TODO: Metadata
            return null;
        }

        @Override
        public ResourceMetadata getMetadata(
            boolean includeEmptyValues)
        {
            // TODO: Metadata
            return null;
        }

        /**
         * Package-private so the data-model subclass can reach the base folder and name it needs
         * for loading.
         */
        ResourceInfo getResourceInfo()
        {
            return mResourceInfo;
        }
    }

    /**
     * Not static, because loadDataModel needs the enclosing instance's provider.
     */
    private class DataModelResourceInformationImpl extends ResourceInformationImpl
        implements DataModelResourceInformation
    {

        public DataModelResourceInformationImpl(ResourceInfo resourceInfo)
        {
            super(resourceInfo);
        }

        @Override
        public DataModelNode loadDataModel()
            throws IOException
        {
            // A new loader is built on every call and nothing is cached, so each call reads the
            // model from the provider again.
            DataModelLoader dataModelLoader = new DataModelLoader(mResourceProvider);
            FolderName base = getResourceInfo().getBase();
            String name = getResourceInfo().getName().getFullName();

            DataModel dataModel;
            try
            {
                dataModel = dataModelLoader.loadDataModel(base, name);
            }
            catch (ProviderException e)
            {
                // Provider errors are wrapped in IOException to fit the declared signature of the
                // public interface.
                throw new IOException(e);
            }
            DataModelNode result = new DataModelNodeImpl(dataModel.getRoot());
            return result;
        }
    }
}
