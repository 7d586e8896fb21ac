/*
 * Checks how String2Select turns a condition string into a select: a comparison becomes a binary
 * condition and an is null test a unary one.
 */
package de.dorrevia.moms.mdo.configuration.model.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.moms.mdo.configuration.model.common.BinaryCondition;
import de.dorrevia.moms.mdo.configuration.model.common.UnaryCondition;

import jakarta.xml.bind.JAXBElement;

import org.junit.jupiter.api.Test;

class String2SelectTest {

    @Test
    void conditionOnAnOrderFieldIsASingleCondition() throws Exception {
        // The conditions list holds JAXBElement wrappers, so the bound class is read from
        // getDeclaredType rather than from the list entry itself.
        JAXBElement<?> condition = (JAXBElement<?>) String2Select.getSelect("ordernumber = 'A1'").getConditions().get(0);

        assertEquals(BinaryCondition.class, condition.getDeclaredType());
    }

    @Test
    void isNullOnANameContainingInIsAUnaryCondition() throws Exception {
        // The parameter name printdate contains the letters in; the last assertion checks it comes
        // through whole.
        JAXBElement<?> condition = (JAXBElement<?>) String2Select.getSelect("printdate is null").getConditions().get(0);

        assertEquals(UnaryCondition.class, condition.getDeclaredType());
        assertEquals("printdate", ((UnaryCondition) condition.getValue()).getParameterName());
    }
}
