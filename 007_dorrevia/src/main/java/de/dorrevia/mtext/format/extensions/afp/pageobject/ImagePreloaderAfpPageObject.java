/*
 * Recognizes sources that wrap an AfpPageObjectImageData object, such as one built by the content
 * handler, and wraps it in an ImageInfoAfpPageObject; any other source yields null so that other
 * preloaders can handle it.
 */
package de.dorrevia.mtext.format.extensions.afp.pageobject;

import java.io.IOException;

import javax.xml.transform.Source;

import org.apache.fop.render.intermediate.ObjectSource;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.spi.ImagePreloader;

/**
 * {@link org.apache.xmlgraphics.image.loader.spi.ImagePreloader} for AFP images.
 */
public class ImagePreloaderAfpPageObject implements ImagePreloader {

	public ImageInfo preloadImage(final String originalURI, final Source src, final ImageContext context) throws ImageException, IOException {
		if (src instanceof ObjectSource) {
			final Object obj = ((ObjectSource) src).getObject();
			if (obj instanceof AfpPageObjectImageData) {
				
				final ImageInfo imageInfo = new ImageInfoAfpPageObject((AfpPageObjectImageData) obj);
				final ImageSize size = new ImageSize();
				
				// we do not really know pixel dimensions of AFP objects since they are scalable
				size.setSizeInMillipoints(0, 0);

				// With a zero millipoint size, calcPixelsFromSize yields zero pixels at any source
				// resolution; the resolution is set so the calculation has one to use.
				size.setResolution(context.getSourceResolution());
				size.calcPixelsFromSize();
				imageInfo.setSize(size);
				return imageInfo;
			}
		}
		return null;
	}

	public int getPriority() {
		return 1000;
	}
}
