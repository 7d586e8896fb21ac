/*
 * Registers the static-section MIME type with the XML Graphics image loader framework and hands
 * out a new ImageLoaderStaticSection for any requested flavor.
 */
package de.dorrevia.mtext.format.statics;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoaderFactory;
import org.apache.xmlgraphics.image.loader.spi.ImageLoader;

public class ImageLoaderFactoryStaticSection extends AbstractImageLoaderFactory
{
	/**
	 * The preloader writes this same string literally into its ImageInfo, so the two must change
	 * together.
	 */
	public static final String MIME_TYPE = "application/X-kw-static-section";

	public ImageLoaderFactoryStaticSection()
	{
	}

	@Override
	public String[] getSupportedMIMETypes()
	{
		return new String[] { MIME_TYPE };
	}

	@Override
	public ImageFlavor[] getSupportedFlavors(String mime)
	{
		return new ImageFlavor[] { ImageStaticSection.STATIC_SECTION_IMAGE_FLAVOR };
	}

	@Override
	public ImageLoader newImageLoader(ImageFlavor targetFlavor)
	{
		// The requested flavor is ignored because only one flavor exists.
		return new ImageLoaderStaticSection();
	}

	@Override
	public boolean isAvailable()
	{
		return true;
	}
}
