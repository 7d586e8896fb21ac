/*
 * Turns the placeholder barcode image into a rendered image for the XML Graphics image pipeline.
 * The barcode data and factory are not held by the source image; they are read from the custom
 * objects in its ImageInfo. The converter accepts only the KWBar flavor and produces
 * RENDERED_IMAGE.
 */
package de.dorrevia.mtext.format.extensions.barcode;

import de.dorrevia.mtext.editor.model.AbstractBarcodeFactory;
import de.dorrevia.mtext.editor.model.BarcodeException;
import de.dorrevia.mtext.editor.model.BarcodeImageData;

import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageConverter;
import org.apache.xmlgraphics.image.loader.impl.ImageRendered;

/**
 * Converter from a BarcodeImage instance to a RenderedImage instance.
 */
public class ImageConverterBarcodeKWBarRendered extends AbstractImageConverter {
    public Image convert(Image src, Map hints) throws ImageException, IOException {
        // Rejects source images whose flavor differs from getSourceFlavor.
        checkSourceFlavor(src);

        Map customObjects = src.getInfo().getCustomObjects();
        // Both objects are looked up under keys defined by ImagePreloaderBarcode, so that
        // preloader has to have stored them in the info's custom objects.
        BarcodeImageData imageData = (BarcodeImageData)customObjects.get(ImagePreloaderBarcode.IMAGE_DATA_KEY);
        AbstractBarcodeFactory barcodeFactory = (AbstractBarcodeFactory)customObjects.get(ImagePreloaderBarcode.BARCODE_FACTORY_KEY);

        try {
            return new ImageRendered(src.getInfo(), barcodeFactory.createImage(imageData));
        } catch (BarcodeException e) {
            // Barcode failures are rethrown as ImageException so the image pipeline sees its own
            // exception type with the cause attached.
            throw new ImageException("Error constructiong barcode image.",e);
        }
    }

    public ImageFlavor getSourceFlavor() {
        return ImageBarcodeKWBar.BARCODE_KWBAR_IMAGE_FLAVOR;
    }

    public ImageFlavor getTargetFlavor() {
        return ImageFlavor.RENDERED_IMAGE;
    }

    public int getConversionPenalty() {
        return 0;
    }
}
