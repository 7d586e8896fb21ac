package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.additional.Pages;

/**
 * Manages one or more attachment resources for a document.
 */
public class AttachmentManager extends AbstractResourceManager<AttachmentSection.AttachmentResourceKey, Pages, ResourceLoadingService.AttachmentResourceListener>
{
    public AttachmentManager(ResourceLoadingService.AttachmentService imageService)
    {
        super(imageService);
    }

    @Override
    public Pages localResourceLoad(AttachmentSection.AttachmentResourceKey key)
    {
        Pages result = super.localResourceLoad(key);

        // Each local hit is handed back to the service cache, if there is one.
        if (result != null && mResourceService != null) {
            ((ResourceLoadingService.AttachmentService)mResourceService).cacheFilledForm(key, result);
        }

        return result;
    }

    public boolean hasFailed(AttachmentSection.AttachmentResourceKey key)
    {
        // Requires a non-null attachment service.
        return ((ResourceLoadingService.AttachmentService)mResourceService).hasFailed(key);
    }
}
