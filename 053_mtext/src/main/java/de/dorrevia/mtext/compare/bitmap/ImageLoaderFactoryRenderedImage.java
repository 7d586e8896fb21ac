/*
 * Registers ImageLoaderRenderedImage for the MIME type that ImagePreloaderRenderedImage assigns
 * and offers only the RENDERED_IMAGE flavor, so in-memory page bitmaps are loaded without
 * conversion.
 */
package de.dorrevia.mtext.compare.bitmap;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoaderFactory;
import org.apache.xmlgraphics.image.loader.spi.ImageLoader;

/**
 * An image loader factory for the RenderedImage source type.
 *
 */
public class ImageLoaderFactoryRenderedImage extends AbstractImageLoaderFactory
{

	public ImageLoaderFactoryRenderedImage()
	{
		super();
	}

	@Override
	public String[] getSupportedMIMETypes()
	{
		return new String[] { ImagePreloaderRenderedImage.MIME_TYPE };
	}

	@Override
	public ImageFlavor[] getSupportedFlavors(String mime)
	{
		// The mime argument is ignored, so the same flavor is reported for any type asked about.
		return new ImageFlavor[] { ImageFlavor.RENDERED_IMAGE };
	}

	@Override
	public ImageLoader newImageLoader(ImageFlavor targetFlavor)
	{
		return new ImageLoaderRenderedImage();
	}

	/** {@inheritDoc} */
	public boolean isAvailable()
	{
		// No optional dependency is needed.
		return true;
	}
}
