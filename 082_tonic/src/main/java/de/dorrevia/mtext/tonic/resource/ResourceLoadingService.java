package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;

/**
 * Resource loading service loads resources and keeps track of pending
 * resources being loaded.
 */
public interface ResourceLoadingService<K, V, L extends ResourceLoadListener<K, V>> {

    /**
     * Loads the resource for the given key.
     *
     * @param key the key used to resolve the resource
     * @return loaded resource
     * @throws ResourceLoaderException if the resolving fails
     */
    V load(K key) throws ResourceLoaderException;

    /**
     * Adds a resource listener
     *
     * @param listener listener to add
     */
    void addResourceListener(L listener);

    /**
     * Removes a resource listener
     *
     * @param listener listener
     */
    void removeResourceListener(L listener);

    /**
     * Fires a resource loaded event.
     *
     * @param key key
     * @param resource resource being fetched
     */
    void fireResourceLoaded(K key, V resource);

    /**
     * Fires a resource load failed event.
     *
     * @param key resource key
     */
    void fireResourceLoadFailed(K key);

    /**
     * Cleans up any internal map with pending requests
     */
    void cleanup();

    /**
     * Narrows the listener type for image metadata keyed by image resource keys.
     */
    interface ImageResourceListener extends ResourceLoadListener<AbstractImage.ImageResourceKey, ImageMetadata> {
    }

    /**
     * Listener for attachment resources.
     */
    interface AttachmentResourceListener extends ResourceLoadListener<AttachmentSection.AttachmentResourceKey, Pages> {

    }

    /**
     * Interface for image loading services
     */
    interface ImageService extends ResourceLoadingService<AbstractImage.ImageResourceKey, ImageMetadata, ImageResourceListener> {

    }

    /**
     * Interface for attachment services
     */
    interface AttachmentService extends ResourceLoadingService<AttachmentSection.AttachmentResourceKey, Pages, AttachmentResourceListener> {

        /**
         * Returns whether the resolver serves cached forms whose age has already expired.
         *
         * @return <code>true</code> if the resolver serves stale entries
         */
        boolean isServingStaleForms();

        /**
         * Refreshes all cached forms.
         */
        void refreshStaleForms();

        /**
         * Caches the filled form for future requests. Called by the attachment manager whenever a form is found
         * among its locally registered resources.
         */
        void cacheFilledForm(AttachmentSection.AttachmentResourceKey key, Pages filledForm);

        /**
         * Shall return whether the resolver has already tried but failed to load the attachment for the given key.
         *
         * @param key resource key
         * @return <code>true</code> if loading failed before
         */
        default boolean hasFailed(AttachmentSection.AttachmentResourceKey key) {
            // Implementations that do not track failures report that nothing has failed.
            // AttachmentManager.hasFailed passes this value through.
            return false;
        }
    }
}
