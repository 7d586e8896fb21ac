/*
 * Base for resource loading services running in the JVM; it holds the resource provider and a
 * required image preview cache for subclasses, and clears the cache's session images on cleanup.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;

public abstract class AbstractResourceLoadingServiceJVM<K, V, L extends ResourceLoadListener<K, V>> extends AbstractResourceLoadingService<K, V, L> {

    /**
     * the resource provider
     */
    protected final IResourceProvider mResourceProvider;
    
    

    /**
     * the image cache
     */
    protected final ImagePreviewCache mImageCache;

    public AbstractResourceLoadingServiceJVM(IResourceProvider resourceProvider, ImagePreviewCache imageCache) {
        mResourceProvider = resourceProvider;
        // The image cache is required because cleanup uses it without a check; a null cache fails
        // here instead of later.
        if (imageCache == null) {
            throw new NullPointerException("Image cache must not be null");
        }
        mImageCache = imageCache;
    }
    
    
    @Override
    public void cleanup() {
    	// The superclass cleanup runs first, then the session images are cleared.
    	super.cleanup();
    	mImageCache.clearSessionImagesCache();
    }

}
