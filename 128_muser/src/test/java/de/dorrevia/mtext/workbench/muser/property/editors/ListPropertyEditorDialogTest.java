package de.dorrevia.mtext.workbench.muser.property.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A row added to a list attribute starts with the default value of the list's type; type 5 holds
 * currency amounts, which are Doubles.
 */
class ListPropertyEditorDialogTest
{
	@Test
	void aNewRowOfACurrencyListStartsAsADouble()
	{
		assertEquals(Double.valueOf(0.0), new ListPropertyEditorDialog(null, 5, new Object[0], "Rates").getNewValue());
	}
}
