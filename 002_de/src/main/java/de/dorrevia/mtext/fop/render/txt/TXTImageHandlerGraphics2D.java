/*
 * Renders a Graphics2D image as plain text. isCompatible accepts it only when the rendering
 * context is a TXTRenderingContext. handleImage then has the image's painter draw onto a
 * TXTGraphics2D from the document handler. That graphics object shares the context's current
 * graphic context. Each text line it collects is then written to the context's generator.
 */
package de.dorrevia.mtext.fop.render.txt;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.fop.render.ImageHandler;
import org.apache.fop.render.RenderingContext;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.ImageGraphics2D;
import org.apache.xmlgraphics.java2d.Graphics2DImagePainter;

/**
 * Image handler for Graphics2D images to be rendered to TXT.
 */
public class TXTImageHandlerGraphics2D implements ImageHandler
{
    private static final ImageFlavor[] FLAVORS = new ImageFlavor[]
        {
            ImageFlavor.GRAPHICS2D
        };

    /** {@inheritDoc} */
    @Override
    public boolean isCompatible(RenderingContext targetContext, ImageInfo originalInfo, Rectangle position,
                                Image actualImage)
    {
        // A null actualImage passes this check, so in that case only the type of the target
        // context decides.
        return ((actualImage == null) || (actualImage instanceof ImageGraphics2D))
               && (targetContext instanceof TXTRenderingContext);
    }

    /** {@inheritDoc} */
    @Override
    public int getPriority()
    {
        return 200;
    }

    /** {@inheritDoc} */
    @Override
    public ImageFlavor[] getSupportedImageFlavors()
    {
        return FLAVORS;
    }

    /** {@inheritDoc} */
    @Override
    public Class getSupportedImageClass()
    {
        return ImageGraphics2D.class;
    }

    /** {@inheritDoc} */
    @Override
    public ImageFallbackInfo handleImage(RenderingContext context, Image image, Rectangle pos) throws IOException
    {
        TXTDocumentHandler documentHandler = (TXTDocumentHandler) context.getUserAgent().getDocumentHandler();
        TXTRenderingContext txtContext = (TXTRenderingContext) context;
        TXTGenerator generator = txtContext.getGenerator();

        Dimension imageDim = image.getSize().getDimensionMpt();
        TXTGraphics2D graphics = documentHandler.createGraphics2D();

        // Sharing the context's graphic context places the painted text under the transform that
        // is current at the time of the call.
        graphics.setGraphicContext(txtContext.getGraphicContext());

        // The paint area starts at the origin and is sized in millipoints: for example, an image
        // of 100000 x 50000 mpt gives the rectangle (0, 0, 100000, 50000).
        Rectangle2D area = new Rectangle2D.Double(0, 0, imageDim.getWidth(), imageDim.getHeight());

        ImageGraphics2D g2Img = (ImageGraphics2D) image;
        Graphics2DImagePainter pg2dImgPainterImg = g2Img.getGraphics2DImagePainter();
        pg2dImgPainterImg.paint(graphics, area);
        // Because this is a LinkedHashMap, its values come back in the order the graphics object
        // inserted them.
        LinkedHashMap<Integer, StringBuffer> mapGraficsText = graphics.getMapGraphicsText();
        // Write to the file
        Collection set = mapGraficsText.values(); // obtain collection-view of the values
        Iterator iter = set.iterator(); // obtain iterator of the values

        // iterate through the map values in insertion order
        while(iter.hasNext())
        {
            StringBuffer text = (StringBuffer) iter.next();
            // Each buffered entry is written as one output line.
            generator.writeln(text.toString());
        }

        return null; // All done
    }
}
