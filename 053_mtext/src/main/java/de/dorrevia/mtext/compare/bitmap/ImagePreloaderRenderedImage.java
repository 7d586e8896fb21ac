/*
 * Accepts ObjectSource inputs that carry an ImageWithDPI and builds the ImageInfo directly from
 * the in-memory RenderedImage. That ImageInfo holds the pixel size together with the wrapper's
 * DPI, the image itself under ORIGINAL_IMAGE for ImageLoaderRenderedImage to return, and a flag
 * for indexed colour. Any other source yields null, so other preloaders can try.
 */
package de.dorrevia.mtext.compare.bitmap;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.xml.transform.Source;

import org.apache.fop.render.intermediate.ObjectSource;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.impl.AbstractImagePreloader;
import org.apache.xmlgraphics.image.loader.impl.ImageRendered;
import org.apache.xmlgraphics.image.loader.spi.ImagePreloader;
import org.apache.xmlgraphics.util.bitmap.BitmapImageUtil;

/**
 * This image preloader loads RenderedImage objects, wrapped in
 * <code>ImageWithDPI</code>, that have been provided to it by using the
 * <code>ObjectSource</code> extension to a regular source.
 *
 * @see org.apache.xmlgraphics.image.loader.spi.ImagePreloader
 *
 */
public class ImagePreloaderRenderedImage extends AbstractImagePreloader
		implements ImagePreloader
{
	public static String MIME_TYPE = "application/x-image-rendered";

	/** {@inheritDoc} */
	public ImageInfo preloadImage(final String originalURI, final Source src, final ImageContext context)
			throws ImageException, IOException
	{
		if (src instanceof ObjectSource)
		{
			final Object obj = ((ObjectSource) src).getObject();
			if (obj instanceof ImageWithDPI)
			{
				final ImageWithDPI imWDpi = (ImageWithDPI)obj;
				final RenderedImage ri = imWDpi.getImage();
				final int dpi = imWDpi.getDPI();
				// Without a URI, the image's hash code serves as its identifier.
				final ImageInfo imageInfo = new ImageInfo((originalURI != null ? originalURI : Integer.toString(ri
						.hashCode())), MIME_TYPE);
				final ImageSize size = new ImageSize(ri.getWidth(), ri.getHeight(), dpi);
				// Derives the physical size from pixels and DPI. For example, 2480 pixels at 300
				// dpi comes to about 8.27 inches.
				size.calcSizeFromPixels();
				imageInfo.setSize(size);
				imageInfo.getCustomObjects().put(ImageInfo.ORIGINAL_IMAGE, new ImageRendered(imageInfo, ri));
				// True when the image uses an indexed colour model.
				final boolean isIndexedImage = (BitmapImageUtil.getColorIndexSize(ri) != 0);
				imageInfo.getCustomObjects().put("scale_pixelated", isIndexedImage);
				return imageInfo;
			}
		}
		return null;
	}
}
