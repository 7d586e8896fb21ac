/*
 * Image object passed from the loader to ImageHandlerStaticSection, carrying the static section
 * and the page index to draw.
 */
package de.dorrevia.mtext.format.statics;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.AbstractImage;

public class ImageStaticSection extends AbstractImage
{
	/**
	 * Shared flavor that ties the loader factory, the loader and the handler to this image type.
	 */
	public static final ImageFlavor STATIC_SECTION_IMAGE_FLAVOR = new ImageFlavor("urn:de:dorrevia:static_section");

	private final StaticSection mStaticSection;
	private final int mPageIndex;

	public ImageStaticSection(ImageInfo info, StaticSection staticSection, int pageIndex)
	{
		super(info);
		mStaticSection = staticSection;
		mPageIndex = pageIndex;
	}

	@Override
	public ImageFlavor getFlavor()
	{
		return STATIC_SECTION_IMAGE_FLAVOR;
	}

	@Override
	public boolean isCacheable()
	{
		// Reported as cacheable, so the image cache may reuse this instance for the same image
		// info.
		return true;
	}

	public StaticSection getStaticSection()
	{
		return mStaticSection;
	}

	public int getPageIndex()
	{
		return mPageIndex;
	}
}
