/*
 * Two tests build modifications in memory and check them through the designer objects' wrappers
 * and the marshaller. The first places a change font and a move area with setBounds and edits them
 * through their property sources. It then reads the operation the wrapper exposes, serializes both
 * modifications, wraps the output in an ExtensionConfiguration element, parses it back and
 * compares. The second clones a move area whose handler has a stack owner and checks which wrapper
 * each target holds. A single SWT display, opened once before all tests and disposed after them,
 * is shared by both.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DocumentModifierExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicChangeFontOperation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicMoveAreaOperation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicRectangle;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.Modification;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.documentprocessor.operation.targetarea.ChangeFontOperation;
import de.dorrevia.moms.documentprocessor.operation.targetarea.IntersectionType;
import de.dorrevia.moms.documentprocessor.operation.targetarea.MoveAreaOperation;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.markingdesigner.XvfbDisplay;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ExtensionOwner;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.model.property.ChangeFontPropertySource;
import de.dorrevia.mtext.workbench.markingdesigner.model.property.MoveAreaPropertySource;
import de.dorrevia.mtext.workbench.markingdesigner.utils.ObjectMarshaller;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * A change font and a move area, made as the designer makes them, placed by a drag and set in
 * Properties, keep their place and settings in the designer and in the saved configuration, and a
 * copied move area keeps its own target. The designer's units follow the SWT display's resolution,
 * so the tests start Xvfb.
 */
class ModificationDesignerObjectTest {

    /**
     * Sets the name "M" on the given modification before wrapping it. It is also applied to the
     * read-back modifications, so every wrapper in the tests is built the same way.
     */
    private static ModificationWrapper wrap(Modification modification) {
        modification.setName("M");
        return new ModificationWrapper(null, modification, null, false);
    }

    /**
     * Shared by all tests of the class; it stays null when the assumption in XvfbDisplay.open
     * skips them.
     */
    private static Display swt;

    @BeforeAll
    static void startDisplay() throws Exception {
        swt = XvfbDisplay.open();
    }

    @AfterAll
    static void disposeDisplay() {
        // Null when opening was skipped or failed, so there is nothing to dispose.
        if (swt != null) {
            swt.dispose();
        }
    }

    @Test
    void placedAndSetModificationsAreShownSavedAndReadBack() throws Exception {
        Modification font = new Modification();
        font.setTargetRectangleOperation(new DynamicChangeFontOperation(new DynamicRectangle(), IntersectionType.FULL));
        ChangeFontDesignerObject fontObject = new ChangeFontDesignerObject(null, wrap(font), 1, 1.0);
        // Bounds are given in pixels and become internal units at 750 per pixel under this
        // display: y 192 gives 144000, width 48 gives 36000 and height 24 gives 18000, as asserted
        // below.
        fontObject.setBounds(new Rectangle(96, 192, 48, 24), false, true, true);
        ChangeFontPropertySource fontProperties = new ChangeFontPropertySource(null, fontObject);
        // A fresh change font has an empty description, not null.
        assertEquals("", fontProperties.getPropertyValue("description"));
        fontProperties.setPropertyValue("font_name", "Serif");
        fontProperties.setPropertyValue("font_size", "14");
        // Setting position_x after the drag overrides the x that the bounds gave, so the rectangle
        // starts at 60000 instead of 96 times 750, which is 72000.
        fontProperties.setPropertyValue("position_x", new UnitValue(60000, UnitValue.INTERNAL));

        Modification move = new Modification();
        move.setTargetRectangleOperation(new DynamicMoveAreaOperation(new DynamicRectangle(), IntersectionType.FULL, 20000, 20000));
        MoveAreaDesignerObject moveObject = new MoveAreaDesignerObject(null, wrap(move), 1, 1.0);
        moveObject.setBounds(new Rectangle(0, 96, 96, 96), false, true, true);
        // Only translate_y is set here; translate_x keeps the 20000 given to the operation's
        // constructor, which the read-back checks.
        new MoveAreaPropertySource(null, moveObject).setPropertyValue("translate_y", new UnitValue(5000, UnitValue.INTERNAL));

        // The wrapper's operation is a ChangeFontOperation rather than the stored dynamic one, and
        // it reflects both the drag and the property edits.
        ChangeFontOperation shown = (ChangeFontOperation) fontObject.getModificationWrapper().getOperation();
        assertEquals(new java.awt.Rectangle(60000, 144000, 36000, 18000), shown.getTargetRectangle());
        assertEquals("Serif", shown.getFontName());

        DocumentModifierExtensionConfiguration configuration = new DocumentModifierExtensionConfiguration();
        configuration.getModifications().add(font);
        configuration.getModifications().add(move);
        // The XML declaration is removed because one may only stand at the very start of a
        // document, and this text gets embedded inside another element below.
        String xml = ObjectMarshaller.serializeDocModifierConfiguration(configuration).replaceFirst("<\\?xml[^>]*\\?>", "");
        // deserializeDocModifierConfiguration is handed an ExtensionConfiguration element, so the
        // serialized text is wrapped in one to match.
        DocumentModifierExtensionConfiguration loaded = ObjectMarshaller.deserializeDocModifierConfiguration(
            DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<ExtensionConfiguration>" + xml + "</ExtensionConfiguration>")))
                .getDocumentElement());

        // Modifications come back in the order they were added: font first, move area second.
        ChangeFontOperation loadedFont = (ChangeFontOperation) wrap(loaded.getModifications().get(0)).getOperation();
        assertEquals(shown.getTargetRectangle(), loadedFont.getTargetRectangle());
        // The font size set as the string "14" is stored as 14000, that is, times 1000.
        assertEquals(14000, loadedFont.getFontSize());
        MoveAreaOperation loadedMove = (MoveAreaOperation) wrap(loaded.getModifications().get(1)).getOperation();
        // Bounds (0, 96, 96, 96) times 750 give (0, 72000, 72000, 72000); no property overrode
        // them.
        assertEquals(new java.awt.Rectangle(0, 72000, 72000, 72000), loadedMove.getTargetRectangle());
        assertEquals(20000, loadedMove.getTranslateX());
        assertEquals(5000, loadedMove.getTranslateY());
    }

    @Test
    void copiedMoveAreaGetsATargetOfItsOwn() {
        Stack stack = new Stack();
        stack.setName("Letters");
        // Unlike the first test, the object is created with a handler whose owner is the stack
        // Letters.
        MomsConfigurationHandler handler = new MomsConfigurationHandler(null);
        handler.changeOwner(new ExtensionOwner(handler, stack));
        Modification move = new Modification();
        move.setTargetRectangleOperation(new DynamicMoveAreaOperation(new DynamicRectangle(), IntersectionType.FULL, 20000, 20000));
        MoveAreaDesignerObject original = new MoveAreaDesignerObject(handler, wrap(move), 1, 1.0);

        // the designer's paste works on such a copy
        MoveAreaDesignerObject copy = (MoveAreaDesignerObject) original.clone();

        // Checked by identity: the copy's target refers to the copy's own wrapper and the
        // original's target still refers to the original's, so the clone does not leave both
        // targets on one wrapper.
        assertSame(copy.getModificationWrapper(), copy.getTarget().getModificationWrapper());
        assertSame(original.getModificationWrapper(), original.getTarget().getModificationWrapper());
        // The copied wrapper still carries the translate_x of 20000 from the original
        // modification.
        assertEquals(20000, ((MoveAreaOperation) copy.getModificationWrapper().getOperation()).getTranslateX());
    }
}
