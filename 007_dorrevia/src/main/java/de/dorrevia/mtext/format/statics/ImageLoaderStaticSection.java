/*
 * Turns a preloaded ImageInfo into an ImageStaticSection. It reads the section and page index that
 * ImagePreloaderStaticSection stored in the info's custom objects.
 */
package de.dorrevia.mtext.format.statics;

import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoader;

public class ImageLoaderStaticSection extends AbstractImageLoader
{
	public ImageLoaderStaticSection()
	{
	}

	@Override
	public Image loadImage(ImageInfo info, Map hints, ImageSessionContext session)
		throws ImageException, IOException
	{
		// Both entries must be present: a missing page index fails with NullPointerException on
		// intValue, and wrong types fail the casts.
		Map customObjects = info.getCustomObjects();
		return new ImageStaticSection(info,
			(StaticSection) customObjects.get(ImagePreloaderStaticSection.STATIC_SECTION),
			((Integer) customObjects.get(ImagePreloaderStaticSection.STATIC_PAGE_INDEX)).intValue());
	}

	@Override
	public ImageFlavor getTargetFlavor()
	{
		return ImageStaticSection.STATIC_SECTION_IMAGE_FLAVOR;
	}
}
