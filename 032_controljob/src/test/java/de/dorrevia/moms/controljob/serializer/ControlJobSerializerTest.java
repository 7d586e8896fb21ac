/*
 * Round-trips a control job through the serializer's plain and compressed byte-array forms. It
 * checks that the read-back job keeps the target's metadata, control elements and back page
 * reference. It also checks the page's staple setting, dimension, group and each of its four
 * element kinds in order. Unreadable input, either an unclosed XML element or three arbitrary
 * bytes passed to the compressed reader, must end in ControlJobIOException.
 */
package de.dorrevia.moms.controljob.serializer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.moms.controljob.model.Area;
import de.dorrevia.moms.controljob.model.Barcode;
import de.dorrevia.moms.controljob.model.ControlJob;
import de.dorrevia.moms.controljob.model.Metadata;
import de.dorrevia.moms.controljob.model.Page;
import de.dorrevia.moms.controljob.model.PageDimension;
import de.dorrevia.moms.controljob.model.PageReference;
import de.dorrevia.moms.controljob.model.Parameter;
import de.dorrevia.moms.controljob.model.Replace;
import de.dorrevia.moms.controljob.model.Set;
import de.dorrevia.moms.controljob.model.Sheet;
import de.dorrevia.moms.controljob.model.Target;
import de.dorrevia.moms.controljob.model.Text;
import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;
import de.dorrevia.moms.documentprocessor.operation.barcode.BarcodeLocation;
import de.dorrevia.moms.documentprocessor.operation.barcode.BarcodeMetadata;
import de.dorrevia.moms.documentprocessor.operation.replace.ReplaceMetadata;
import de.dorrevia.moms.documentprocessor.operation.targetarea.ChangeFontOperation;
import de.dorrevia.moms.documentprocessor.operation.targetarea.IntersectionType;

import java.awt.Color;
import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ControlJobSerializerTest
{
    /**
     * The fixture has one target, T1, with a KW_CUSTOMER metadata entry, a Set and a Sheet, plus
     * page P1 carrying a text, a barcode, a replace and an area element, and a bare page P2.
     */
    private static ControlJob controlJob()
    {
        ControlJob job = new ControlJob();
        Target target = new Target("T1");
        Metadata metadata = new Metadata();
        metadata.getParameters().add(new Parameter("KW_CUSTOMER", "4711"));
        target.setMetadata(metadata);
        target.getControlElements().add(new Set("KW_MEDIUM", "PRINT"));
        // The second reference names target T1 explicitly, so the round trip must keep a page
        // reference's target id, which assertSameJob checks.
        target.getControlElements().add(new Sheet(new PageReference("P1"), new PageReference("T1", "P2")));
        job.getTargets().add(target);

        Page page = new Page("P1", 0, Page.PRN_MODE_TWOSIDED, Page.ORI_PORTRAIT, Page.STAP_ON, 0, PageDimension.A4, "G");
        PageOperationLocation location = new PageOperationLocation();
        location.setPositionX(20);
        location.setZOrder(1);
        // The non-ASCII text and the red colour are compared after reading back, so character
        // encoding and colour must both survive serialization.
        page.getControlElements().add(new Text(location, "Arial", 10, 0, "Grüße", 0, 0, Color.RED));
        BarcodeMetadata barcodeMetadata = new BarcodeMetadata();
        barcodeMetadata.setCodeType("QRCODE");
        // The input bytes are compared with assertArrayEquals, because array equals compares
        // identity, not content.
        page.getControlElements().add(new Barcode(barcodeMetadata, new BarcodeLocation(), new byte[] {1, 2, 3}, "data"));
        page.getControlElements().add(new Replace("T1", new ReplaceMetadata("a", "b", ReplaceMetadata.REPLACE_OVERWRITE), "P"));
        page.getControlElements().add(new Area(new ChangeFontOperation(new Rectangle(1, 2, 30, 40), IntersectionType.FULL, "Courier", 12, 1, Color.BLUE)));
        job.getPages().add(page);
        // P2 has only an id, and the sheet's back reference points to it, so it must be present
        // after reading back.
        job.getPages().add(new Page("P2"));
        return job;
    }

    /**
     * Most checks compare against fixed values; only the number of page elements and their classes
     * are taken from the expected job.
     */
    private static void assertSameJob(ControlJob expected, ControlJob actual)
    {
        Target target = actual.getTargets().get(0);
        assertEquals("T1", target.getTargetId());
        assertEquals("4711", target.getMetadata().getParameters().get(0).getValue());
        assertEquals("PRINT", ((Set) target.getControlElements().get(0)).getValue());
        assertEquals("T1", ((Sheet) target.getControlElements().get(1)).getBackPageRef().getTargetId());

        Page expectedPage = expected.getPages().get(0);
        Page page = actual.getPages().get(0);
        assertEquals(2, actual.getPages().size());
        assertEquals(Page.STAP_ON, page.getStaple());
        assertEquals(PageDimension.A4, page.getPageDimension());
        assertEquals("G", page.getPageGroupName());
        assertEquals(expectedPage.getControlElements().size(), page.getControlElements().size());
        for (int i = 0; i < page.getControlElements().size(); i++)
        {
            // Classes are compared index by index, so a reordering of elements on the page would
            // fail here.
            assertEquals(expectedPage.getControlElements().get(i).getClass(), page.getControlElements().get(i).getClass());
        }
        Text text = (Text) page.getControlElements().get(0);
        assertEquals("Grüße", text.getText());
        assertEquals(Color.RED, text.getTextColor());
        assertEquals(Integer.valueOf(1), text.getTextLocation().getZOrder());
        assertArrayEquals(new byte[] {1, 2, 3}, ((Barcode) page.getControlElements().get(1)).getInputData());
        assertEquals("T1", ((Replace) page.getControlElements().get(2)).getTargetId());
        // The area's operation comes back typed by its interface and is cast to
        // ChangeFontOperation to read its rectangle, colour and intersection type.
        ChangeFontOperation changeFont = (ChangeFontOperation) ((Area) page.getControlElements().get(3)).getTargetRectangleOperation();
        assertEquals(new Rectangle(1, 2, 30, 40), changeFont.getTargetRectangle());
        assertEquals(Color.BLUE, changeFont.getTextColor());
        assertEquals(IntersectionType.FULL, changeFont.getIntersectionType());
    }

    @Test
    void writesAndReadsBackAControlJob() throws Exception
    {
        ControlJob job = controlJob();
        ControlJobSerializer serializer = new ControlJobSerializer();

        // The bytes from persistControlJobToArray go straight into loadControlJobFromArray, with
        // no file or stream in between.
        assertSameJob(job, serializer.loadControlJobFromArray(serializer.persistControlJobToArray(job)));
    }

    @Test
    void writesAndReadsBackACompressedControlJob() throws Exception
    {
        ControlJob job = controlJob();
        ControlJobSerializer serializer = new ControlJobSerializer();

        assertSameJob(job, serializer.loadCompressedControlJobFromArray(serializer.persistCompressedControlJobToArray(job)));
    }

    @Test
    void unreadableInputIsAControlJobIOException() throws Exception
    {
        ControlJobSerializer serializer = new ControlJobSerializer();

        // The start tag is never closed, so parsing fails; the test expects the serializer to wrap
        // that failure in its own exception type.
        assertThrows(ControlJobIOException.class, () -> serializer.loadControlJobFromArray("<control-job>".getBytes(StandardCharsets.UTF_8)));
        assertThrows(ControlJobIOException.class, () -> serializer.loadCompressedControlJobFromArray(new byte[] {1, 2, 3}));
    }
}
