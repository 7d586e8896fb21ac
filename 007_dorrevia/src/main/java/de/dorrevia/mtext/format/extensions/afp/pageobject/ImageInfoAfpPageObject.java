package de.dorrevia.mtext.format.extensions.afp.pageobject;

import org.apache.xmlgraphics.image.loader.ImageInfo;

/**
 * Stores information about an AFP page object image.
 */
public class ImageInfoAfpPageObject extends ImageInfo {
	private final AfpPageObjectImageData mImageData;


	/**
	 * Main constructor
	 * 
	 * @param imageData
	 *            the meta data for the AFP page object
	 */
	public ImageInfoAfpPageObject(final AfpPageObjectImageData imageData) {
		// no real url, custom mime type
		super("", "application/X-kw-afp-pageobj");
		// The MIME type must equal ImageLoaderFactoryAfpPageObject.MIME_TYPE, or that factory's
		// loader is not picked for this info.
		this.mImageData = imageData;
	}

	/**
	 * Returns the meta data for the AFP page object.
	 * 
	 * @return the meta data for the AFP page object
	 */
	public AfpPageObjectImageData getImageData() {
		return mImageData;
	}
}
