/*
 * Registers the forms loader with the XML Graphics image registry. It claims one MIME type, offers
 * only the form flavor, and hands out a new ImageLoaderForms for each request whose flavor is
 * compatible.
 */
package de.dorrevia.mtext.format.extensions.iforms;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoaderFactory;
import org.apache.xmlgraphics.image.loader.spi.ImageLoader;

public class ImageLoaderFactoryForms extends AbstractImageLoaderFactory {

	public static final String MIME_TYPE = "application/X-kw-forms";

	public String[] getSupportedMIMETypes() {
		return new String[] {MIME_TYPE};
	}

	public ImageFlavor[] getSupportedFlavors(String primaryMimeType) {
		// The MIME argument is ignored because only one type is supported.
		return new ImageFlavor[] {ImageForm.FORM_IMAGE_FLAVOR};
	}

	/** {@inheritDoc} */
	public ImageLoader newImageLoader(ImageFlavor targetFlavor) {
		// Any other flavor is refused with IllegalArgumentException instead of returning a loader.
		if (!targetFlavor.isCompatible(ImageForm.FORM_IMAGE_FLAVOR)) {
			throw new IllegalArgumentException("unsupported image flavor: " + targetFlavor);
		}
		return new ImageLoaderForms();
	}

	/** {@inheritDoc} */
	public boolean isAvailable() {
		return true;
	}
}
