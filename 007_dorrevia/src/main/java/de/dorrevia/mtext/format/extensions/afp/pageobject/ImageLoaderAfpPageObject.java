/*
 * Turns preloaded page object info into an ImageAfpPageObject without reading any data; the hints
 * and the session are not used.
 */
package de.dorrevia.mtext.format.extensions.afp.pageobject;

import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoader;

/**
 * The AFP implementation of the
 * {@link org.apache.xmlgraphics.image.loader.spi.ImageLoader} interface.
 */
public class ImageLoaderAfpPageObject extends AbstractImageLoader {

	public ImageFlavor getTargetFlavor() {
		return ImageAfpPageObject.AFP_PAGE_OBJECT;
	}

	public Image loadImage(final ImageInfo info, final Map hints, final ImageSessionContext session) throws ImageException, IOException {
		// Fails with IllegalArgumentException from the ImageAfpPageObject constructor when info is
		// not an ImageInfoAfpPageObject, e.g. info preloaded for some other format.
		return new ImageAfpPageObject(info);
	}

}
