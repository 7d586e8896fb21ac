/*
 * Registers a deserializer factory for each of the 23 types from the resource package with a
 * DeserializerRegistry. The child element processors in the deserializers name a class such as
 * DocumentTreeFolderInfo.class, and that class matches a key registered here. This class has the
 * same simple name as the interface it implements, so the interface must be written fully
 * qualified. register does all its work in one pass and keeps no state of its own.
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
import de.dorrevia.mtext.tonic.resource.UsedProviders;
import de.dorrevia.mtext.tonic.serialize.DeserializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

/**
 * Implementation of {@link DeserializerRegistrar} interface that registers all deserializers for classes in the
 * de.dorrevia.mtext.tonic.resource package.
 *
 * @web.GwtCompatible
 */
@Service
public class DeserializerRegistrar implements de.dorrevia.mtext.tonic.serialize.DeserializerRegistrar
{
    /**
     * Adds every mapping in a fixed order. Each value is a fresh Factory rather than a
     * deserializer, because the factories shown build a new deserializer on every call, and those
     * deserializers hold state for a single object, such as the folder list in
     * DocumentInfoDeserializer. A new resource type needs its line here as well as its own
     * deserializer; otherwise no factory is registered for that class.
     */
    public void register(DeserializerRegistry registry)
    {
        registry.registerDeserializerFactory(DocumentFolderAccessRights.class,
                new DocumentFolderAccessRightsDeserializer.Factory());
        registry.registerDeserializerFactory(DocumentFolderTreeNode.class,
                new DocumentFolderTreeNodeDeserializer.Factory());
        registry.registerDeserializerFactory(DocumentInfo.class,
                new DocumentInfoDeserializer.Factory());
        registry.registerDeserializerFactory(DocumentTreeFolderInfo.class,
                new DocumentTreeFolderInfoDeserializer.Factory());
        registry.registerDeserializerFactory(DocumentTreeNode.class,
                new DocumentTreeNodeDeserializer.Factory());
        registry.registerDeserializerFactory(DocumentTreeResourceInfo.class,
                new DocumentTreeResourceInfoDeserializer.Factory());
        registry.registerDeserializerFactory(DocumentVersionInfo.class,
                new DocumentVersionInfoDeserializer.Factory());
        registry.registerDeserializerFactory(DocumentVersions.class,
                new DocumentVersionsDeserializer.Factory());
        registry.registerDeserializerFactory(DynamicQuery.class,
                new DynamicQueryDeserializer.Factory());
        registry.registerDeserializerFactory(ErrorMessage.class,
                new ErrorMessageDeserializer.Factory());
        registry.registerDeserializerFactory(FavouriteFolderInfo.class,
                new FavouriteFolderInfoDeserializer.Factory());
        registry.registerDeserializerFactory(FavouriteFolderResource.class,
                new FavouriteFolderResourceDeserializer.Factory());
        registry.registerDeserializerFactory(FavouriteInfo.class,
                new FavouriteInfoDeserializer.Factory());
        registry.registerDeserializerFactory(Provider.class,
                new ProviderDeserializer.Factory());
        registry.registerDeserializerFactory(RemoteLogContainer.class,
                new RemoteLogContainerDeserializer.Factory());
        registry.registerDeserializerFactory(RemoteThrowableContainer.class,
                new RemoteThrowableContainerDeserializer.Factory());
        registry.registerDeserializerFactory(ResourceCollection.class,
                new ResourceCollectionDeserializer.Factory());
        registry.registerDeserializerFactory(ResponseString.class,
                new ResponseStringDeserializer.Factory());
        registry.registerDeserializerFactory(SearchTreeFolderInfo.class,
                new SearchTreeFolderInfoDeserializer.Factory());
        registry.registerDeserializerFactory(SearchTreeNode.class,
                new SearchTreeNodeDeserializer.Factory());
        registry.registerDeserializerFactory(SearchTreeResourceInfo.class,
                new SearchTreeResourceInfoDeserializer.Factory());
        // Fully qualified because an unqualified StackTraceElement would resolve to
        // java.lang.StackTraceElement, which Java imports implicitly. This key must be the
        // resource package's own type.
        registry.registerDeserializerFactory(de.dorrevia.mtext.tonic.resource.StackTraceElement.class,
                new StackTraceElementDeserializer.Factory());
        registry.registerDeserializerFactory(UsedProviders.class,
                new UsedProvidersDeserializer.Factory());
    }
}
