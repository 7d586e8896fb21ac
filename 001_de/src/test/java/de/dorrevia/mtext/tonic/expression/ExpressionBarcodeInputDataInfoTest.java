package de.dorrevia.mtext.tonic.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;

import org.junit.jupiter.api.Test;

/**
 * Updating the expression of a barcode rewrites its inline data with only the Input value
 * replaced.
 */
class ExpressionBarcodeInputDataInfoTest {

    /** A barcode whose Input is empty keeps its inline data. */
    @Test
    void emptyInputKeepsTheBarcodeData() {
        String data = "<Barcode><Type>QR</Type><Input></Input></Barcode>";
        ExpressionBarcodeInputDataInfo info = new ExpressionBarcodeInputDataInfo(data,
                ExpressionType.BARCODE_INPUT_DATA_EXPRESSION, Image.builder(null).build());

        AbstractElement.ModifyOperation<?, ?> operation =
                (AbstractElement.ModifyOperation<?, ?>) info.createUpdateExpressionOperation("a.b");

        assertEquals(data, String.valueOf(operation.getValue()));
    }
}
