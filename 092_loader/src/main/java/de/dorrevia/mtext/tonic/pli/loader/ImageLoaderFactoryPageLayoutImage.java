/*
 * Registers the page layout image loader with the XML Graphics image framework for this one MIME
 * type. It reports the raw page layout flavor whatever MIME is asked about, is always available,
 * and gives out a new loader on every request regardless of the target flavor.
 */
package de.dorrevia.mtext.tonic.pli.loader;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoaderFactory;
import org.apache.xmlgraphics.image.loader.spi.ImageLoader;

public class ImageLoaderFactoryPageLayoutImage extends AbstractImageLoaderFactory {

    @Override
    public String[] getSupportedMIMETypes() {
        return new String[] {
                ImageInfoPageLayoutImage.MIME
        };
    }

    @Override
    public ImageFlavor[] getSupportedFlavors(String mime) {
        return new ImageFlavor[] {
                ImageInfoPageLayoutImage.FLAVOR
        };
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public ImageLoader newImageLoader(ImageFlavor targetFlavor) {
        return new ImageLoaderPageLayoutImage();
    }

}
