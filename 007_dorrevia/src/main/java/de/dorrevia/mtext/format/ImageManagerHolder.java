/*
 * Keeps an ImageManager's cache in step with a resource provider. The constructor registers the
 * holder as a change listener. Each changed resource then has its rendered-image entry released by
 * normalized URI, and a full invalidation clears both the session image cache and the general
 * cache. dispose unregisters the listener. With a null provider nothing is registered, so no
 * entries are released automatically.
 */
package de.dorrevia.mtext.format;

import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceChangeListenerUtil;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageManager;

public class ImageManagerHolder implements IResourceChangeListener
{
    private ImageManager mImageManager;
    private IResourceProvider mResourceProvider;

    public ImageManagerHolder(IResourceProvider resourceProvider, ImageManager imageManager)
    {
        mImageManager = imageManager;
        mResourceProvider = resourceProvider;

        if (mResourceProvider != null)
        {
            ResourceChangeListenerUtil.addResourceChangeListener(mResourceProvider, this);
        }
    }

    public void resourceChanged(DocumentName resourceName)
    {
        // Only the RENDERED_IMAGE flavor is released for that URI; other flavors stay cached.
        mImageManager.releaseFromCache(DocumentNameUriUtil.toNormalizedURI(resourceName), ImageFlavor.RENDERED_IMAGE);
    }

    public void resourceChanged(DocumentName[] names)
    {
        for (DocumentName name : names)
        {
            resourceChanged(name);
        }
    }

    public void resourceCacheInvalidated()
    {
        mImageManager.clearSessionImagesCache();
        mImageManager.getCache().clearCache();
    }

    public ImageManager getImageManager()
    {
        return mImageManager;
    }

    /**
     * Removes the listener added by the constructor; without a provider it does nothing.
     */
    public void dispose()
    {
        if (mResourceProvider != null)
        {
            ResourceChangeListenerUtil.removeResourceChangeListener(mResourceProvider, this);
        }
    }
}
