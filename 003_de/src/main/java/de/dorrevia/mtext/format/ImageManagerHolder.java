/*
 * Ties an image manager's cache to a resource provider, so that when a resource changes or the
 * provider's cache is invalidated the images loaded for it are dropped and get reloaded on next
 * use. The holder registers itself as a listener on construction and must be disposed to
 * unregister.
 */
package de.dorrevia.mtext.format;

import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceChangeListenerUtil;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageManager;

public class ImageManagerHolder implements IResourceChangeListener {

    private ImageManager mImageManager;
    private IResourceProvider mResourceProvider;

    public ImageManagerHolder(final IResourceProvider resourceProvider, final ImageManager imageManager) {
        super();

        this.mImageManager = imageManager;
        this.mResourceProvider = resourceProvider;
        // With no provider there is nothing to listen to, and the holder just carries the image
        // manager.
        if (mResourceProvider != null) {
            ResourceChangeListenerUtil.addResourceChangeListener(mResourceProvider,
                    this);
        }
    }

    /**
     * Drops only the rendered-image flavor cached under the resource's normalized URI; other
     * flavors of the same image stay cached.
     */
    public void resourceChanged(final DocumentName resourceName) {
        this.mImageManager.releaseFromCache(
                DocumentNameUriUtil.toNormalizedURI(resourceName), ImageFlavor.RENDERED_IMAGE);
    }

    public void resourceChanged(final DocumentName[] resourceNames) {
        for (DocumentName resourceName : resourceNames) {
            resourceChanged(resourceName);
        }
    }

    /**
     * Clears both the session images and the whole shared image cache, not only the entries of one
     * resource.
     */
    public void resourceCacheInvalidated() {
        mImageManager.clearSessionImagesCache();
        mImageManager.getCache().clearCache();
    }


    public ImageManager getImageManager() {
        return mImageManager;
    }

    /**
     * Undoes the registration made in the constructor; without this call the provider keeps a
     * reference to this holder.
     */
    public void dispose() {
        if (mResourceProvider != null) {
            ResourceChangeListenerUtil.removeResourceChangeListener(mResourceProvider, this);
        }
    }
}
