/*
 * Recognises a PDF carried in an AFP object container by its object ID and turns it into an
 * AFPCompiledContainerPDFToMText. accepts matches four fixed IDs, and only when the top bit of the
 * paint context's flags is set. compile collects the container's structured fields with
 * CollectObjectContainerSFHandler and passes them on, with FLAG_TRANSPARENT set for the two
 * transparency IDs.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox.plugins.pdf;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerCompiler;
import de.dorrevia.mtext.afpbox.paint.container.CollectObjectContainerSFHandler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;

import java.io.IOException;
import java.util.Arrays;

public class AFPContainerCompilerPDFToMText implements AFPContainerCompiler {
    /**
     * The four IDs differ only in their last byte; accepts and compile compare them byte for byte.
     */
    private static final byte[] OBJECT_ID_PDF_SINGLE_PAGE =
            HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 19");
    private static final byte[] OBJECT_ID_PDF_SINGLE_PAGE_WITH_TRANSPARENCY =
            HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 31");
    private static final byte[] OBJECT_ID_PDF_MULTIPLE_PAGE =
            HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 3f");
    private static final byte[] OBJECT_ID_PDF_MULTIPLE_PAGE_WITH_TRANSPARENCY =
            HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 40");

    public boolean accepts(byte[] objectID, AFPPaintContext context) {
        // Bit 0x80000000 of context.mFlags gates the whole compiler; Arrays.equals also requires
        // the same length, so a longer or shorter ID never matches.
        return (context.mFlags & 0x80000000) != 0 &&
                (Arrays.equals(objectID, OBJECT_ID_PDF_SINGLE_PAGE) ||
                        Arrays.equals(objectID, OBJECT_ID_PDF_SINGLE_PAGE_WITH_TRANSPARENCY) ||
                        Arrays.equals(objectID, OBJECT_ID_PDF_MULTIPLE_PAGE) ||
                        Arrays.equals(objectID, OBJECT_ID_PDF_MULTIPLE_PAGE_WITH_TRANSPARENCY));
    }

    public int getPriority() {
        return 1000;
    }

    public AFPCompiledContainer compile(byte[] objectID, AFPObjectNode container, AFPPaintContext context)
            throws IOException {
        CollectObjectContainerSFHandler collectHandler = new CollectObjectContainerSFHandler();
        // The handler walks every structured field of the container. Fields it did not fill are
        // passed on as it left them, and the compiled container substitutes defaults for a missing
        // area descriptor, position or mapping.
        AFPBoxDOMLayer.newProcessor(container).processAll(collectHandler);
        boolean isTransparent = Arrays.equals(objectID, OBJECT_ID_PDF_SINGLE_PAGE_WITH_TRANSPARENCY) ||
                Arrays.equals(objectID, OBJECT_ID_PDF_MULTIPLE_PAGE_WITH_TRANSPARENCY);
        int flags = isTransparent ? AFPCompiledContainerPDFToMText.FLAG_TRANSPARENT : 0;
        return new AFPCompiledContainerPDFToMText(collectHandler.mName, collectHandler.mObjectClassificationTriplet,
                collectHandler.mObjectAreaDescriptor, collectHandler.mObjectAreaPosition, collectHandler.mMapContainerData,
                collectHandler.mContainerDataDescriptor, collectHandler.mContainerData, flags);
    }


}
