/*
 * Builds the numeric validation script of a PDF text field under a US format locale and checks its
 * comparison text. The previous format locale is put back afterwards.
 */
package de.dorrevia.mtext.tonic.format.intermediate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.format.extensions.iforms.components.EEventType;
import de.dorrevia.mtext.format.extensions.iforms.components.Textfield;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The validation scripts of PDF form fields.
 */
class AcrobatJsHelperTest {

    /** A number field that must be at most 10000, in an English locale. */
    @Test
    void numericLimitIsAPlainNumberInTheScript() {
        // Only the FORMAT category is saved and changed, and finally restores it.
        Locale previous = Locale.getDefault(Locale.Category.FORMAT);
        Locale.setDefault(Locale.Category.FORMAT, Locale.US);
        try {
            Textfield field = new Textfield(0, 0, "amount");
            // Sets the rule LESS_OR_EQUAL 10000 with the message too big.
            AcrobatJsHelper.assignNumericValidation(field, DataNodeValidation.ValidationOperator.LESS_OR_EQUAL,
                    new ValidationValue[] {new ValidationValue(10000L)}, false, "too big");

            String script = field.getEvents().get(EEventType.ON_VALIDATE).getJsSource();
            // The script tests for the violating case, v > 10000, with the limit written as a
            // plain 10000.
            assertTrue(script.contains("if(v > 10000)"), script);
        } finally {
            Locale.setDefault(Locale.Category.FORMAT, previous);
        }
    }
}
