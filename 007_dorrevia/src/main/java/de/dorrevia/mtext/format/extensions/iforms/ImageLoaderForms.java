/*
 * Turns preloaded form image info into an ImageForm without reading any data. Hints and the
 * session go unused because the form group already sits in the info.
 */
package de.dorrevia.mtext.format.extensions.iforms;

import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageLoader;

public class ImageLoaderForms extends AbstractImageLoader {

	public Image loadImage(ImageInfo info, Map hints, ImageSessionContext session)
			throws ImageException, IOException {
		// Expects an ImageInfoForms, since ImageForm.getImageObj casts to it.
		return new ImageForm(info);
	}

	public ImageFlavor getTargetFlavor() {
		return ImageForm.FORM_IMAGE_FLAVOR;
	}
}
