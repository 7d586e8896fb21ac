/*
 * Holds a raster image and lazily caches its metadata and its full-size image, with subclasses
 * supplying the actual loading. getImageMetadata asks getMetadataInternal once, logs failures, and
 * caches either the result or DEFAULT_METADATA. getImage loads the image once, while the scaled
 * variant is produced on every call. Width and height in twips and in pixels are all derived from
 * the cached metadata, and both caches are guarded by the instance lock.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.image.RenderedImage;
import java.io.IOException;

import org.apache.xmlgraphics.image.loader.ImageException;

/**
 * Holds an image.
 *
 */
public abstract class RasterImageData extends ImageData {

    public static final BitmapImageMetadata DEFAULT_METADATA = new BitmapImageMetadata(36, 36, 72, 72);
    /**
     * Has the same values as DEFAULT_METADATA but is a distinct instance, because getImageMetadata
     * tells the two apart by identity.
     */
    public static final BitmapImageMetadata INVALID_METADATA = new BitmapImageMetadata(36, 36, 72, 72);

    protected boolean mImageAquired = false;

    protected RenderedImage mImage;

    BitmapImageMetadata mMetadata;

    /**
     * Per instance, so each image logs its first missing-resource error once and stays silent
     * afterwards.
     */
    private boolean mResourceNotFoundReported;

    /**
     * @return metadata of this image, or default metadata if metadata could not be determined.
     */
    public BitmapImageMetadata getImageMetadata() {
    	// Holding the lock makes concurrent first calls load metadata only once and keeps them
    	// consistent with setImageMetadata.
    	synchronized (this) {
            if (mMetadata == null) {
                BitmapImageMetadata value = null;
                try {
                	value = getMetadataInternal();
    			} catch (IOException e) {
                    Debug.message("Error reading image metadata. " + e.getMessage(), 3);
    			} catch (ProviderException e) {
    				if (e instanceof ResourceNotFoundException) {
    				    // a missing resource is reported only once
    					if (!mResourceNotFoundReported) {
    	                    Debug.message("Error reading image metadata. " + e.getMessage(), 3);
    	                    mResourceNotFoundReported = true;
    					}
    				} else {
    					// image exceptions are reported with the resolved image URI, other exceptions
    					// with their message only
    					if (e.getCause() instanceof ImageException) {
    						ImageException cause = (ImageException) e.getCause();
                            Debug.message("Error reading image metadata of " + cause.getImageResolvedUri() + ": " + cause.getMessage(), 3);
    					} else {
                            Debug.message("Error reading image metadata. " + e.getMessage(), 3);
    					}
    				}
    			} catch (RuntimeException e) {
                    Debug.message("Error reading image metadata. " + e.getMessage(), 3);
				}
                // INVALID_METADATA is returned without being cached, so the next call asks
                // getMetadataInternal again; a failure (null) instead caches DEFAULT_METADATA, so
                // it is never retried.
                if (value == INVALID_METADATA) {
                	return value;
                } else if (value == null) {
                    value = DEFAULT_METADATA;
                }
               	mMetadata = value;
            }
    	}
        return mMetadata;
    }

    protected abstract BitmapImageMetadata getMetadataInternal() throws IOException, ProviderException;

    public final RenderedImage getImage() {
        synchronized (this) {
            if (!mImageAquired) {
                // The flag is set before loading, so a null result or an exception from
                // getImageInternal is not retried, and later calls return the stored image, which
                // may be null.
                mImageAquired = true;
                mImage = getImageInternal();
            }
            return mImage;
        }
    }

    protected abstract RenderedImage getImageInternal();

    /**
     * Return scaled variant of this image.
     * @param pixelSizeX new image size horizontal in pixels
     * @param pixelSizeY new image size vertical in pixels
     * @return image scaled
     */
    public final RenderedImage getImage(int pixelSizeX, int pixelSizeY) {
        // Not cached; each call delegates to the subclass again.
        return getImageInternal(pixelSizeX, pixelSizeY);
    }

    protected abstract RenderedImage getImageInternal(int pixelSizeX, int pixelSizeY);

    @Override
    public int getWidth() {
        return getImageMetadata().getWidthInTwips();
    }

    @Override
    public int getHeight() {
        return getImageMetadata().getHeightInTwips();
    }

    public int getPixelWidth() {
        return getImageMetadata().getWidth();
    }

    public int getPixelHeight() {
        return getImageMetadata().getHeight();
    }

    @Override
    public int getImageDataType() {
        return 1;
    }

    /**
     * Replaces the cached metadata under the same lock, so getImageMetadata returns it without
     * calling getMetadataInternal, unless null is set, which makes the next call reload.
     */
    void setImageMetadata(BitmapImageMetadata metadata) {
    	synchronized (this) {
            mMetadata = metadata;
		}
    }
}
