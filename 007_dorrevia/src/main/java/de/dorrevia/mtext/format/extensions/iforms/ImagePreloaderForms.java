/*
 * First stage of the forms image path. It recognises an ObjectSource holding a FormFieldGroup,
 * measures the group and returns an ImageInfoForms, which the factory's loader then wraps as an
 * ImageForm. Any other source yields null, so other preloaders can try it.
 */
package de.dorrevia.mtext.format.extensions.iforms;

import de.dorrevia.mtext.editor.model.FormFieldGroup;
import de.dorrevia.mtext.format.util.UnitConvert;

import java.io.IOException;

import javax.xml.transform.Source;

import org.apache.fop.render.intermediate.ObjectSource;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.spi.ImagePreloader;

public class ImagePreloaderForms implements ImagePreloader {

	public static final Object IMAGE_OBJ = new Object();

	public ImageInfo preloadImage(String uri, Source src, ImageContext context) throws ImageException, IOException {
		if (src instanceof ObjectSource) {
			Object obj = ((ObjectSource) src).getObject();
			if (obj instanceof FormFieldGroup) {
				FormFieldGroup imageObj = (FormFieldGroup) obj;

				ImageInfoForms imageInfo = new ImageInfoForms(imageObj);
				// Group sizes are converted with UnitConvert and rounded to whole millipoints.
				int widthMpt = Math.round(UnitConvert.viewLengthToArea(imageObj.getWidth()));
				int heightMpt = Math.round(UnitConvert.viewLengthToArea(imageObj.getHeight()));
				ImageSize size = new ImageSize();
				size.setSizeInMillipoints(widthMpt, heightMpt);
				size.setResolution(context.getSourceResolution());
				// Pixels follow from millipoints and resolution: 72000 mpt, which is one inch, at
				// 72 dpi gives 72 pixels.
				size.calcPixelsFromSize();
				imageInfo.setSize(size);
				return imageInfo;
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	public int getPriority() {
		return 1000;
	}
}
