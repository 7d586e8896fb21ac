package org.apache.fop.render.pdf.pdfbox;

import org.apache.fop.render.pdf.apachepdfbox.SharedPDDocument;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;

/**
 * A page of a PDF document of the PDFBox integration in the FOP PDF renderer package, as an
 * image of the XML Graphics image framework; drawn by the {@link PDFBoxImageHandler} of this
 * package. It is held like that of the Apache PDFBox integration, under a flavor of its own.
 */
public class ImagePDF extends org.apache.fop.render.pdf.apachepdfbox.ImagePDF {

    /** The flavor of a PDF page of this integration. */
    public static final ImageFlavor PDFBOX_IMAGE = new ImageFlavor("PDFBoxImage");

    /**
     * @param info the image info
     * @param document the document that holds the page
     * @param pageIndex the index of the page in the document (0 for the first)
     */
    public ImagePDF(ImageInfo info, SharedPDDocument document, int pageIndex) {
        super(info, document, pageIndex);
    }

    /** {@inheritDoc} */
    public ImageFlavor getFlavor() {
        return PDFBOX_IMAGE;
    }
}
