/*
 * Checks that a PDF page handed by an AFP image to the Graphics2D extension ends up drawn in the
 * right place on a page produced by the PDF document handler. A one-page PDFBox document filled
 * with red is wrapped as an ImagePDF. A page-sized Graphics2D image is then passed to
 * PDFImageHandlerGraphics2D during page content, and its painter takes the extension from the
 * graphics' rendering hints and draws the page into a rectangle. The output is rasterized with
 * PDFRenderer, and single pixels are checked inside and outside the expected area.
 */
package de.dorrevia.mtext.fop.render.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.format.extensions.afp.afpbox.g2d.AFPImageG2DExtension;
import de.dorrevia.mtext.format.extensions.afp.afpbox.g2d.AFPImageRenderingHints;
import de.dorrevia.mtext.format.render.CommonDocumentHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;

import javax.xml.transform.stream.StreamResult;

import org.apache.fop.apps.FopFactory;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.render.pdf.PDFContentGenerator;
import org.apache.fop.render.pdf.PDFImageHandlerGraphics2D;
import org.apache.fop.render.pdf.PDFRenderingContext;
import org.apache.fop.render.pdf.apachepdfbox.ImagePDF;
import org.apache.fop.render.pdf.apachepdfbox.SharedPDDocument;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.impl.ImageGraphics2D;
import org.apache.xmlgraphics.java2d.Graphics2DImagePainter;
import org.junit.jupiter.api.Test;

/**
 * A PDF page that an AFP image hands to the PDF Graphics2D of a Graphics2D image in PDF output
 * is drawn into the page being produced, scaled into its rectangle in the Graphics2D's user space.
 */
class PDFGraphics2DTest {

    @Test
    void pdfPageImageIsDrawnIntoItsRectangle() throws Exception {
        // The embedded page is 200 by 100 points and filled red from edge to edge, so a red pixel
        // in the output can only come from it.
        PDDocument embedded = new PDDocument();
        PDPage embeddedPage = new PDPage(new PDRectangle(200, 100));
        embedded.addPage(embeddedPage);
        try (PDPageContentStream content = new PDPageContentStream(embedded, embeddedPage)) {
            content.setNonStrokingColor(Color.RED);
            content.addRect(0, 0, 200, 100);
            content.fill();
        }
        // The last argument selects the first page of the embedded document.
        ImagePDF image = new ImagePDF(new ImageInfo("embedded.pdf", "application/pdf"),
                new SharedPDDocument(embedded), 0);

        // The maker returns a CommonDocumentHandler that wraps the PDF handler; the delegate is
        // needed for its generator, current page and user agent, which the rendering context below
        // needs.
        CommonDocumentHandler handler = (CommonDocumentHandler)new PDFDocumentHandlerMaker()
                .makeIFDocumentHandler(FopFactory.newInstance().newFOUserAgent());
        PDFDocumentHandler pdfHandler = (PDFDocumentHandler)handler.getDelegateHandler();
        // The same FontInfo instance goes to the handler and, further down, to the rendering
        // context.
        FontInfo fontInfo = new FontInfo();
        handler.setDefaultFontInfo(fontInfo);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        handler.setResult(new StreamResult(out));
        handler.startDocument();
        handler.startDocumentHeader();
        handler.endDocumentHeader();
        handler.startPageSequence(null);
        handler.startPage(0, "1", "A4", new Dimension(595000, 842000));
        handler.startPageHeader();
        handler.endPageHeader();
        // handleImage must run between startPageContent and endPageContent, because it draws into
        // the handler's current page through its generator.
        handler.startPageContent();

        // The drawing is a page-sized Graphics2D image, painted as PDF output paints one.
        ImageInfo drawingInfo = new ImageInfo("drawing", "image/svg+xml");
        // 595 by 842 pixels at 72 dpi gives 595 by 842 points, the same size as the page, once
        // calcSizeFromPixels has derived the physical size.
        ImageSize drawingSize = new ImageSize(595, 842, 72);
        drawingSize.calcSizeFromPixels();
        drawingInfo.setSize(drawingSize);
        ImageGraphics2D drawing = new ImageGraphics2D(drawingInfo, new Graphics2DImagePainter() {
            public void paint(Graphics2D graphics, Rectangle2D area) {
                // The translation shifts the target rectangle: x 50 to 250 becomes 100 to 300 on
                // the page, which the pixel checks at the end rely on.
                graphics.translate(50, 0);
                // The extension comes from the graphics' rendering hints, not from a parameter, so
                // this painter works only on a Graphics2D that carries that hint.
                AFPImageG2DExtension extension = (AFPImageG2DExtension)graphics.getRenderingHint(
                        AFPImageRenderingHints.KEY_AFP_IMAGE_G2D_EXTENSION);
                try {
                    // The hints map is empty, and the rectangle is in the graphics' translated
                    // user space.
                    extension.drawFOPImage(image, new Rectangle2D.Double(50, 100, 200, 100), new HashMap<Object, Object>());
                } catch (IOException e) {
                    // paint cannot throw a checked IOException, so it is wrapped.
                    throw new UncheckedIOException(e);
                }
            }

            // The image size is given in millipoints and matches the page.
            public Dimension getImageSize() {
                return new Dimension(595000, 842000);
            }
        });
        PDFContentGenerator generator = pdfHandler.getGenerator();
        // The target rectangle covers the whole page in millipoints, so one unit of the drawing's
        // user space equals one point on the page.
        new PDFImageHandlerGraphics2D().handleImage(new PDFRenderingContext(pdfHandler, pdfHandler.getUserAgent(),
                generator, pdfHandler.getCurrentPage(), fontInfo), drawing, new Rectangle(0, 0, 595000, 842000));

        handler.endPageContent();
        handler.startPageTrailer();
        handler.endPageTrailer();
        handler.endPage();
        handler.endPageSequence();
        handler.endDocument();

        try (PDDocument document = PDDocument.load(out.toByteArray())) {
            // renderImage without a scale renders at 72 dpi, so one pixel is one point, with y
            // counted from the top.
            BufferedImage page = new PDFRenderer(document).renderImage(0);
            // Point 200, 150 lies inside the drawn area of x 100 to 300 and y 100 to 200.
            assertEquals(Color.RED.getRGB(), page.getRGB(200, 150));
            // y 250 lies below the drawn area.
            assertEquals(Color.WHITE.getRGB(), page.getRGB(200, 250));
            // x 75 would be red without the translation (50 to 250), but lies left of 100 with it.
            assertEquals(Color.WHITE.getRGB(), page.getRGB(75, 150));
        }
    }
}
