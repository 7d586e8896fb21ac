/*
 * Tests that page operation classes keep their state when copied. The first test sets a few
 * non-default fields on a barcode location and on barcode metadata, clones both, and compares the
 * copies by their toString output, so these checks cover only the fields that toString prints. The
 * second test writes a ChangeFontOperation to bytes with Java object serialisation, reads it back,
 * and compares the two objects the same way.
 */
package de.dorrevia.moms.documentprocessor.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.moms.documentprocessor.operation.barcode.BarcodeLocation;
import de.dorrevia.moms.documentprocessor.operation.barcode.BarcodeMetadata;
import de.dorrevia.moms.documentprocessor.operation.targetarea.ChangeFontOperation;
import de.dorrevia.moms.documentprocessor.operation.targetarea.IntersectionType;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class PageOperationTest
{
    @Test
    void barcodeLocationAndMetadataCloneEveryField()
    {
        BarcodeLocation location = new BarcodeLocation();
        location.setInvertOrientation(true);
        location.setPositionX(15);
        location.setZOrder(2);
        BarcodeMetadata metadata = new BarcodeMetadata();
        metadata.setCodeType("QRCODE");
        metadata.setTransparent(true);
        metadata.setTileSizeY(4);

        // Calling clone through the PageOperationLocation type checks that the copy still has the
        // BarcodeLocation runtime class.
        PageOperationLocation locationClone = ((PageOperationLocation) location).clone();
        BarcodeMetadata metadataClone = metadata.clone();

        // assertNotSame rules out a clone that just returns this, which would make the toString
        // comparison pass trivially.
        assertNotSame(location, locationClone);
        assertTrue(locationClone instanceof BarcodeLocation);
        assertEquals(location.toString(), locationClone.toString());
        assertNotSame(metadata, metadataClone);
        assertEquals(metadata.toString(), metadataClone.toString());
    }

    @Test
    void pageOperationsAreSerializable() throws Exception
    {
        // The rectangle is x 1, y 2, width 30, height 40; the remaining arguments are the
        // intersection type, a font name, two ints and a colour, and all of them have to survive
        // the round trip.
        PageOperation operation = new ChangeFontOperation(new Rectangle(1, 2, 30, 40), IntersectionType.PARTIAL, "Arial", 12, 1, Color.RED);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before its bytes are read, which flushes everything
        // ObjectOutputStream has buffered.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(operation);
        }
        Object copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
        {
            copy = in.readObject();
        }

        // The copy is a new object, so matching toString output shows that each printed field came
        // back intact.
        assertEquals(operation.toString(), copy.toString());
    }
}
