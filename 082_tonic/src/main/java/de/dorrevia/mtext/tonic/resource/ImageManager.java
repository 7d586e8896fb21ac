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

/**
 * Manages one or more image resources for a document or widget. Image metadata contained in loaded attachments
 * is registered as well.
 */
public class ImageManager extends AbstractResourceManager<AbstractImage.ImageResourceKey, ImageMetadata, ResourceLoadingService.ImageResourceListener> {

    /**
     * Images contained in loaded attachments are registered through this service's listener, so
     * later image loads for them are local hits.
     */
    private final ResourceLoadingService.AttachmentService mAttachmentService;

    private AttachmentListener mAttachmentListener;


    public ImageManager(ResourceLoadingService.ImageService imageService, ResourceLoadingService.AttachmentService attachmentService) {
        super(imageService);
        mAttachmentService = attachmentService;
        if (attachmentService != null) {
            // The listener exists only when a service is given, and removeListeners checks the
            // same condition.
            mAttachmentListener = new AttachmentListener();
            attachmentService.addResourceListener(mAttachmentListener);
        }
    }

    @Override
    public void removeListeners() {
        super.removeListeners();
        if (mAttachmentService != null) {
            mAttachmentService.removeResourceListener(mAttachmentListener);
        }
    }

    /**
     * Loads the image metadata for the key created by the given key creator. In design mode, images with a data URI
     * get placeholder metadata. If loading fails, the data URI's if-not-exist setting decides whether the alternative
     * resource is loaded.
     *
     * @param parInstance par instance for the key to be build up
     * @param lang keys language
     * @param instruction creator of the key
     * @return image metadata
     * @throws ResourceLoaderException on error
     */
    public ImageMetadata metadataLoad(ResourceKey.ResourceKeyAware<AbstractImage.ImageResourceKey> instruction, AbstractPartInstance parInstance,
                                      Language lang) throws ResourceLoaderException {
        // The design mode handling applies only to Image instructions.
        if (instruction instanceof Image image) {
            DesignerContext designModeContext = ContextRegistry.getInstance().get(DesignerContext.class);
            if (designModeContext != null && designModeContext.isDesignModeEnabled(image)) {
                // Images with a data URI get placeholder metadata and are not loaded at all.
                if (image.getDataUri() != null) {
                    return designModeContext.getDataImagePlaceholderMetadata();
                }
                // In design mode there is no data URI fallback. Load errors propagate unchanged.
                return loadResource(instruction.createResourceKey(parInstance, lang));
            }
        }
        try {
            return loadResource(instruction.createResourceKey(parInstance, lang));
        } catch (ResourceLoaderException e) {
            // The fallback applies only when a data URI is set. ERROR rethrows, USE_ALTERNATIVE
            // loads the alternative key, and any other setting also rethrows. A failure of the
            // alternative load propagates as well.
            if (instruction instanceof DataUriAware dataUriAware && DataUri.hasUriSet(dataUriAware.getDataUri())) {
                if (IfNotExist.ERROR.equals(dataUriAware.getDataUri().getIfNotExist())) {
                    throw e;
                }
                if (IfNotExist.USE_ALTERNATIVE.equals(dataUriAware.getDataUri().getIfNotExist())) {
                    return loadResource(((DataUriAware<AbstractImage.ImageResourceKey>) instruction)
                            .createDataUriAlternativeResourceKey(parInstance, lang));
                }
            }
            throw e;
        }
    }


    /**
     * Listens to attachment resources. When an attachment has been loaded, the metadata of each of its images
     * is registered for the corresponding image resource key.
     */
    private class AttachmentListener implements ResourceLoadingService.AttachmentResourceListener {

        @Override
        public void resourceLoaded(AttachmentSection.AttachmentResourceKey key, Pages resource) {
            // Each image is registered under a key built from the attachment's base and the
            // image's absolute URI.
            for (ImageDetails page : resource.getImages()) {
                ImageMetadata meta = page.getDimensions();
                registerResource(AbstractImage.ImageResourceKey.create(key.getBase(), meta.getAbsoluteURI()),
                        meta);
            }
        }

        //noinspection EmptyMethod
        @Override
        public void resourceLoadFailed(AttachmentSection.AttachmentResourceKey key) {
        }

        //noinspection EmptyMethod
        @Override
        public void allResourcesLoaded() {
        }
    }
}
