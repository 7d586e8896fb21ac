package de.dorrevia.mtext.format.extensions.graf;

import org.apache.xmlgraphics.image.loader.ImageInfo;

/**
 * Image info that carries an MGraf object in place of data read from a URI.
 */
public class ImageInfoMGraf extends ImageInfo {

	private final MGrafImageObj mImageObj;

	public ImageInfoMGraf(MGrafImageObj imageObj) {
		// The MGraf object has no URI of its own
		super("", "application/X-kw-mgraf");
		mImageObj = imageObj;
	}

	public MGrafImageObj getImageObj() {
		return mImageObj;
	}
}
