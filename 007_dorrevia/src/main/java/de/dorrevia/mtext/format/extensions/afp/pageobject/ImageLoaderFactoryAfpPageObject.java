/*
 * Registers the custom page object MIME type with the image loader framework and creates
 * ImageLoaderAfpPageObject instances for the page object flavor.
 */
package de.dorrevia.mtext.format.extensions.afp.pageobject;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoaderFactory;
import org.apache.xmlgraphics.image.loader.spi.ImageLoader;

/**
 * The AFP implementation of the {@link org.apache.xmlgraphics.image.loader.spi.ImageLoaderFactory} interface.
 */
public class ImageLoaderFactoryAfpPageObject extends AbstractImageLoaderFactory {

	/**
	 * Must equal the MIME type that ImageInfoAfpPageObject passes to its superclass, or preloaded
	 * page objects would find no loader.
	 */
	public static final String MIME_TYPE = "application/X-kw-afp-pageobj";

	/**
	 * The mime argument is ignored; the single page object flavor is returned for any type.
	 */
	public ImageFlavor[] getSupportedFlavors(final String mime) {
		return new ImageFlavor[] { ImageAfpPageObject.AFP_PAGE_OBJECT };
	}

	public String[] getSupportedMIMETypes() {
		return new String[] { MIME_TYPE };
	}

	public boolean isAvailable() {
		return true;
	}

	public ImageLoader newImageLoader(final ImageFlavor targetFlavor) {
		if (!targetFlavor.isCompatible(ImageAfpPageObject.AFP_PAGE_OBJECT)) {
			throw new IllegalArgumentException("unsupported image flavor: " + targetFlavor);
		}
		return new ImageLoaderAfpPageObject();
	}

}
