package org.apache.fop.render.pdf.pdfbox;

import org.apache.fop.render.pdf.apachepdfbox.SharedPDDocument;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.AbstractImage;

/**
 * A page of a PDF document of the PDFBox integration in the FOP PDF renderer package, as an
 * image of the XML Graphics image framework; drawn by the {@link PDFBoxImageHandler} of this
 * package. The document is shared like that of the Apache PDFBox integration.
 */
public class ImagePDF extends AbstractImage {

    /** The flavor of a PDF page of this integration. */
    public static final ImageFlavor PDFBOX_IMAGE = new ImageFlavor("PDFBoxImage");

    private final SharedPDDocument mDocument;
    private final int mPageIndex;

    /**
     * @param info the image info
     * @param document the document that holds the page
     * @param pageIndex the index of the page in the document (0 for the first)
     */
    public ImagePDF(ImageInfo info, SharedPDDocument document, int pageIndex) {
        super(info);
        mDocument = document;
        mPageIndex = pageIndex;
    }

    /** @return the document that holds the page */
    public SharedPDDocument getSharedDocument() {
        return mDocument;
    }

    /** @return the index of the page in the document */
    public int getPageIndex() {
        return mPageIndex;
    }

    /** {@inheritDoc} */
    public ImageFlavor getFlavor() {
        return PDFBOX_IMAGE;
    }

    /** {@inheritDoc} The shared document is closed once nobody uses it, so it is not cached. */
    public boolean isCacheable() {
        return false;
    }
}
