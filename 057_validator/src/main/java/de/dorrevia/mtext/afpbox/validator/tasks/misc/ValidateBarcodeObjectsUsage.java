/*
 * Checks each barcode object node with the shared object-usage logic from the base class. It also
 * checks each Bar Code Data leaf on its own and logs an error when either offset in it is zero.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.bcoca.sf.BarCodeData;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;

import java.io.IOException;

/**
 * Validates the usage of barcode objects.
 */
public class ValidateBarcodeObjectsUsage extends AbstractValidateObjectsUsage {

    public ValidateBarcodeObjectsUsage() {
        super("barcode object");
    }

    @Override
    @AFPValidation
    public void validateObject(@WithAFPNodes(13871339) AFPObjectNode objectNode) throws IOException {
        // Overrides only to carry the validation annotations; the check itself is the inherited
        // one.
        super.validateObject(objectNode);
    }

    @AFPValidation
    public void validateBarcodeDataOffset(@WithAFPNodes(13889259) AFPLeafNode node) throws IOException {
        // an offset of zero is outside the allowed range
        BarCodeData barCodeData = new BarCodeData(node.accessor());
        // Either coordinate alone is enough, so X=0 with Y=5 logs one error for the node, and two
        // non-zero offsets pass silently.
        if (barCodeData.mOffsetX == 0 || barCodeData.mOffsetY == 0) {
            mContext.logError(node, "Allowed offset range: X'0001' - X'7FFF'");
        }
    }
}
