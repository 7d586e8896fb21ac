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
 * Preloads barcode images passed as BarcodeImageObj in an ObjectSource and
 * stores the barcode data in the custom objects of the resulting ImageInfo.
 */
public class ImagePreloaderBarcode implements ImagePreloader
{
    /** Key of custom object containing the image data. */
    public static final Object IMAGE_DATA_KEY = "IMAGE_DATA_KEY";
    
    /** Key of custom object containing the barcode factory. */
    public static final Object BARCODE_FACTORY_KEY = "BARCODE_FACTORY_KEY";
    
    /** Key of custom object containing the barcode engine. */
    public static final Object BARCODE_ENGINE_KEY = "BARCODE_ENGINE_KEY";

    /** Mimetype for the intermediate image-object using KWBAR engine. */
    public static final String MIME_TYPE_KWBAR = "application/x-kw-barcode-kwbar";

    /** Mimetype for the intermediate image-object using Barcode4J engine. */
    public static final String MIME_TYPE_BARCODE4J = "application/x-kw-barcode-barcode4j";

    /** Mimetype for each barcode engine. */
    private static final String[] MIME_TYPE = {MIME_TYPE_KWBAR, MIME_TYPE_BARCODE4J};

    /**
     * A null return leaves the source to other preloaders. Only an ObjectSource holding a
     * BarcodeImageObj is handled here.
     */
    @Override
    public ImageInfo preloadImage(String originalURI, Source source, ImageContext imageContext)
            throws ImageException, IOException
    {
        // Check Source class.
        if (!(source instanceof ObjectSource))
        {
            // Not supported input, return null - nothing can be done here.
            return null;
        }
        ObjectSource objectSource = (ObjectSource)source;

        // Check object class.
        if (!(objectSource.getObject() instanceof BarcodeImageObj))
        {
            // Not supported input, return null - nothing can be done here.
            return null;
        }
        BarcodeImageObj barcodeImageObj = (BarcodeImageObj)objectSource.getObject();

        // A barcode object with a foreign context is an error rather than a pass, because the
        // engine and resolver come only from BarcodeContext.
        if (!(imageContext instanceof BarcodeContext))
        {
            throw new IllegalArgumentException("Unsupported image context class: " +
                    imageContext.getClass());
        }

        // Get barcode factory from ImageContext. The image context defines which barcode implementation
        // is to be used: KWBAR or Barcode4J.
        BarcodeImageResolver barcodeResolver = ((BarcodeContext)imageContext).getBarcodeResolver();
        BarcodeEngine barcodeEngine = ((BarcodeContext)imageContext).getBarcodeEngine();
        AbstractBarcodeFactory barcodeFactory = barcodeImageObj.getBarcodeFactory(
            barcodeResolver, barcodeEngine);
        
        // Try to get the image data from the passed image object.
        BarcodeImageData imageData = barcodeImageObj.getImageData();
        
        // If the image data is not already created we create it here using the barcode factory.
        if (imageData == null)
        {
            // Generation runs only when the object carries no precomputed image data.
            try
            {
                // Generate image data for barcode. Might be time consuming.
                imageData = barcodeImageObj.generateImageData(barcodeFactory);
            }
            catch (BarcodeException e)
            {
                throw new ImageException("Error creating barcode image data. " + e.getMessage(), e);
            }
        }
        
        // Create the image info that will describe the created bar code image.
        ImageInfo imageInfo = new ImageInfo("", MIME_TYPE[barcodeEngine.getIdent()]);
        
        // Set size and resolution for image info.
        ImageSize size = new ImageSize();
        // The converted lengths are stored as millipoints; the converter uses this size as the
        // paint area.
        size.setSizeInMillipoints(UnitConvert.viewLengthToArea(imageData.getWidth()),
                                  UnitConvert.viewLengthToArea(imageData.getHeight()));
        size.setResolution(barcodeImageObj.getBarcode().getResolution());
        size.calcPixelsFromSize();
        imageInfo.setSize(size);
        
        // Add custom objects and return image information.
        Map<Object,Object> customObjects = imageInfo.getCustomObjects();
        // ImageConverterBarcode4JRendered reads the Barcode back through this key.
        customObjects.put(IMAGE_DATA_KEY, imageData);
        customObjects.put(BARCODE_ENGINE_KEY, barcodeEngine);
        customObjects.put(BARCODE_FACTORY_KEY, barcodeFactory);
        customObjects.put("uuid", barcodeImageObj.getUuid());
        customObjects.put("scale_pixelated", true);

        return imageInfo;
    }

    @Override
    public int getPriority()
    {
        // With this priority, this preloader is asked before preloaders of lower priority.
        return 1000;
    }
}
