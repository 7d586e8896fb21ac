package org.apache.xmlgraphics.image.loader.spi;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;

/**
 * A factory interface for creation of image loaders.
 */
public interface ImageLoaderFactory {
    
    /**
     * Returns an array of supported MIME types for this pluggable component.
     * @return MIME types that are handled by this plug-in
     */
    String[] getSupportedMIMETypes();
    
    /**
     * Returns an array of supported image flavors for the given MIME type
     * @param mime MIME type
     * @return the supported flavors lists
     */
    ImageFlavor[] getSupportedFlavors(String mime);

    /**
     * Checks whether the given image is supported by this factory
     * @param info collected image metadata
     * @return true if this factory instance can process the image
     */
    boolean isSupported(ImageInfo info);

    /**
     * Creates and returns a new ImageLoader instance to handle a specified
     * image type and flavor.
     * @param flavor Target image flavor
     * @return ImageLoader instance
     */
    ImageLoader newImageLoader(ImageFlavor flavor);
    
    /**
     * Indicates whether this ImageLoaderFactory is available for usage. The JVM version
     * and other criteria can influence whether an ImageLoaderFactory is available or not.
     * @return true if available, false otherwise 
     */
    boolean isAvailable();

}
