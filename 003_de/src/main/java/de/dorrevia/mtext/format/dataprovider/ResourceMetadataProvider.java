package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.GenericDataProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.resource.Resource;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.Messages;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * Utility functions to load resource metadata.
 */
public class ResourceMetadataProvider
{
    /**
     * Defaults: not instantiating a document, empty multiple instances kept, no inherited backup,
     * special values filtered, computed values evaluated.
     */
    public static MetadataNodeInstance loadResourceMetadata(
            DocumentName resourceName,
            ResourceType resourceType,
            IResourceProvider resourceProvider)
            throws ProviderException, IOException
    {
        return loadResourceMetadata(resourceName, resourceType, resourceProvider,
                false, false);
    }


    public static MetadataNodeInstance loadResourceMetadata(
            DocumentName resourceName,
            ResourceType resourceType,
            IResourceProvider resourceProvider,
            boolean docInstantiating,
            boolean filterEmptyMultipleInst)
            throws ProviderException, IOException
    {
        return loadResourceMetadata(resourceName, resourceType,
             resourceProvider, docInstantiating, filterEmptyMultipleInst,
             false, true);
    }

    public static MetadataNodeInstance loadResourceMetadata(
               DocumentName resourceName,
               ResourceType resourceType,
               IResourceProvider resourceProvider,
               boolean docInstantiating,
               boolean filterEmptyMultipleInst,
               boolean backupInherited,
               boolean filterSpecialValues)
               throws ProviderException, IOException
    {
        return loadResourceMetadata(resourceName, resourceType, resourceProvider,
                docInstantiating, filterEmptyMultipleInst, backupInherited,
                filterSpecialValues, false);
    }

    public static MetadataNodeInstance loadResourceMetadata(
            DocumentName resourceName,
            ResourceType resourceType,
            IResourceProvider resourceProvider,
            boolean docInstantiating,
            boolean filterEmptyMultipleInst,
            boolean backupInherited,
            boolean filterSpecialValues,
            boolean skipComputeValues)
            throws ProviderException, IOException
    {
        // load metadata
        int rootResourceType = -1;
        // -1 means no root resource type and no insertion into a document. METADATA_CONTAINER
        // keeps both at -1.
        int insertToDocResourceType = -1;
        switch (resourceType)
        {
            case MODEL:
            case TONIC_MODEL:
                rootResourceType = MetadataNode.METADATA_RESOURCETYPE_MODEL;
                break;

            case TONIC_TEMPLATE:
            case DOCUMENT_DATA_BINDING:
                rootResourceType = MetadataNode.METADATA_RESOURCETYPE_DATABINDING;
                if (docInstantiating)
                    insertToDocResourceType = MetadataNode.METADATA_RESOURCETYPE_DATABINDING;
                break;

            case METADATA_CONTAINER:
                break;

            case DATA_SOURCE:
                rootResourceType = MetadataNode.METADATA_RESOURCETYPE_DATASOURCE;
                break;

            // Unsupported types fail before anything is loaded.
            default:
                // this is an unsupported resource type - throw an exception.
                throw new ProviderException(
                        MessageFormat.format("Metadata for resource type {0} are " +
                                "not supported.", resourceType),
                        MessageFormat.format(Messages.getString(
                                    "ResourceMetadataProvider.RESOURCE_NOT_SUPPORTED"),
                                resourceType));
        }

        IResource resource;
        try
        {
            // A name already ending in ".metadata" is loaded as given. Otherwise the metadata
            // resource name is derived from the resource name and type.
            resource = resourceProvider.loadResource(null,
                    resourceName.getName().endsWith(".metadata") ?
                        resourceName : MetadataBuilder.getResourceMetadataName(resourceName, resourceType),
                    ResourceType.METADATA_CONTAINER);
        }
        catch (ResourceNotFoundException e)
        {
            // on ResourceNotFound exception create an empty resource
            // object we can use to load the default metadata
            resource = new Resource(resourceName, -1L, -1L, null, null)
            {
                @Override
                public ResourceType getResourceType()
                {
                    return resourceType;
                }
            };
        }

        MetadataNodeInstance result = MetadataBuilder.loadMetadata(resource,
                resourceProvider, rootResourceType, insertToDocResourceType,
                filterEmptyMultipleInst, backupInherited, filterSpecialValues,
                skipComputeValues);

        // Callers always get a non-null root, at worst empty metadata.
        if (result == null)
        {
            result = MetadataBuilder.createEmptyMetadata();
        }

        return result;
    }


    /**
     * Replace all special values on the metadata with the correct values.
     *
     * @param rootMetadata  The metadata to modify.
     * @param currentUserGuid   The uid of the current user used to replace
     *                          special values.
     */
    public static void replaceSpecialValues(MetadataNodeInstance rootMetadata, String currentUserGuid)
    {
        try
        {
            // Throws IndexOutOfBoundsException when no assignee entry exists; that case is caught
            // below and leaves the metadata unchanged.
            DataProvider dataProvider = rootMetadata.get(
                    MetadataNode.METADATA_ASSIGNEE_NAME, 0);

            // Only the current-user marker value is replaced. The provider must then be a
            // DataModelNodeInstance, or the cast fails.
            if (dataProvider != null &&
                    dataProvider.getValue().equals(MetadataNodeInstance.SYSTEM_METADATA_VALUE_CURRENT_USER))
            {
                ((DataModelNodeInstance)dataProvider).setValue(currentUserGuid);
            }
        }

        catch (IndexOutOfBoundsException e)
        {
            // no assigned field specified
        }
    }


    /**
     * Loads the default document-wide metadata which is stored in the "project.metadata"
     * file in the specified folder.
     * <p/>
     * If no document-wide metadata are available, an empty <code>DataProvider</code>
     * object is returned instead.
     *
     * @param resourceProvider  The resource provider to load the default metadata from.
     * @param guid              The current user is used to replace pseudo values.
     * @param base              The folder to load the default metadata from.
     *
     * @return  The metadata root node.
     */
    public static DataProvider loadDefaultDocumentMetadata(IResourceProvider resourceProvider,
            String guid, FolderName base)
    {
        // Document-wide defaults always come from "project.metadata" in the given folder.
        DocumentName resourceName = new DocumentName(base, "project.metadata");
        DataProvider dataProvider = null;

        try
        {
            // load the metadata
            MetadataNodeInstance rootMetadata = loadResourceMetadata(resourceName,
                    ResourceType.DOCUMENT_DATA_BINDING, resourceProvider, true, false);

            // set the resource name on the root node (all nodes use this).
            DataModel node = (DataModel)rootMetadata.getNode();
            // Setting the name on the model lets every node built on it report this resource.
            node.setResourceName(resourceName.getFullName());

            // replace special values
            ResourceMetadataProvider.replaceSpecialValues(rootMetadata, guid);

            dataProvider = DataModelNodeInstance.createFrom(rootMetadata.getNode(), rootMetadata);
        }
        catch (InvalidFolderNameException e)
        {
            // ignore
        }
        catch (ProviderException e)
        {
            // ignore
        }
        catch (IOException e)
        {
            // ignore
        }

        // no data provider? create an empty metadata object instead
        if (dataProvider == null)
        {
            // Fallback is an empty provider named "Metadata", so this method never returns null.
            dataProvider = new GenericDataProvider("Metadata");
        }

        return dataProvider;
    }
}
