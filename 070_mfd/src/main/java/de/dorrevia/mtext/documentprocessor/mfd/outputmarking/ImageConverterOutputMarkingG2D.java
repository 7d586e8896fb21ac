/*
 * Turns an output-marking image into a Java2D image that draws itself through the painter. The
 * image loading framework calls convert once it has chosen this converter to go from the
 * output-marking flavor to the Graphics2D flavor.
 */
package de.dorrevia.mtext.documentprocessor.mfd.outputmarking;

import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageConverter;
import org.apache.xmlgraphics.image.loader.impl.ImageGraphics2D;

/**
 * Converter to convert a ImageOutputMarking to an ImageGraphics2D.
 *
 */
public class ImageConverterOutputMarkingG2D extends AbstractImageConverter
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Image convert(Image src, Map hints) throws ImageException, IOException
    {
        // Rejects any source whose flavor is not the output-marking flavor, so the cast below only
        // sees output-marking images.
        checkSourceFlavor(src);
        OutputMarkingPainter painter = new OutputMarkingPainter(((ImageOutputMarking) src).getObj().getOperation());
        // The new image keeps the source's ImageInfo, so its size stays the rotated millipoint
        // size set by the preloader.
        ImageGraphics2D g2dImage = new ImageGraphics2D(src.getInfo(), painter);
        return g2dImage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageFlavor getSourceFlavor()
    {
        return ImageOutputMarking.FLAVOR;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageFlavor getTargetFlavor()
    {
        return ImageFlavor.GRAPHICS2D;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getConversionPenalty()
    {
        // Zero penalty adds no cost for this conversion when the framework compares conversion
        // paths.
        return 0;
    }
}
