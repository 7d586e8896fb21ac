/*
 * Feeds a hand-built barcode object through the structured-field processor and checks the single
 * clip rectangle it sets on the painter. The object area is made larger than the barcode's own
 * extent, so the expected clip shows which of the two the handler uses. AFPProcessor walks the
 * field list in order and hands each field to PaintBarCodeObjectSFHandler, which paints through a
 * proxy that records only setClipRect calls.
 */
package de.dorrevia.mtext.afpbox.paint.bcoca;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.iterators.IteratorToSFIteratorAdapter;
import de.dorrevia.mtext.afpbox.triplets.parsed.DescriptorPositionTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.awt.geom.Rectangle2D;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PaintBarCodeObjectSFHandlerTest
{
    @Test
    void barCodeIsClippedToTheExtentOfItsDescriptor() throws Exception
    {
        ObjectAreaDescriptor obd = new ObjectAreaDescriptor();
        obd.mDescriptorPositionTriplet = new DescriptorPositionTriplet(1);
        // 14400 units per ten inches is 1440 per inch, the same unit base the barcode data uses,
        // so both sizes can be compared directly.
        obd.mMeasurementUnitsTriplet = new MeasurementUnitsTriplet(UnitBase.TEN_INCHES, UnitBase.TEN_INCHES, 14400, 14400);
        // At 2000 x 1000 the area is larger than the 600 x 300 barcode extent, so a clip of 600 x
        // 300 can only come from the barcode's extent.
        obd.mObjectAreaSizeTriplet = new ObjectAreaSizeTriplet(2000, 1000);
        // Units 1440 per inch, extent 600 x 300, Code 39, everything else left to the defaults.
        byte[] bdd = {0, 0, 0x38, 0x40, 0x38, 0x40, 0x02, 0x58, 0x01, 0x2C, 0, 0, 0x01, 0, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1, (byte) 0xFF, (byte) 0xFF};
        TripletContext context = new TripletContext();
        // Fields in stream order from begin to end; two carry raw payloads (bdd and six data
        // bytes), and the area descriptor and position are serialized with the same context the
        // processor later reads them with.
        List<StructuredField> fields = Arrays.asList(
                new StructuredField(0xD3A8EB), new StructuredField(0xD3A8C7),
                obd.toRawStructuredField(context), new ObjectAreaPosition().toRawStructuredField(context),
                new StructuredField(0xD3A6EB, 0, null, bdd), new StructuredField(0xD3A9C7),
                new StructuredField(0xD3EEEB, 0, null, new byte[] {0, 0, 10, 0, 10, 0x5C}), new StructuredField(0xD3A9EB));

        List<Rectangle2D> clips = new ArrayList<>();
        // The proxy records the argument of every setClipRect call and ignores every other painter
        // call by returning null.
        AFPBoxPainter painter = (AFPBoxPainter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AFPBoxPainter.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setClipRect"))
                        clips.add((Rectangle2D) args[0]);
                    return null;
                });
        new AFPProcessor(IteratorToSFIteratorAdapter.fromIterable(fields), context)
                .processObject(new PaintBarCodeObjectSFHandler(painter, new AFPPaintContext(240)));

        // Comparing whole lists also requires exactly one setClipRect call, not just a matching
        // one.
        assertEquals(Arrays.asList(new Rectangle2D.Double(0, 0, 600, 300)), clips);
    }
}
