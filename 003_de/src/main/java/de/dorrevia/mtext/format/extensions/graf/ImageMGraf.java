package de.dorrevia.mtext.format.extensions.graf;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.AbstractImage;

/**
 * Representation of a MGraf image.
 */
public class ImageMGraf extends AbstractImage {

	/** Flavor for MGraf image. */
	public static final ImageFlavor MGRAF_IMAGE_FLAVOR = new ImageFlavor("urn:de:dorrevia:mgraf");

	/**
	 * Creates a new ImageMGraf
	 * 
	 * @param info
	 *            the image information object
	 */
	public ImageMGraf(ImageInfo info) {
		super(info);
		// Java runs the super call first, so the check can only come after it. getImageObj relies
		// on this check for its cast.
		if (!(info instanceof ImageInfoMGraf)) {
			throw new IllegalArgumentException("unsupported image info class: " //$NON-NLS-1$
					+ info.getClass());
		}
	}

	@Override
	public ImageFlavor getFlavor() {
		return MGRAF_IMAGE_FLAVOR;
	}

	@Override
	public boolean isCacheable() {
		return true;
	}

	/**
	 * Returns the MGrafImageObj.
	 * 
	 * @return the MGraf image object.
	 */
	public MGrafImageObj getImageObj() {
		// The constructor accepts only an ImageInfoMGraf, so this cast cannot fail.
		ImageInfoMGraf imageInfo = (ImageInfoMGraf) getInfo();
		return imageInfo.getImageObj();
	}
}
