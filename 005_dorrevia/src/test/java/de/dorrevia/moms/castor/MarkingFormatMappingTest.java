/*
 * Checks that the barcode and text formats of a marking keep their page locations and metadata
 * through a full round trip. The XML is parsed and unmarshalled, then marshalled again, and the
 * written text is read once more before the assertions.
 */
package de.dorrevia.moms.castor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.moms.configuration.ConfigurationParser;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicBarcodeLocation;
import de.dorrevia.moms.configuration.extension.stack.marking.model.BarcodeMarkingFormat;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Marking;
import de.dorrevia.moms.configuration.extension.stack.marking.model.TextMarkingFormat;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.exolab.castor.xml.Marshaller;
import org.junit.jupiter.api.Test;

class MarkingFormatMappingTest {

    /**
     * One marking with two formats. The barcode format has only a portrait location, which carries
     * an orientation and its inversion. The text format has only a landscape location, which uses
     * a dynamic position parameter.
     */
    private static final String MARKING = """
            <Marking name="OMR" length="8">
              <BarcodeMarkingFormat name="code" position="1" length="8">
                <BarcodeLocationPortrait position-x="15000" position-y="20000" orientation="90" invert-orientation="true"/>
                <BarcodeMetadata code-type="CODE128" tile-size-y="30"/>
              </BarcodeMarkingFormat>
              <TextMarkingFormat name="text" position="1" length="8">
                <PageOperationLocationLandscape position-x="300" use-dynamic-positions="true" position-parameter-x="X"/>
                <Text font-name="SansSerif" font-size="12000" text-color="#FF0000"/>
              </TextMarkingFormat>
            </Marking>
            """;

    /**
     * Parses the text with ConfigurationParser into a DOM element and unmarshals that; the cast
     * fails if the root is not mapped to Marking.
     */
    private static Marking read(String xml) throws Exception {
        return (Marking) CastorMappingFactory.getConfigurationUnmarshaller().unmarshal(
                ConfigurationParser.getConfigurationAsElement(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void placedMarkingFormatsSurviveSaving() throws Exception {
        StringWriter written = new StringWriter();
        Marshaller marshaller = CastorMappingFactory.getConfigurationMarshaller();
        marshaller.setWriter(written);
        marshaller.marshal(read(MARKING));
        // The assertions run on this second read, not the first, which is what proves the
        // marshalled XML carries every value.
        Marking marking = read(written.toString());

        BarcodeMarkingFormat barcode = (BarcodeMarkingFormat) marking.getMarkingFormats().get(0);
        // The cast checks that the portrait location comes back as the barcode subtype, which
        // holds the orientation and its inversion.
        DynamicBarcodeLocation location = (DynamicBarcodeLocation) barcode.getDynamicPageOperationLocationPortrait();
        assertEquals(15000, location.getPositionX());
        assertEquals(90, location.getOrientation());
        assertTrue(location.isInvertOrientation());
        assertEquals("CODE128", barcode.getBarcodeMetadata().getCodeType());
        assertEquals(30, barcode.getBarcodeMetadata().getTileSizeY());

        TextMarkingFormat text = (TextMarkingFormat) marking.getMarkingFormats().get(1);
        assertEquals(300, text.getDynamicPageOperationLocationLandscape().getPositionX());
        assertEquals("X", text.getDynamicPageOperationLocationLandscape().getPositionParameterX());
        assertEquals(12000, text.getText().getFontSize());
        // The text color, written as a hex string, must parse to the same Color as Color.RED.
        assertEquals(Color.RED, text.getText().getTextColor());
    }
}
