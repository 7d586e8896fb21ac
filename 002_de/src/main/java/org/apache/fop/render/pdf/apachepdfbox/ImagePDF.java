package org.apache.fop.render.pdf.apachepdfbox;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.AbstractImage;

/**
 * A page of a PDF document loaded with Apache PDFBox, as an image of the XML Graphics image
 * framework. The document is shared: whoever draws the page registers with it while doing so.
 */
public class ImagePDF extends AbstractImage {

    /** The flavor of a PDF page held in an Apache PDFBox document. */
    public static final ImageFlavor PDFBOX_IMAGE = new ImageFlavor("ApachePDFBoxImage");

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
