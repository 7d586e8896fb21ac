/*
 * Completes loading for images that the preloader has already wrapped: loadImage returns the
 * ImageRendered stored under ORIGINAL_IMAGE in the ImageInfo, without reading any stream.
 */
package de.dorrevia.mtext.compare.bitmap;

import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoader;

/**
 * Image loader for RenderedImage source.
 *
 */
public class ImageLoaderRenderedImage extends AbstractImageLoader
{

	public ImageLoaderRenderedImage()
	{
		super();
	}

	/** {@inheritDoc} */
	public Image loadImage(ImageInfo info, Map hints, ImageSessionContext session)
			throws ImageException, IOException
	{
		// Hints and session are unused, and the image is returned exactly as preloaded.
		return info.getOriginalImage();
	}

	/** {@inheritDoc} */
	public ImageFlavor getTargetFlavor()
	{
		return ImageFlavor.RENDERED_IMAGE;
	}
}
