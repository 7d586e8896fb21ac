/*
 * Paints static-section images into FOP's intermediate format by running a StaticSectionIFBuilder
 * against the painter taken from the rendering context hint. It accepts only the static-section
 * flavor that the loader produces. When the painter is an IFCachingPainter, the drawing is wrapped
 * in a cached segment keyed by section URI, first-page flag and page index.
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
	public ImageHandlerStaticSection()
	{
	}

	@Override
	public int getPriority()
	{
		return 0;
	}

	@Override
	public ImageFlavor[] getSupportedImageFlavors()
	{
		return new ImageFlavor[] { ImageStaticSection.STATIC_SECTION_IMAGE_FLAVOR };
	}

	@Override
	public boolean isCompatible(RenderingContext targetContext, ImageInfo originalInfo, Rectangle position, Image actualImage)
	{
		// A null image is accepted so compatibility can be asked before loading; a painter hint is
		// always required.
		return (actualImage == null || actualImage instanceof ImageStaticSection)
			&& getPainter(targetContext) != null;
	}

	private IFPainter getPainter(RenderingContext targetContext)
	{
		IFPainter painter = null;
		// A missing hint, or a hint of another type, yields null.
		if (targetContext.getHint(AbstractIFPainter.IF_PAINTER_HINT) instanceof IFPainter)
			painter = (IFPainter) targetContext.getHint(AbstractIFPainter.IF_PAINTER_HINT);
		return painter;
	}

	private boolean getUsedOnFirstPage(RenderingContext ctx)
	{
		boolean usedOnFirstPage;
		// A missing or non-Boolean first-page hint is treated as false.
		if (ctx.getHint(AbstractIFPainter.FIRST_PAGE_HINT) instanceof Boolean)
			usedOnFirstPage = ((Boolean) ctx.getHint(AbstractIFPainter.FIRST_PAGE_HINT)).booleanValue();
		else
			usedOnFirstPage = false;
		return usedOnFirstPage;
	}

	@Override
	public ImageHandler.ImageFallbackInfo handleImage(RenderingContext context, Image image, Rectangle pos)
		throws IOException
	{
		ImageStaticSection imageStaticSection = (ImageStaticSection) image;
		StaticSection staticSection = imageStaticSection.getStaticSection();
		int pageIndex = imageStaticSection.getPageIndex();
		IFPainter painter = getPainter(context);
		boolean usedOnFirstPage = getUsedOnFirstPage(context);
		if (painter instanceof IFCachingPainter)
		{
			try
			{
				// Example key: URI "s" on page 2 with first page true gives
				// "s&usedOnfirstPage=true&page=2". When the painter returns false the section is
				// not built and no segment is ended.
				if (!((IFCachingPainter) painter).startCachedSegment(pos.getLocation(), staticSection.getURI()
					+ "&usedOnfirstPage=" + usedOnFirstPage + "&page=" + pageIndex))
					return null;
			}
			catch (IFException e)
			{
				// handleImage only declares IOException, so painter and builder errors are wrapped
				// in it.
				throw new IOException(e);
			}
		}
		StaticSectionIFBuilder builder = new StaticSectionIFBuilder(context.getUserAgent(), painter,
			staticSection, pageIndex, usedOnFirstPage);
		try
		{
			builder.build();
		}
		catch (IllegalStateException e)
		{
			throw new IOException(e);
		}
		catch (ViewVisitorException e)
		{
			throw new IOException(e);
		}
		// The segment is ended only for the caching painter, matching the start above.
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
		// No fallback information is ever returned.
		return null;
	}
}
