/*
 * Checks that getFirstCollectMarkingVal returns null for the marking "AB$1" with 2 as its second
 * argument.
 */
package de.dorrevia.moms.configuration.validator.stack.marking;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MarkingValidatorTest {

    @Test
    void unclosedNumericSectionMakesFirstCollectValueInvalid() {
        assertNull(MarkingValidator.getFirstCollectMarkingVal("AB$1", 2));
    }
}
