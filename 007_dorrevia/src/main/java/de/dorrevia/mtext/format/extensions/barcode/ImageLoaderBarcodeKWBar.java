/*
 * Loads barcode images for the KWBar flavor without reading any data. The returned image only
 * carries the ImageInfo, and the converter later builds the bitmap from that info's custom
 * objects.
 */
package de.dorrevia.mtext.format.extensions.barcode;

import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoader;

/**
 * Image loader for Barcode images.
 */
public class ImageLoaderBarcodeKWBar extends AbstractImageLoader {
    public static final ImageFlavor BARCODE_KWBAR_IMAGE_FLAVOR = ImageBarcodeKWBar.BARCODE_KWBAR_IMAGE_FLAVOR;

    public ImageFlavor getTargetFlavor() {
        return ImageBarcodeKWBar.BARCODE_KWBAR_IMAGE_FLAVOR;
    }

    /**
     * Hints and session are not used; every call returns a new placeholder image for the same
     * info.
     */
    public Image loadImage(ImageInfo info, Map hints, ImageSessionContext session) throws ImageException, IOException {
        return new ImageBarcodeKWBar(info);
    }
}
