/*
 * Checks that a CSRF token validates only for the login id it was made for.
 */
package de.dorrevia.mtext.tonic.servlet;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CSRFUtilTest
{
	@Test
	void tokenHoldsOnlyForItsUser() throws Exception
	{
		String token = CSRFUtil.createCSRF("alice");
		assertDoesNotThrow(() -> CSRFUtil.validateCSRF(token, "alice"));
		assertThrows(CSRFUtil.CSRFValidationException.class, () -> CSRFUtil.validateCSRF(token, "bob"));
		// A token without a dot counts as malformed, not as invalid.
		assertThrows(CSRFUtil.CSRFException.class, () -> CSRFUtil.validateCSRF("no token", "alice"));
	}
}
