/*
 * Wraps an IResource as an API Resource, passing stream and source requests straight to the
 * wrapped resource. Name, title, description and metadata come from a ResourceInformationImpl that
 * the constructor builds from the resource's name, the provider and the given type. That
 * information object turns null titles and descriptions into empty strings and chooses the roles
 * metadata key from the type.
 */
package de.dorrevia.mtext.format.resource;

import de.dorrevia.mtext.api.Resource;
import de.dorrevia.mtext.api.ResourceInformation;
import de.dorrevia.mtext.api.ResourceMetadata;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Source;

public class ResourceImpl implements Resource {
    private final IResource mResource;
    private final ResourceInformationImpl mMetadata;

    public ResourceImpl(IResource resource, IResourceProvider resourceProvider, ResourceType resourceType){
        mResource = resource;

        DocumentName docName = resource.getName();
        mMetadata = new ResourceInformationImpl(docName, resourceProvider, resourceType);
        // Only document resources carry a title and description; for other resources they stay
        // unset and the getters below fall back to "".
        if (mResource instanceof IDocumentResource) {
            mMetadata.setTitle(((IDocumentResource) mResource).getTitle());
            mMetadata.setDescription(((IDocumentResource) mResource).getDescription());
        }
    }

    public String toString() {
        // The type in parentheses is read from the wrapped resource, not taken from the
        // resourceType passed to the constructor.
        return mMetadata.getFullName() + " (" + mResource.getResourceType() + ")";
    }

    public InputStream getStream() throws IOException {
        return mResource.getStream();
    }

    public Source getSource() {
        return mResource.getSource();
    }

    public ResourceInformation getInformation() {
        return mMetadata;
    }

    public ResourceMetadata getMetadata() {
        return mMetadata.getMetadata();
    }

    private static class ResourceInformationImpl extends SearchTreeResource implements ResourceInformation {
        private final ResourceType mResourceType;

        public ResourceInformationImpl(DocumentName fullName, IResourceProvider resourceProvider, ResourceType resourceType) {
            super(fullName, resourceProvider);
            mResourceType = resourceType;
        }

        public String getDescription() {
            String result = super.getDescription();
            return result == null ? "" : result;
        }

        public String getTitle() {
            String result = super.getTitle();
            return result == null ? "" : result;
        }

        /**
         * Models map to "ModelRoles", while data bindings and both template kinds map to
         * "TemplateRoles"; any other type returns null.
         */
        protected String getUserRolesMetadataKey() {
            switch (mResourceType) {
                case MODEL:
                case TONIC_MODEL:
                    return "ModelRoles";
                case DOCUMENT_DATA_BINDING:
                case TEMPLATE:
                case TONIC_TEMPLATE:
                    return "TemplateRoles";
                default:
                    return null;
            }
        }
    }
}
