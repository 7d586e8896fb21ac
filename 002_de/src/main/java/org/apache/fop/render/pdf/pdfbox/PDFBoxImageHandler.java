package org.apache.fop.render.pdf.pdfbox;

import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.pdf.PDFRenderingContext;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageFlavor;

/**
 * Draws a PDF page of this package's integration ({@link ImagePDF}) into the PDF being produced,
 * as the Apache PDFBox integration's handler does.
 */
public class PDFBoxImageHandler extends org.apache.fop.render.pdf.apachepdfbox.PDFBoxImageHandler {

    private static final ImageFlavor[] FLAVORS = new ImageFlavor[] {ImagePDF.PDFBOX_IMAGE};

    /** {@inheritDoc} */
    public Class getSupportedImageClass() {
        return ImagePDF.class;
    }

    /** {@inheritDoc} */
    public ImageFlavor[] getSupportedImageFlavors() {
        return FLAVORS;
    }

    /** {@inheritDoc} */
    public boolean isCompatible(RenderingContext targetContext, Image image) {
        return (image == null || image instanceof ImagePDF)
                && targetContext instanceof PDFRenderingContext;
    }
}
