/*
 * Recognises output-marking objects passed in as an object source and describes them as images
 * before they are loaded. It tags the ImageInfo with a private MIME type, which selects the
 * matching loader factory. It gives the info a size taken from the painter's rotated size, and it
 * stores the marking object in the info for the loader to pick up.
 */
package de.dorrevia.mtext.documentprocessor.mfd.outputmarking;

import de.dorrevia.moms.documentprocessor.operation.outputmarking.OutputMarkingOperation;

import java.awt.Dimension;
import java.io.IOException;

import javax.xml.transform.Source;

import org.apache.fop.render.intermediate.ObjectSource;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.impl.AbstractImagePreloader;

/**
 * Custom Image preloader for handling OutputMarking data.
 */
public class ImagePreloaderOutputMarking extends AbstractImagePreloader
{
    /**
     * This value links the preloader's output to the loader factory's supported MIME types.
     */
    public static final String MIME_TYPE = "application/X-kw-output-marking";
    /**
     * A plain Object key matches only by identity, so only code that holds this constant can get
     * at the stored marking.
     */
    public static final Object OUTPUT_MARKING_OBJ_KEY = new Object();

    /**
     * {@inheritDoc}
     */
    public ImageInfo preloadImage(String originalURI, Source src, ImageContext context)
            throws ImageException, IOException
    {
        if ((src instanceof ObjectSource))
        {
            Object obj = ((ObjectSource) src).getObject();
            if(obj instanceof OutputMarkingObj){
                OutputMarkingOperation operation = ((OutputMarkingObj) obj).getOperation();
                ImageInfo imageInfo = new ImageInfo(originalURI, MIME_TYPE);
                ImageSize size = new ImageSize();
                Dimension operationSize = OutputMarkingPainter.getOutputMarkingImageSizeRotated(operation);
                // The rotated size is used, so with a 90 or 270 degree orientation width and
                // height are swapped, which gives the page area the marking really fills.
                size.setSizeInMillipoints(operationSize.width, operationSize.height);
                size.setResolution(context.getSourceResolution());
                // Works out the pixel size from the millipoint size and the source resolution set
                // just above, so the resolution has to be set first.
                size.calcPixelsFromSize();
                imageInfo.setSize(size);
                imageInfo.getCustomObjects().put(OUTPUT_MARKING_OBJ_KEY, obj);
                return imageInfo;
            }
        }
        // Returning null tells the framework that this source is not an output marking, so other
        // preloaders get a chance.
        return null;
    }
}
