/*
 * Image that only carries an ImageInfoAfpPageObject, tagged with the custom page object flavor
 * that the loader, the loader factory and the image handler all use.
 */
package de.dorrevia.mtext.format.extensions.afp.pageobject;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.AbstractImage;

/**
 * The AFP implementation of the {@link org.apache.xmlgraphics.image.loader.Image}
 * interface.
 */
public class ImageAfpPageObject extends AbstractImage {

	public static final ImageFlavor AFP_PAGE_OBJECT = new ImageFlavor("AfpPageObject");

	/**
	 * Main constructor
	 * @param info the image info object
	 */
	public ImageAfpPageObject(final ImageInfo info) {
		super(info);
		// This check lets the image handler cast getInfo() to ImageInfoAfpPageObject without
		// testing it first.
		if (!(info instanceof ImageInfoAfpPageObject)) {
			throw new IllegalArgumentException(
					"unsupported image info class: " + info.getClass());
		}
	}

	public ImageFlavor getFlavor() {
		return AFP_PAGE_OBJECT;
	}

	public boolean isCacheable() {
		return true;
	}

}
