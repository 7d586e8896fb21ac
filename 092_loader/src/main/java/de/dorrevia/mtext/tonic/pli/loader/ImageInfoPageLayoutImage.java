/*
 * Describes a page layout image to the XML Graphics loader framework and carries the deserialized
 * image itself. It fixes the MIME type and the raw flavor. Its size comes from the image's width
 * and height in millipoints, with pixel sizes computed at 300 dpi.
 */
package de.dorrevia.mtext.tonic.pli.loader;

import de.dorrevia.mtext.tonic.pli.PageLayoutImage;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.MimeEnabledImageFlavor;

public class ImageInfoPageLayoutImage extends ImageInfo {
    public static final String MIME = "application/x-kw-tonic-pagelayout-image";
    public static final ImageFlavor FLAVOR = new MimeEnabledImageFlavor(ImageFlavor.RAW, MIME);

    private final PageLayoutImage mImage;

    public ImageInfoPageLayoutImage(String originalUri, PageLayoutImage image) {
        super(originalUri, MIME);
        mImage = image;
        ImageSize imageSize = new ImageSize();
        imageSize.setSizeInMillipoints(image.getWidth(), image.getHeight());
        // At 300 dpi, 72000 millipoints (one inch) become 300 pixels.
        imageSize.setResolution(300.0);

        imageSize.calcPixelsFromSize();
        setSize(imageSize);

    }

    public PageLayoutImage getImage() {
        return mImage;
    }

}
