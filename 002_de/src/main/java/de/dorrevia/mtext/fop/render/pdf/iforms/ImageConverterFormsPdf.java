/*
 * Image-loader converter whose source and target flavour are both the form image flavour. convert
 * returns the given image unchanged and ignores the hints map, so form images pass through a
 * conversion pipeline untouched.
 */
package de.dorrevia.mtext.fop.render.pdf.iforms;

import de.dorrevia.mtext.format.extensions.iforms.ImageForm;

import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageConverter;

public class ImageConverterFormsPdf extends AbstractImageConverter {
    /**
     * Identity conversion: the same Image instance comes back, and the map argument is not read.
     */
    public Image convert(Image image, Map map) throws ImageException, IOException {
        return image;
    }

    public ImageFlavor getTargetFlavor() {
        return ImageForm.FORM_IMAGE_FLAVOR;
    }

    public ImageFlavor getSourceFlavor() {
        return ImageForm.FORM_IMAGE_FLAVOR;
    }
}
