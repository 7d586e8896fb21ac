/*
 * Renders barcodes as RenderedImage using a factory that BarcodeFactoryProvider selects from the
 * barcode's own resolver and the current BarcodeEngine, and rescales the image when a zoom other
 * than 1 is requested. The engine can be replaced through setBarcodeEngine.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.editor.model.AbstractBarcodeFactory;
import de.dorrevia.mtext.editor.model.BarcodeException;
import de.dorrevia.mtext.editor.model.BarcodeFactoryProvider;
import de.dorrevia.mtext.editor.model.BarcodeImageData;
import de.dorrevia.mtext.editor.model.BarcodeImageResolver;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Dimension;
import java.awt.image.RenderedImage;

import org.apache.xmlgraphics.util.bitmap.BitmapImageUtil;

public class SwingBarcodeResolver implements BarcodeImageResolver
{
    BarcodeEngine mBarcodeEngine;
    /**
     * Serves as the default zoom and as the marker for no scaling, compared exactly.
     */
    private static final double ONE = 1.0;

    public SwingBarcodeResolver(BarcodeEngine barcodeEngine)
    {
        mBarcodeEngine = barcodeEngine;
    }

    public BarcodeEngine getBarcodeEngine()
    {
        return mBarcodeEngine;
    }

    private AbstractBarcodeFactory getBarcodeFactory(BarcodeImageResolver resolver)
    {
        return BarcodeFactoryProvider.getBarcodeFactory(resolver, mBarcodeEngine);
    }

    private RenderedImage getBarcodeImage(BarcodeImageData barcode, double zoomX, double zoomY)
    {
        try
        {
            // The factory is looked up on every call, so an engine set through setBarcodeEngine
            // takes effect on the next image.
            RenderedImage image = getBarcodeFactory(barcode.getResolver()).createImage(barcode);
            if (zoomX != ONE || zoomY != ONE)
            {
                // Example: a 200×50 image at zoom 1.5 and 2 is scaled to 300×100, rounding each
                // side to the nearest pixel.
                int newWidth = (int) Math.round(((double) image.getWidth()) * zoomX);
                int newHeight = (int) Math.round(((double) image.getHeight()) * zoomY);
                Dimension newDimension = new Dimension(newWidth, newHeight);
                image = BitmapImageUtil.scaleImage(image, newDimension);
            }
            return image;
        } catch (BarcodeException e)
        {
            Debug.message(e.getMessage(), 3);
            // Only BarcodeException is turned into a logged message and a null image; other
            // exceptions reach the caller.
            return null;
        }
    }

    public RenderedImage resolveImage(BarcodeImageData barcode)
    {
        return resolveImage(barcode, ONE, ONE);
    }

    public RenderedImage resolveImage(BarcodeImageData barcode, double zoomX, double zoomY)
    {
        return getBarcodeImage(barcode, zoomX, zoomY);
    }

    public void setBarcodeEngine(BarcodeEngine barcodeEngine)
    {
        mBarcodeEngine = barcodeEngine;
    }
}
