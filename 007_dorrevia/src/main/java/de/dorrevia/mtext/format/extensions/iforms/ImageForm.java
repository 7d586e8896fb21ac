/*
 * Wraps a form field group as an XML Graphics image of its own flavor so the image pipeline can
 * carry it. The group itself is read back from the ImageInfoForms that the preloader attached.
 */
package de.dorrevia.mtext.format.extensions.iforms;

import de.dorrevia.mtext.editor.model.FormFieldGroup;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.AbstractImage;

public class ImageForm extends AbstractImage {

	/**
	 * Uses the same URN as the iforms element namespace; the factory and the loader both match
	 * against this flavor.
	 */
	public static final ImageFlavor FORM_IMAGE_FLAVOR = new ImageFlavor("urn:de:dorrevia:iforms");

	/**
	 * Main constructor.
	 * @param imageInfo the basic image information
	 */
	public ImageForm(ImageInfo imageInfo) {
		super(imageInfo);
	}

	public ImageFlavor getFlavor() { return FORM_IMAGE_FLAVOR; }

	/** {@inheritDoc} */
	public boolean isCacheable() {
		// Never cached, so each load builds a fresh ImageForm around the current info.
		return false;
	}

	public FormFieldGroup getImageObj() {
		// Throws ClassCastException unless the info is an ImageInfoForms, such as the one
		// ImagePreloaderForms builds.
		ImageInfoForms info = (ImageInfoForms) getInfo();
		return info.getImageObj();
	}
}
