/*
 * Tests the input verifier of SwingDateFieldComponent on three texts that differ only in how many
 * year digits they have.
 */
package de.dorrevia.mtext.editor.device.swing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.MessageFormat;

import org.junit.jupiter.api.Test;

/**
 * The date field's input check when the user leaves the field, under the default pattern
 * "dd.MM.yy".
 */
class SwingDateFieldComponentTest {

    @Test
    void leavingTheFieldChecksTheYearDigits() {
        SwingDateFieldComponent field = new SwingDateFieldComponent(null);
        // The invalid-date message is set up front, so a failed check has a message format to use.
        field.setInvalidDateFormatMessage(new MessageFormat("{0} does not match {1}"));

        field.setText("31.12.24");
        // verify is called directly, so no focus change is needed; two and four year digits pass,
        // three don't.
        assertTrue(field.getInputVerifier().verify(field));
        field.setText("31.12.2024");
        assertTrue(field.getInputVerifier().verify(field));
        field.setText("31.12.024");
        assertFalse(field.getInputVerifier().verify(field));
    }
}
