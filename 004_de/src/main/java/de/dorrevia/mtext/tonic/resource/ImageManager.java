/*
 * Serves image metadata through the inherited resource-manager machinery and adds two extras. When
 * the attachment service reports a loaded attachment, each image in its pages is passed to
 * registerResource, keyed by the attachment's base and the image's absolute URI. metadataLoad()
 * resolves an image's metadata, returning placeholder metadata in design mode for images that have
 * a data URI. After a failed load, it applies the element's data-URI fallback policy.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.additional.ImageDetails;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.dom.additional.ResourceKey;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUriAware;
import de.dorrevia.mtext.tonic.dom.part.ref.IfNotExist;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class ImageManager
        extends AbstractResourceManager<AbstractImage.ImageResourceKey, ImageMetadata, ResourceLoadingService.ImageResourceListener> {

    private final ResourceLoadingService.AttachmentService mAttachmentService;
    /**
     * Stays null when no attachment service is given.
     */
    private AttachmentListener mAttachmentListener;

    /**
     * Load failures and completion are ignored; only successful attachment loads reach
     * registerResource.
     */
    private class AttachmentListener implements ResourceLoadingService.AttachmentResourceListener {
        @Override
        public void resourceLoaded(AttachmentSection.AttachmentResourceKey key, Pages resource) {
            for (ImageDetails page : resource.getImages()) {
                ImageMetadata meta = page.getDimensions();
                // Combines the attachment's base with the absolute URI taken from each image's
                // metadata.
                registerResource(AbstractImage.ImageResourceKey.create(key.getBase(), meta.getAbsoluteURI()), meta);
            }
        }

        @Override
        public void resourceLoadFailed(AttachmentSection.AttachmentResourceKey key) {
        }

        @Override
        public void allResourcesLoaded() {
        }
    }

    public ImageManager(ResourceLoadingService.ImageService imageService,
            ResourceLoadingService.AttachmentService attachmentService) {
        super(imageService);
        mAttachmentService = attachmentService;
        if (attachmentService != null) {
            mAttachmentListener = new AttachmentListener();
            attachmentService.addResourceListener(mAttachmentListener);
        }
    }

    @Override
    public void removeListeners() {
        // Also detaches the constructor's attachment listener, which, as an inner class, keeps
        // this manager reachable from the attachment service.
        super.removeListeners();
        if (mAttachmentService != null) {
            mAttachmentService.removeResourceListener(mAttachmentListener);
        }
    }

    public ImageMetadata metadataLoad(ResourceKey.ResourceKeyAware<AbstractImage.ImageResourceKey> keyAware,
            AbstractPartInstance instance, Language language) throws ResourceLoaderException {
        if (keyAware instanceof Image) {
            Image image = (Image) keyAware;
            DesignerContext designModeContext = ContextRegistry.getInstance().get(DesignerContext.class);
            // Applies only when a DesignerContext is registered and enables design mode for this
            // image. Images without a data URI load here, outside the try below, so their failures
            // propagate with no fallback; images with one get placeholder metadata without
            // loading.
            if (designModeContext != null && designModeContext.isDesignModeEnabled(image)) {
                if (image.getDataUri() == null) {
                    return loadResource(keyAware.createResourceKey(instance, language));
                } else {
                    return designModeContext.getDataImagePlaceholderMetadata();
                }
            }
        }
        try {
            return loadResource(keyAware.createResourceKey(instance, language));
        } catch (ResourceLoaderException e) {
            if (keyAware instanceof DataUriAware) {
                DataUriAware<AbstractImage.ImageResourceKey> dataUriAware = (DataUriAware<AbstractImage.ImageResourceKey>) keyAware;
                if (DataUri.hasUriSet(dataUriAware.getDataUri())) {
                    if (IfNotExist.ERROR.equals(dataUriAware.getDataUri().getIfNotExist())) {
                        throw e;
                    } else if (IfNotExist.USE_ALTERNATIVE.equals(dataUriAware.getDataUri().getIfNotExist())) {
                        return loadResource(dataUriAware.createDataUriAlternativeResourceKey(instance, language));
                    }
                }
            }
            throw e;
        }
    }
}
