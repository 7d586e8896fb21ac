/*
 * Base class for raster images that loads two things lazily and caches them under the instance
 * lock: the bitmap metadata and the full rendered image. The metadata is what getWidth, getHeight
 * and the pixel-size getters read. Subclasses do the actual reading in getMetadataInternal and the
 * two getImageInternal methods. Read failures are logged through Debug and replaced by
 * DEFAULT_METADATA, which is then cached. A subclass can return INVALID_METADATA to hand back a
 * value that is not cached. Scaled images from getImage(int, int) never touch the cache.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.image.RenderedImage;
import java.io.IOException;

import org.apache.xmlgraphics.image.loader.ImageException;

public abstract class RasterImageData extends ImageData { 

    /**
     * DEFAULT_METADATA and INVALID_METADATA are built from the same arguments but are separate
     * instances, and getImageMetadata tells them apart only by reference identity.
     */
    public static final BitmapImageMetadata DEFAULT_METADATA = new BitmapImageMetadata(36, 36, 72, 72);

    public static final BitmapImageMetadata INVALID_METADATA = new BitmapImageMetadata(36, 36, 72, 72);

    protected boolean mImageAquired = false;

    protected RenderedImage mImage;

    /**
     * Cached metadata, or null until the first successful lookup. setImageMetadata can also fill
     * it from inside the package.
     */
    BitmapImageMetadata mMetadata;

    /**
     * Kept per instance, so each image logs a missing resource at most once, however often the
     * metadata lookup is retried.
     */
    private boolean mResourceNotFoundReported;

    public BitmapImageMetadata getImageMetadata() {
        synchronized(this) {
            if (mMetadata == null) {
                BitmapImageMetadata value = null;

                try {
                    value = this.getMetadataInternal();
                }
                catch (IOException ex) {
                    Debug.message("Error reading image metadata. " + ex.getMessage(), 3);

                }
                catch (ProviderException ex) {
                    if ((Object) ex instanceof ResourceNotFoundException) {
                        // a missing resource is reported only once
                        if (!mResourceNotFoundReported) {
                            Debug.message("Error reading image metadata. " + ex.getMessage(), 3);
                            mResourceNotFoundReported = true;
                        }
                    }
                    else if (ex.getCause() instanceof ImageException) {
                        ImageException imgEx = (ImageException)ex.getCause();
                        Debug.message("Error reading image metadata of " + imgEx.getImageResolvedUri() + ": " + imgEx.getMessage(), 3);
                    }
                    else {
                        Debug.message("Error reading image metadata. " + ex.getMessage(), 3);
                    }
                }
                catch(RuntimeException ex) {
                    Debug.message("Error reading image metadata. " + ex.getMessage(), 3);
                }
                
                // invalid metadata is returned but not cached
                if (value == INVALID_METADATA) {
                	return value;
                }
                
                // Every caught exception leaves value null, so a failed read is cached as
                // DEFAULT_METADATA and is not retried until setImageMetadata replaces it.
                if (value == null) {
                    value = DEFAULT_METADATA;
                }               
                
                mMetadata = value;
            }
        }
        
        return mMetadata;
    }

    protected abstract BitmapImageMetadata getMetadataInternal() throws IOException, ProviderException;

    public final RenderedImage getImage() {
        // This is synchronized on the instance. The flag is set before the fetch, so a null result
        // or an exception is never retried.
        synchronized(this) {
            if (!mImageAquired) {
                // Because the lock is reentrant, a call back into getImage from getImageInternal
                // on the same thread sees the flag already set and gets the still-null image.
                mImageAquired = true;
                mImage = this.getImageInternal();
            }
            return mImage;
        }
    }

    protected abstract RenderedImage getImageInternal();
    
    /**
     * This is neither synchronized nor cached: every call goes straight to the subclass, so
     * repeated requests for the same size are loaded again.
     */
    public final RenderedImage getImage(int pixelSizeX, int pixelSizeY) {
    	
    	return this.getImageInternal(pixelSizeX, pixelSizeY);
    }

    protected abstract RenderedImage getImageInternal(int pixelSizeX, int pixelSizeY);

    @Override
    public int getWidth() {
        // The first size query can trigger the metadata load, including its logging and its
        // fallback to DEFAULT_METADATA.
        return this.getImageMetadata().getWidthInTwips();
    }

    @Override
    public int getHeight() {
        return this.getImageMetadata().getHeightInTwips();
    }

    public int getPixelWidth() {
        return this.getImageMetadata().getWidth();
    }

    public int getPixelHeight() {
        return this.getImageMetadata().getHeight();
    }

    @Override
	public int getImageDataType() {
		return 1;
	}

	/**
	 * Replaces the cache under the same lock that getImageMetadata uses. Passing null makes the
	 * next lookup call getMetadataInternal again.
	 */
	void setImageMetadata(BitmapImageMetadata metadata) {
		synchronized(this) {        
			mMetadata = metadata;
		}           
    }
}
