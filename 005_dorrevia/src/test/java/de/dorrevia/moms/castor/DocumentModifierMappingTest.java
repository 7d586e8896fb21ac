/*
 * Checks that document modifier and image extension configurations come back unchanged after the
 * Castor marshaller from CastorMappingFactory writes them to XML and its unmarshaller reads them
 * again. The first test builds three modifications, each with a different target rectangle
 * operation, marshals them into a string and checks the read-back fields by position. The second
 * test embeds the written image configuration in a StackExtension element. It then reads it out of
 * that extension's ExtensionConfiguration, which is where a saved stack extension holds it.
 */
package de.dorrevia.moms.castor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.moms.configuration.AnyNodeToElement;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DocumentModifierExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DrawImageDynamicMetadata;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicChangeFontOperation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicHideAreaOperation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicMoveAreaOperation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicPageOperationLocation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicRectangle;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicTargetRectangleOperation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.ImageExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.Modification;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.PageOrientation;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.util.pageposition.PagePositionConfiguration;
import de.dorrevia.moms.documentprocessor.operation.targetarea.IntersectionType;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import org.exolab.castor.xml.Marshaller;
import org.junit.jupiter.api.Test;

class DocumentModifierMappingTest {

    /**
     * Places the operation's rectangle at x with fixed y 2000, width 30000 and height 4000, and
     * names the modification after x, so x tells the modifications apart: x 2 gives Modification2
     * with its rectangle at x 2. Every modification starts with orientation BOTH.
     */
    private static Modification modification(DynamicTargetRectangleOperation operation, int x) {
        operation.getDynamicTargetRectangle().setBounds(x, 2000, 30000, 4000);
        Modification modification = new Modification();
        modification.setName("Modification" + x);
        modification.setPageOrientation(PageOrientation.BOTH);
        modification.setTargetRectangleOperation(operation);
        return modification;
    }

    @Test
    void savedModificationsReadBack() throws Exception {
        // The font operation's values are asserted one by one after reading. The negative size
        // difference checks that a sign survives the text form.
        DynamicChangeFontOperation font = new DynamicChangeFontOperation(new DynamicRectangle(), IntersectionType.FULL);
        font.setFontName("Serif");
        font.setFontSize(10000);
        font.setFontSizeDiff(-2000);
        font.setFontStyle(1);
        font.setAdjustLineSpacing(false);
        font.setTextColor(new Color(0x1E90FF));
        // The two 20000 arguments are the translation. Only translateX is asserted, together with
        // the Y parameter name and both dynamic flags.
        DynamicMoveAreaOperation move = new DynamicMoveAreaOperation(new DynamicRectangle(), IntersectionType.FULL, 20000, 20000);
        move.setUseDynamicParameters(true);
        move.setTranslateParameterX("DX");
        move.setTranslateParameterY("DY");
        // Dynamic parameters are switched on for the rectangle as well as for the operation, so
        // the read-back checks each of the two flags separately.
        move.getDynamicTargetRectangle().setUseDynamicParameters(true);
        move.getDynamicTargetRectangle().setSizeParameterHeight("H");
        DocumentModifierExtensionConfiguration configuration = new DocumentModifierExtensionConfiguration();
        configuration.getModifications().add(modification(font, 1));
        configuration.getModifications().add(modification(new DynamicHideAreaOperation(new DynamicRectangle(), IntersectionType.PARTIAL), 2));
        configuration.getModifications().add(modification(move, 3));
        // Index 1 is the hide modification. Moving it off the helper's BOTH lets the later check
        // prove that orientation is stored per modification.
        configuration.getModifications().get(1).setPageOrientation(PageOrientation.LANDSCAPE);

        StringWriter written = new StringWriter();
        Marshaller marshaller = CastorMappingFactory.getConfigurationMarshaller();
        marshaller.setWriter(written);
        // Marshalling into a StringWriter keeps the XML in memory, so it can be fed straight to
        // the unmarshaller.
        marshaller.marshal(configuration);
        DocumentModifierExtensionConfiguration read = (DocumentModifierExtensionConfiguration)
                CastorMappingFactory.getConfigurationUnmarshaller().unmarshal(new StringReader(written.toString()));

        // Reading by index relies on the modifications coming back in the order they were added.
        DynamicChangeFontOperation readFont = (DynamicChangeFontOperation) read.getModifications().get(0).getTargetRectangleOperation();
        assertEquals("Modification1", read.getModifications().get(0).getName());
        assertEquals(PageOrientation.BOTH, read.getModifications().get(0).getPageOrientation());
        // The expected plain Rectangle's equals decides this comparison, so only position and size
        // are checked here.
        assertEquals(new Rectangle(1, 2000, 30000, 4000), readFont.getDynamicTargetRectangle());
        assertEquals("Serif", readFont.getFontName());
        assertEquals(10000, readFont.getFontSize());
        assertEquals(-2000, readFont.getFontSizeDiff());
        assertEquals(1, readFont.getFontStyle());
        assertFalse(readFont.getAdjustLineSpacing());
        assertEquals(new Color(0x1E90FF), readFont.getTextColor());
        DynamicHideAreaOperation readHide = (DynamicHideAreaOperation) read.getModifications().get(1).getTargetRectangleOperation();
        assertEquals(PageOrientation.LANDSCAPE, read.getModifications().get(1).getPageOrientation());
        assertEquals(IntersectionType.PARTIAL, readHide.getIntersectionType());
        assertEquals(2, readHide.getDynamicTargetRectangle().x);
        DynamicMoveAreaOperation readMove = (DynamicMoveAreaOperation) read.getModifications().get(2).getTargetRectangleOperation();
        assertEquals(20000, readMove.getTranslateX());
        assertEquals("DY", readMove.getTranslateParameterY());
        assertTrue(readMove.getUseDynamicParameters());
        assertTrue(readMove.getDynamicTargetRectangle().getUseDynamicParameters());
        assertEquals("H", readMove.getDynamicTargetRectangle().getSizeParameterHeight());
    }

