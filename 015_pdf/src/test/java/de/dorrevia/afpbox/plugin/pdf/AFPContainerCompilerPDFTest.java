/*
 * Exercises the PDF container compiler through AFP object containers built in memory. makePDF
 * draws test pages with PDFBox, and makeContainer wraps those bytes in Begin Object Container,
 * Object Container Data and End Object Container fields under a given object ID. The tests parse
 * that into a DOM. One test wraps the container as a document, writes it back to AFP bytes and
 * paints it. Another compiles the container directly to check the page count and the include
 * object, and the last checks which object IDs the compiler accepts.
 */
package de.dorrevia.afpbox.plugin.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.obj.handlers.WriteSFHandler;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerCompiler;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerCompilerService;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginObjectContainer;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.tools.paintpages.AFPPaintPagesHandler;
import de.dorrevia.mtext.afpbox.tools.paintpages.AFPPaintPagesWorker;
import de.dorrevia.mtext.afpbox.tools.wrap.AFPWrapObjectAsDocumentWorker;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;

class AFPContainerCompilerPDFTest {

    /**
     * Object ID placed in the classification triplet of every container these tests build.
     */
    private static final String PDF_MULTIPLE_PAGE = "06 07 2b 12 00 04 01 01 3f";

    /** A PDF of 200 x 100 pt pages, each with a black box over its right half. */
    private static byte[] makePDF(int pages) throws IOException {
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(new PDRectangle(200, 100));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    // x from 100 to 200 and y from 0 to 100 cover the whole right half at full
                    // height, so whether the painter flips the y axis does not change which pixels
                    // are black.
                    content.addRect(100, 0, 100, 100);
                    content.fill();
                }
            }
            pdf.save(out);
            return out.toByteArray();
        }
    }

    /** An AFP object container (BOC, OCD, EOC) that holds the data under the object ID. */
    private static byte[] makeContainer(String objectID, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (StructuredFieldWriter writer = new StructuredFieldWriter(out)) {
            // The object ID bytes travel in the classification triplet of the Begin Object
            // Container.
            ObjectClassificationTriplet classification = new ObjectClassificationTriplet(
                    ObjectClassificationTriplet.ObjectClass.TIME_INVARIANT_PAGINATED_PRESENTATION, 0,
                    HexDataUtil.hexToBytes(objectID), null, null, null);
            // PDFOBJ01 is the container's name, the same one the include test passes to
            // makeDefaultIncludeObject.
            writer.write(new BeginObjectContainer("PDFOBJ01", classification).toRawStructuredField(new TripletContext()));
            writer.write(new StructuredField(0xD3EE92, 0, null, data)); // Object Container Data
            writer.write(new StructuredField(0xD3A992)); // End Object Container
        }
        return out.toByteArray();
    }

    private static AFPObjectNode containerNode(AFPObjectNode root) {
        // Relies on the container being the first child of the DOM root built from makeContainer's
        // bytes.
        return (AFPObjectNode) root.getChildren().get(0);
    }

    @Test
    void aPDFContainerWrappedAsDocumentPaintsEachPDFPage() throws IOException {
        AFPObjectNode dom = AFPBoxDOMLayer.buildDOM(new ByteArrayInputStream(makeContainer(PDF_MULTIPLE_PAGE, makePDF(2))));
        AFPObjectNode document = new AFPWrapObjectAsDocumentWorker(dom).run();

        // The paint worker reads an AFP stream, so the wrapped document is written back to bytes
        // first.
        ByteArrayOutputStream afp = new ByteArrayOutputStream();
        try (StructuredFieldWriter writer = new StructuredFieldWriter(afp)) {
            AFPBoxDOMLayer.newProcessor(document).processAll(new WriteSFHandler(writer));
        }
        AFPPaintPagesHandler.MakeList pages = new AFPPaintPagesHandler.MakeList();
        // With the 72.0 context, a 200 x 100 pt PDF page comes out as 200 x 100 pixels, one pixel
        // per point, as the size assertions below expect.
        new AFPPaintPagesWorker(new ByteArrayInputStream(afp.toByteArray()), new AFPPaintContext(72.0), pages).run();

        List<BufferedImage> images = pages.getResult();
        assertEquals(2, images.size());
        // The second page is checked so the test covers more than the first PDF page.
        BufferedImage page = images.get(1);
        assertEquals(200, page.getWidth());
        assertEquals(100, page.getHeight());
        // getRGB includes alpha in the top byte; masking with 0xFFFFFF compares only the colour.
        assertEquals(0xFFFFFF, page.getRGB(50, 50) & 0xFFFFFF, "left half stays white");
        assertEquals(0x000000, page.getRGB(150, 50) & 0xFFFFFF, "the PDF's box is painted on the right half");
    }

    @Test
    void theIncludeObjectTakesThePageSizeAt720PpiAndSelectsThePage() throws IOException {
        AFPObjectNode container = containerNode(AFPBoxDOMLayer.buildDOM(
                new ByteArrayInputStream(makeContainer(PDF_MULTIPLE_PAGE, makePDF(3)))));
        AFPPaintContext context = new AFPPaintContext(72.0);
        AFPContainerCompiler.AFPCompiledContainer compiled = AFPContainerCompilerService.compile(container, context);

        assertEquals(3, compiled.getNumPages(context));
        IncludeObject include = compiled.makeDefaultIncludeObject("PDFOBJ01", 2, context);
        // 200 pt is 200/72 inch, and at 720 units per inch that is 2000; the 100 pt height gives
        // 1000 the same way.
        assertEquals(2000, include.mObjectAreaSizeTriplet.mExtentX);
        assertEquals(1000, include.mObjectAreaSizeTriplet.mExtentY);
        // The requested page number 2 comes back unchanged as the count of preceding objects.
        assertEquals(2L, include.mObjectOffsetTriplet.mNumPrecedingObjects);
    }

    @Test
    void onlyThePDFObjectIDsAreAccepted() throws IOException {
        AFPContainerCompilerPDF compiler = new AFPContainerCompilerPDF();
        AFPPaintContext context = new AFPPaintContext(72.0);
        // The accepted and rejected IDs differ only in their last byte.
        assertEquals(true, compiler.accepts(HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 19"), context));
        assertEquals(true, compiler.accepts(HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 40"), context));
        // TIFF
        assertEquals(false, compiler.accepts(HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 0e"), context));
    }
}
