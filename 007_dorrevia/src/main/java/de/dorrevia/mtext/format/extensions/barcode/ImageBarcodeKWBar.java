package de.dorrevia.mtext.format.extensions.barcode;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.AbstractImage;

public class ImageBarcodeKWBar extends AbstractImage {
    /**
     * Loader, loader factory and converter all refer to this one flavor instance, which ties them
     * together.
     */
    public static final ImageFlavor BARCODE_KWBAR_IMAGE_FLAVOR = new ImageFlavor("BarcodeKWBar");

    public ImageBarcodeKWBar(ImageInfo imageInfo) {
        super(imageInfo);
    }

    public ImageFlavor getFlavor() {
        return BARCODE_KWBAR_IMAGE_FLAVOR;
    }

    public boolean isCacheable() {
        //BarcodeImage рисуется каждый раз :(
        return false; // !! if set to true will not support dynamic barcode data (XML data)
    }
}
