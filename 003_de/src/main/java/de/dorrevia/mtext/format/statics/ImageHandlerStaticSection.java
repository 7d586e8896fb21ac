/*
 * Renders a preloaded static section image into the intermediate format by rebuilding the
 * section's content with a StaticSectionIFBuilder on the painter taken from the rendering context.
 * isCompatible accepts only ImageStaticSection images, and only when the context carries an
 * IFPainter hint. handleImage also reads the first-page hint. When the painter is an
 * IFCachingPainter, the build is wrapped in a cached segment keyed by section URI, first-page flag
 * and page index, and the build is skipped when that segment needs no rendering.
 */
package de.dorrevia.mtext.format.statics;

import de.dorrevia.mtext.editor.view.ViewVisitorException;

import java.awt.Rectangle;
import java.io.IOException;

import org.apache.fop.render.ImageHandler;
import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.intermediate.AbstractIFPainter;
import org.apache.fop.render.intermediate.IFCachingPainter;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;

public class ImageHandlerStaticSection implements ImageHandler
{
    @Override
    public int getPriority()
    {
        return 0;
    }

    @Override
    public ImageFlavor[] getSupportedImageFlavors()
    {
        return new ImageFlavor[] {ImageStaticSection.STATIC_SECTION_IMAGE_FLAVOR};
    }

    @Override
    public boolean isCompatible(RenderingContext targetContext, ImageInfo originalInfo, Rectangle position,
            Image actualImage)
    {
        // A null image still passes, so compatibility can be checked before the image is loaded;
        // any other image type is rejected.
        if ((actualImage != null) && !(actualImage instanceof ImageStaticSection))
        {
            // Should never happen.
            return false;
        }

        // Without an IFPainter hint there is nothing to draw on, so the handler declines this
        // context.
        if (getPainter(targetContext) == null)
            return false;

        return true;
    }

    private IFPainter getPainter(RenderingContext targetContext)
    {
        IFPainter painter = null;
        // The instanceof test also covers a missing hint, so null is returned instead of a failed
        // cast.
        if (targetContext.getHint(AbstractIFPainter.IF_PAINTER_HINT) instanceof IFPainter)
        {
            painter = (IFPainter) targetContext.getHint(AbstractIFPainter.IF_PAINTER_HINT);
        }
        return painter;
    }

    private boolean getUsedOnFirstPage(RenderingContext ctx)
    {
        boolean usedOnFirstPage;
        // A missing or non-Boolean hint counts as not being on the first page.
        if (ctx.getHint(AbstractIFPainter.FIRST_PAGE_HINT) instanceof Boolean)
        {
            usedOnFirstPage = (Boolean) ctx.getHint(AbstractIFPainter.FIRST_PAGE_HINT);
        }
        else
            usedOnFirstPage = false;

        return usedOnFirstPage;
    }

    @Override
    public ImageHandler.ImageFallbackInfo handleImage(RenderingContext context, Image image, Rectangle pos)
            throws IOException
    {
        // This call has to pass down a static section
        ImageStaticSection imageStaticSection = (ImageStaticSection) image;
        StaticSection staticSection = imageStaticSection.getStaticSection();
        // The page index was placed on the image by the preloader; it selects which page of the
        // section is drawn.
        int pageIndex = imageStaticSection.getPageIndex();

        IFPainter painter = getPainter(context);
        boolean usedOnFirstPage;

        usedOnFirstPage = getUsedOnFirstPage(context);

        if (painter instanceof IFCachingPainter)
        {
            final IFCachingPainter iPainter = (IFCachingPainter) painter;

            // Necessary to take usedOnFirstPage and pageIndex into account, so document must be
            // part
            // of the URI here.
            try
            {
                // For example, a section on page 2 of a later page gives the key
                // "<uri>&usedOnfirstPage=false&page=2". A false result means the segment needs no
                // rendering, so both the build and endCachedSegment are skipped.
                boolean needsRendering = iPainter.startCachedSegment(pos.getLocation(),
                        staticSection.getURI() + "&usedOnfirstPage=" + usedOnFirstPage + "&page=" + pageIndex);
                if (!needsRendering)
                {
                    return null;
                }
            }
            catch (IFException e)
            {
                throw new IOException(e);
            }
        }

        // The builder writes straight to the painter, using the same page index and first-page
        // flag that went into the cache key.
        StaticSectionIFBuilder builder = new StaticSectionIFBuilder(context.getUserAgent(), painter, staticSection,
                pageIndex, usedOnFirstPage);
        try
        {
            builder.build();
        }
        catch (IllegalStateException exc)
        {
            // Builder failures are wrapped because IOException is the only checked exception
            // handleImage may throw.
            throw new IOException(exc);
        }
        catch (ViewVisitorException exc)
        {
            throw new IOException(exc);
        }

        // This closes the segment opened above; it is reached only when that segment needed
        // rendering.
        if (painter instanceof IFCachingPainter)
        {
            try
            {
                ((IFCachingPainter) painter).endCachedSegment();
            }
            catch (IFException e)
            {
                throw new IOException(e);
            }
        }

        // A null result means no fallback information is supplied.
        return null;
    }

}
