/*
 * Registers one serializer factory with a SerializerRegistry for each of 23 resource classes,
 * keyed by the class that factory's serializer writes. register is the only method. Each call
 * creates a new Factory instance for every entry. The factories shown in this package build a new
 * serializer on every createSerializer call.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentFolderAccessRights;
import de.dorrevia.mtext.tonic.resource.DocumentFolderTreeNode;
import de.dorrevia.mtext.tonic.resource.DocumentInfo;
import de.dorrevia.mtext.tonic.resource.DocumentTreeFolderInfo;
import de.dorrevia.mtext.tonic.resource.DocumentTreeNode;
import de.dorrevia.mtext.tonic.resource.DocumentTreeResourceInfo;
import de.dorrevia.mtext.tonic.resource.DocumentVersionInfo;
import de.dorrevia.mtext.tonic.resource.DocumentVersions;
import de.dorrevia.mtext.tonic.resource.DynamicQuery;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.resource.FavouriteFolderInfo;
import de.dorrevia.mtext.tonic.resource.FavouriteFolderResource;
import de.dorrevia.mtext.tonic.resource.FavouriteInfo;
import de.dorrevia.mtext.tonic.resource.Provider;
import de.dorrevia.mtext.tonic.resource.RemoteLogContainer;
import de.dorrevia.mtext.tonic.resource.RemoteThrowableContainer;
import de.dorrevia.mtext.tonic.resource.ResourceCollection;
import de.dorrevia.mtext.tonic.resource.ResponseString;
import de.dorrevia.mtext.tonic.resource.SearchTreeFolderInfo;
import de.dorrevia.mtext.tonic.resource.SearchTreeNode;
import de.dorrevia.mtext.tonic.resource.SearchTreeResourceInfo;
import de.dorrevia.mtext.tonic.resource.StackTraceElement;
import de.dorrevia.mtext.tonic.resource.UsedProviders;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

/**
 * The implemented interface is written fully qualified because its simple name,
 * SerializerRegistrar, is the same as this class's own name, so importing it would clash.
 */
@Service
public class SerializerRegistrar implements de.dorrevia.mtext.tonic.serialize.SerializerRegistrar
{
    /**
     * Each line pairs a resource class with the Factory of its matching serializer. A class with
     * no line here gets no serializer from this registrar.
     */
    public void register(SerializerRegistry registry)
    {
        // The entries are in alphabetical order of class name, which makes a skipped or doubled
        // class easy to spot when a new one is added.
        registry.registerSerializerFactory(DocumentFolderAccessRights.class, new DocumentFolderAccessRightsSerializer.Factory());
        registry.registerSerializerFactory(DocumentFolderTreeNode.class, new DocumentFolderTreeNodeSerializer.Factory());
        registry.registerSerializerFactory(DocumentInfo.class, new DocumentInfoSerializer.Factory());
        registry.registerSerializerFactory(DocumentTreeFolderInfo.class, new DocumentTreeFolderInfoSerializer.Factory());
        registry.registerSerializerFactory(DocumentTreeNode.class, new DocumentTreeNodeSerializer.Factory());
        registry.registerSerializerFactory(DocumentTreeResourceInfo.class, new DocumentTreeResourceInfoSerializer.Factory());
        registry.registerSerializerFactory(DocumentVersionInfo.class, new DocumentVersionInfoSerializer.Factory());
        registry.registerSerializerFactory(DocumentVersions.class, new DocumentVersionsSerializer.Factory());
        registry.registerSerializerFactory(DynamicQuery.class, new DynamicQuerySerializer.Factory());
        registry.registerSerializerFactory(ErrorMessage.class, new ErrorMessageSerializer.Factory());
        registry.registerSerializerFactory(FavouriteFolderInfo.class, new FavouriteFolderInfoSerializer.Factory());
        registry.registerSerializerFactory(FavouriteFolderResource.class, new FavouriteFolderResourceSerializer.Factory());
        registry.registerSerializerFactory(FavouriteInfo.class, new FavouriteInfoSerializer.Factory());
        registry.registerSerializerFactory(Provider.class, new ProviderSerializer.Factory());
        registry.registerSerializerFactory(RemoteLogContainer.class, new RemoteLogContainerSerializer.Factory());
        registry.registerSerializerFactory(RemoteThrowableContainer.class, new RemoteThrowableContainerSerializer.Factory());
        // ResourceCollection, ResponseString and the three SearchTree classes below map to
        // serializers defined in this package. Each class key and its factory must refer to the
        // same resource type.
        registry.registerSerializerFactory(ResourceCollection.class, new ResourceCollectionSerializer.Factory());
        registry.registerSerializerFactory(ResponseString.class, new ResponseStringSerializer.Factory());
        registry.registerSerializerFactory(SearchTreeFolderInfo.class, new SearchTreeFolderInfoSerializer.Factory());
        registry.registerSerializerFactory(SearchTreeNode.class, new SearchTreeNodeSerializer.Factory());
        registry.registerSerializerFactory(SearchTreeResourceInfo.class, new SearchTreeResourceInfoSerializer.Factory());
        // StackTraceElement here is the imported resource type, which shadows
        // java.lang.StackTraceElement, so this key is not the JDK class.
        registry.registerSerializerFactory(StackTraceElement.class, new StackTraceElementSerializer.Factory());
        registry.registerSerializerFactory(UsedProviders.class, new UsedProvidersSerializer.Factory());
    }
}
