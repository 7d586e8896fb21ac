/*
 * Loops over two designer object types, makes a marking format wrapper for each on one shared
 * marking, and checks how many bytes the marking's test value yields for that format.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Marking;
import de.dorrevia.mtext.workbench.markingdesigner.model.BarcodeDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.OutputMarkingDesignerObject;

import org.junit.jupiter.api.Test;

/**
 * A new OMR marking or barcode of the marking designer gets the test value it paints.
 */
class MomsObjectFactoryTest {

    @Test
    void newMarkingFormatsGetTheirTestValue() {
        MarkingWrapper marking = new MarkingWrapper(null, new Marking(), null, false);
        for (Class<?> type : new Class<?>[] { OutputMarkingDesignerObject.class, BarcodeDesignerObject.class }) {
            MarkingFormatWrapper format = MomsObjectFactory.createMarkingFormatWrapper(type, marking, null);

            // The type's name is the failure message, so a failure shows which of the two types it
            // was.
            assertEquals(9, marking.getTestValue().getBytes(format.getMarkingFormat()).length, type.getName());
        }
    }
}
