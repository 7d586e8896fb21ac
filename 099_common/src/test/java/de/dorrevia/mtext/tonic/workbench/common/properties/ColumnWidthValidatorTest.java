package de.dorrevia.mtext.tonic.workbench.common.properties;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * A relative column width shown with a comma decimal separator, as the column width editor shows
 * "12.5%" where the separator is ',', passes validation.
 */
class ColumnWidthValidatorTest {

	@Test
	void percentWithCommaDecimalIsValid() {
		assertNull(new ColumnWidthValidator().isValid("12,5%"));
	}
}