    @Test
    void savedImageReadsBack() throws Exception {
        ImageExtensionConfiguration configuration = new ImageExtensionConfiguration();
        configuration.setDrawImageDynamicMetadata(new DrawImageDynamicMetadata());
        configuration.getDrawImageDynamicMetadata().setUrl("mtx://P/moms/a.png");
        configuration.setDrawImageDynamicLocationLandscape(new DynamicPageOperationLocation());
        configuration.setDrawImageDynamicLocationPortrait(new DynamicPageOperationLocation());
        configuration.getDrawImageDynamicLocationPortrait().setPositionX(284250);
        configuration.setPagePositionConfiguration(new PagePositionConfiguration());
        configuration.getPagePositionConfiguration().getFixPositions().add(1);

        StringWriter written = new StringWriter();
        Marshaller marshaller = CastorMappingFactory.getConfigurationMarshaller();
        marshaller.setWriter(written);
        // The XML declaration is suppressed because the output is pasted inside another element
        // below, where a declaration would make the text malformed XML.
        marshaller.setSupressXMLDeclaration(true);
        marshaller.marshal(configuration);
        // read back as the designer and the validator do: from the saved extension's ExtensionConfiguration
        StackExtension extension = (StackExtension) CastorMappingFactory.getConfigurationUnmarshaller().unmarshal(
                new StringReader("<StackExtension><ExtensionConfiguration>" + written + "</ExtensionConfiguration></StackExtension>"));
        // The content of the extension's ExtensionConfiguration is turned into a DOM element, and
        // its first ImageExtensionConfiguration descendant is unmarshalled on its own.
        ImageExtensionConfiguration read = (ImageExtensionConfiguration) CastorMappingFactory.getConfigurationUnmarshaller().unmarshal(
                AnyNodeToElement.getElement(extension.getExtensionConfiguration()).getElementsByTagName("ImageExtensionConfiguration").item(0));

        assertEquals("mtx://P/moms/a.png", read.getDrawImageDynamicMetadata().getUrl());
        assertEquals(284250, read.getDrawImageDynamicLocationPortrait().getPositionX());
        // List equality compares elements, so this also checks that the fix position comes back as
        // the Integer 1.
        assertEquals(List.of(1), read.getPagePositionConfiguration().getFixPositions());
    }
}
