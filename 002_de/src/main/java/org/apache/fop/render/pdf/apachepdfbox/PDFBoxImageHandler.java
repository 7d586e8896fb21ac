package org.apache.fop.render.pdf.apachepdfbox;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.io.IOException;

import org.apache.fop.render.ImageHandler;
import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.pdf.PDFContentGenerator;
import org.apache.fop.render.pdf.PDFRenderingContext;
import org.apache.fop.svg.PDFGraphics2D;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.java2d.GraphicContext;

/**
 * Draws a PDF page ({@link ImagePDF}) into the PDF being produced: Apache PDFBox renders the page
 * with the {@link G2DPageDrawer} on a PDF Graphics2D that writes into the current content.
 */
public class PDFBoxImageHandler implements ImageHandler {

    private static final ImageFlavor[] FLAVORS = new ImageFlavor[] {ImagePDF.PDFBOX_IMAGE};

    /** {@inheritDoc} */
    public ImageFallbackInfo handleImage(RenderingContext context, Image image, Rectangle pos)
            throws IOException {
        ImagePDF pdfImage = (ImagePDF)image;
        drawPage((PDFRenderingContext)context, pdfImage.getSharedDocument(), pdfImage.getPageIndex(), pos);
        return null;
    }

    /**
     * Draws a page of a shared document scaled into a rectangle.
     * @param context the rendering context
     * @param document the document
     * @param pageIndex the index of the page (0 for the first)
     * @param pos the rectangle in millipoints
     * @throws IOException if the page cannot be read
     */
    protected void drawPage(PDFRenderingContext context, SharedPDDocument document, int pageIndex,
            Rectangle pos) throws IOException {
        document.register();
        try {
            PDDocument pdDocument = document.getDocument();
            PDPage page = pdDocument.getPage(pageIndex);
            PDRectangle cropBox = page.getCropBox();
            // PDFBox turns a page rotated by 90 or 270 degrees, so its width and height swap.
            boolean swapped = page.getRotation() % 180 != 0;
            float width = swapped ? cropBox.getHeight() : cropBox.getWidth();
            float height = swapped ? cropBox.getWidth() : cropBox.getHeight();

            PDFContentGenerator generator = context.getGenerator();
            generator.saveGraphicsState();
            // The page (in points, y downwards like the Graphics2D) is scaled into the rectangle.
            AffineTransform transform = new AffineTransform();
            transform.translate(pos.x / 1000f, pos.y / 1000f);
            transform.scale(pos.width / 1000f / width, pos.height / 1000f / height);
            generator.concatenate(transform);

            PDFGraphics2D graphics = createGraphics(context);
            graphics.setGraphicContext(new GraphicContext());
            graphics.setPaintingState(generator.getState());
            graphics.setOutputStream(generator.getOutputStream());
            new G2DPDFRenderer(document).renderPageToGraphics(pageIndex, graphics);
            generator.add(graphics.getString());
            generator.restoreGraphicsState();
        } finally {
            document.unregister();
        }
    }

    /**
     * Creates the Graphics2D for the page through the document handler (the project's handler
     * gives its own), or FOP's when the context has no handler.
     */
    private PDFGraphics2D createGraphics(PDFRenderingContext context) {
        PDFContentGenerator generator = context.getGenerator();
        if (context.getDocumentHandler() != null) {
            return context.getDocumentHandler().createGraphics2D(false, context.getFontInfo(),
                    generator.getDocument(), generator.getResourceContext(), context.getPage());
        }
        return new PDFGraphics2D(false, context.getFontInfo(), generator.getDocument(),
                generator.getResourceContext(), context.getPage().referencePDF(), "", 0);
    }

    /** {@inheritDoc} */
    public int getPriority() {
        return 100;
    }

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

    /** Renders the pages of a shared document with the {@link G2DPageDrawer}. */
    private static class G2DPDFRenderer extends PDFRenderer {

        private final SharedPDDocument mSharedDocument;

        G2DPDFRenderer(SharedPDDocument document) {
            super(document.getDocument());
            mSharedDocument = document;
            // Given hints, as PDFBox's defaults ask the Graphics2D's device for a display mode,
            // which a PDF Graphics2D doesn't have; the PDF drawing needs none of them.
            setRenderingHints(new RenderingHints(null));
        }

        @Override
        protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
            return new G2DPageDrawer(parameters, mSharedDocument);
        }
    }
}
