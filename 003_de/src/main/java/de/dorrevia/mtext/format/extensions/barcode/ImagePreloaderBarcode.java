/*
 * Recognises barcode images handed over as an ObjectSource wrapping a BarcodeImageObj and builds
 * their ImageInfo without decoding any file. It takes the resolver and engine from the
 * BarcodeContext, gets a factory from the barcode object, and reuses the object's image data or
 * generates it. It records size, MIME type and the data, engine and factory as custom objects.
 * Later stages such as ImageConverterBarcode4JRendered read these objects back from the ImageInfo.
 * For every other source it returns null and leaves the image to other preloaders.
 */
package de.dorrevia.mtext.format.extensions.barcode;

import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.editor.model.AbstractBarcodeFactory;
import de.dorrevia.mtext.editor.model.BarcodeException;
import de.dorrevia.mtext.editor.model.BarcodeImageData;
import de.dorrevia.mtext.editor.model.BarcodeImageResolver;
import de.dorrevia.mtext.format.BarcodeContext;
import de.dorrevia.mtext.format.util.UnitConvert;

import java.io.IOException;
import java.util.Map;

import javax.xml.transform.Source;

import org.apache.fop.render.intermediate.ObjectSource;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.spi.ImagePreloader;

/**
 * Preloader for all barcode types (Barcode4J and kwbar). It provides the barcode image data, generating it if
 * necessary.
 */
public class ImagePreloaderBarcode implements ImagePreloader {

    /**
     * Key to store the {@link de.dorrevia.mtext.editor.model.BarcodeImageData} in the preloaders results of type
     * {@link org.apache.xmlgraphics.image.loader.ImageInfo}.
     */
    public static final Object IMAGE_DATA_KEY = "IMAGE_DATA_KEY";

    /** Key to store the AbstractBarcodeFactory in the preloaders results of type ImageInfo. */
    public static final Object BARCODE_FACTORY_KEY = "BARCODE_FACTORY_KEY";

    /** Key to store the BarcodeEngine in the preloaders results of type ImageInfo. */
    public static final Object BARCODE_ENGINE_KEY = "BARCODE_ENGINE_KEY";

    /** Mime type for kwbar images. */
    public static final String MIME_TYPE_KWBAR = "application/x-kw-barcode-kwbar";

    /** Mime type for Barcode4J images. */
    public static final String MIME_TYPE_BARCODE4J = "application/x-kw-barcode-barcode4j";

    /**
     * Indexed by BarcodeEngine.getIdent(): ident 0 selects the kwbar type and 1 the Barcode4J
     * type; any other ident throws ArrayIndexOutOfBoundsException in preloadImage.
     */
    private static final String[] MIME_TYPE = { MIME_TYPE_KWBAR, MIME_TYPE_BARCODE4J };

    public ImageInfo preloadImage(String originalUri, Source src, ImageContext context)
        throws ImageException, IOException {

        if (src instanceof ObjectSource) {
            ObjectSource objectSource = (ObjectSource) src;

            if (objectSource.getObject() instanceof BarcodeImageObj) {
                BarcodeImageObj barcodeImageObj = (BarcodeImageObj) objectSource.getObject();

                // The context is checked only once the source is known to hold a barcode, so
                // non-barcode images never reach this exception.
                if (!(context instanceof BarcodeContext)) {
                    throw new IllegalArgumentException("Unsupported image context class: "
                            + context.getClass());
                }

                BarcodeImageResolver barcodeResolver = ((BarcodeContext) context)
                        .getBarcodeResolver();
                BarcodeEngine barcodeEngine = ((BarcodeContext) context).getBarcodeEngine();

                AbstractBarcodeFactory barcodeFactory = barcodeImageObj.getBarcodeFactory(
                        barcodeResolver, barcodeEngine);

                // Image data already present is used as is; the factory is needed here only to
                // generate missing data, yet it is stored in the results either way.
                BarcodeImageData imageData = barcodeImageObj.getImageData();
                if (imageData == null) {
                    try {
                        imageData = barcodeImageObj.generateImageData(barcodeFactory);
                    } catch (BarcodeException barcodeException) {
                        // Wraps generation failures so callers see an ImageException carrying the
                        // barcode message and the original cause.
                        throw new ImageException("Error creating barcode image data. "
                                + barcodeException.getMessage(), barcodeException);
                    }
                }

                ImageInfo imageInfo = new ImageInfo("", MIME_TYPE[barcodeEngine.getIdent()]);

                // Size in millipoints at the barcode's resolution.
                ImageSize size = new ImageSize();
                size.setSizeInMillipoints(UnitConvert.viewLengthToArea(imageData.getWidth()),
                        UnitConvert.viewLengthToArea(imageData.getHeight()));
                size.setResolution(barcodeImageObj.getBarcode().getResolution());
                // Pixel dimensions follow from the millipoint size and the barcode's resolution
                // set just before, so both must be set before this call.
                size.calcPixelsFromSize();
                imageInfo.setSize(size);

                Map customObjects = imageInfo.getCustomObjects();
                customObjects.put(IMAGE_DATA_KEY, imageData);
                customObjects.put(BARCODE_ENGINE_KEY, barcodeEngine);
                customObjects.put(BARCODE_FACTORY_KEY, barcodeFactory);
                customObjects.put("uuid", barcodeImageObj.getUuid());

                // default for barcode image is to be pixelated
                customObjects.put("scale_pixelated", true);

                return imageInfo;
            }
        }
        // Null means this preloader does not handle the source.
        return null;
    }

    public int getPriority() {
        return 1000;
    }
}
