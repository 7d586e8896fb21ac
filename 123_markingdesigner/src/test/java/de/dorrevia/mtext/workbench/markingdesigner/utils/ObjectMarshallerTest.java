/*
 * Two round trips through ObjectMarshaller. The first builds a marking configuration whose one
 * marking holds one barcode format. It serializes that, drops the XML declaration, wraps the text
 * in an ExtensionConfiguration element and reads it back with deserializeMarkingConfiguration. The
 * second reads one command into a given root object, then checks that the next read without a root
 * returns a new object and leaves the root unchanged.
 */
package de.dorrevia.mtext.workbench.markingdesigner.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicBarcodeLocation;
import de.dorrevia.moms.configuration.extension.stack.marking.model.BarcodeMarkingFormat;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Marking;
import de.dorrevia.moms.configuration.extension.stack.marking.model.MarkingConfiguration;
import de.dorrevia.moms.configuration.extension.stack.marking.model.MarkingFormat;
import de.dorrevia.moms.documentprocessor.operation.barcode.BarcodeMetadata;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class ObjectMarshallerTest {

    @Test
    void savedBarcodeMarkingKeepsItsPlaceAndMetadata() throws Exception {
        BarcodeMarkingFormat format = new BarcodeMarkingFormat();
        format.setName("code");
        format.setPosition(1);
        format.setLength(4);
        BarcodeMetadata metadata = new BarcodeMetadata();
        metadata.setCodeType("CODE128");
        format.setBarcodeMetadata(metadata);
        DynamicBarcodeLocation portrait = new DynamicBarcodeLocation();
        portrait.setPositionX(1234);
        portrait.setPositionY(5678);
        format.setDynamicPageOperationLocationPortrait(portrait);
        // The landscape location is an empty one; only the portrait location's values are checked.
        format.setDynamicPageOperationLocationLandscape(new DynamicBarcodeLocation());
        List<MarkingFormat> formats = new ArrayList<>();
        formats.add(format);
        Marking marking = new Marking();
        marking.setName("OMR");
        marking.setLength(4);
        marking.setMarkingFormats(formats);
        List<Marking> markings = new ArrayList<>();
        markings.add(marking);
        MarkingConfiguration configuration = new MarkingConfiguration();
        configuration.setMarkings(markings);

        // The declaration is removed because it may only open a document, and the text is embedded
        // in a wrapping element below.
        String xml = ObjectMarshaller.serializeMarkingConfiguration(configuration).replaceFirst("<\\?xml[^>]*\\?>", "");
        Element extension = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader("<ExtensionConfiguration>" + xml + "</ExtensionConfiguration>")))
            .getDocumentElement();
        MarkingConfiguration loaded = ObjectMarshaller.deserializeMarkingConfiguration(extension);

        BarcodeMarkingFormat loadedFormat = (BarcodeMarkingFormat) loaded.getMarkings().get(0).getMarkingFormats().get(0);
        assertEquals(1234, loadedFormat.getDynamicPageOperationLocationPortrait().getPositionX());
        assertEquals(5678, loadedFormat.getDynamicPageOperationLocationPortrait().getPositionY());
        // Compared by exact class, so a load that produced some other subtype or supertype would
        // fail.
        assertEquals(DynamicBarcodeLocation.class, loadedFormat.getDynamicPageOperationLocationPortrait().getClass());
        assertEquals("CODE128", loadedFormat.getBarcodeMetadata().getCodeType());
    }

    @Test
    void commandReadIntoAGivenCommandLeavesTheNextReadNew() throws Exception {
        Command first = new Command();
        first.setPosition(1);
        first.setLength(2);
        Command root = new Command();
        // The two-argument form fills root with the first command's values; its return value is
        // not used.
        ObjectMarshaller.deserializeCommand(ObjectMarshaller.serializeCommand(first), root);
        Command second = new Command();
        second.setPosition(5);
        second.setLength(3);

        // The one-argument form must return a fresh Command rather than root, and root must keep
        // position 1 from the earlier read.
        Command read = ObjectMarshaller.deserializeCommand(ObjectMarshaller.serializeCommand(second));

        assertNotSame(root, read);
        assertEquals(1, root.getPosition());
        assertEquals(5, read.getPosition());
    }
}
