/*
 * Recognises PDF object containers by comparing the object ID with four fixed byte sequences, and
 * compiles a matching container into an AFPCompiledContainerPDF. Compilation first collects the
 * container's structured fields with a handler, then loads the gathered data into a PDFBox
 * document held in main memory. The transparent flag is set when the ID is one of the two
 * transparency variants.
 */
package de.dorrevia.afpbox.plugin.pdf;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerCompiler;
import de.dorrevia.mtext.afpbox.paint.container.CollectObjectContainerSFHandler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * A container compiler for PDF object containers.
 */
public class AFPContainerCompilerPDF implements AFPContainerCompiler {
    /**
     * Matched with Arrays.equals, so an ID must agree in length and in every byte.
     */
    private static final byte[] OBJECT_ID_PDF_SINGLE_PAGE = HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 19");
    private static final byte[] OBJECT_ID_PDF_SINGLE_PAGE_WITH_TRANSPARENCY = HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 31");
    private static final byte[] OBJECT_ID_PDF_MULTIPLE_PAGE = HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 3f");
    private static final byte[] OBJECT_ID_PDF_MULTIPLE_PAGE_WITH_TRANSPARENCY = HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 40");

    @Override
    public boolean accepts(byte[] objectID, AFPPaintContext context) {
        return Arrays.equals(objectID, OBJECT_ID_PDF_SINGLE_PAGE) || Arrays.equals(objectID, OBJECT_ID_PDF_SINGLE_PAGE_WITH_TRANSPARENCY) || Arrays.equals(objectID, OBJECT_ID_PDF_MULTIPLE_PAGE) || Arrays.equals(objectID, OBJECT_ID_PDF_MULTIPLE_PAGE_WITH_TRANSPARENCY);
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public AFPCompiledContainer compile(byte[] objectID, AFPObjectNode container, AFPPaintContext context) throws IOException {
        // collect relevant triplets and materialize container data
        final CollectObjectContainerSFHandler collectHandler = new CollectObjectContainerSFHandler();
        // Processes all structured fields so the handler's fields are filled before the data
        // stream below is read.
        AFPBoxDOMLayer.newProcessor(container).processAll(collectHandler);

        try (InputStream in = collectHandler.mContainerData.asInputStream()) {
            final MemoryUsageSetting memoryUsageSetting = MemoryUsageSetting.setupMainMemoryOnly();
            // Only the input stream is closed by the try block; the loaded document outlives it
            // inside the returned container, and the main-memory-only setting keeps it off
            // temporary files.
            final PDDocument pdf = PDDocument.load(in, memoryUsageSetting);

            final boolean isTransparent = Arrays.equals(objectID, OBJECT_ID_PDF_SINGLE_PAGE_WITH_TRANSPARENCY) || Arrays.equals(objectID, OBJECT_ID_PDF_MULTIPLE_PAGE_WITH_TRANSPARENCY);
            final int flags = isTransparent ? AFPCompiledContainerPDF.FLAG_TRANSPARENT : 0;

            return new AFPCompiledContainerPDF(collectHandler.mObjectClassificationTriplet, collectHandler.mObjectAreaDescriptor, collectHandler.mObjectAreaPosition, collectHandler.mMapContainerData, collectHandler.mContainerDataDescriptor, pdf, flags);
        }
    }
}
