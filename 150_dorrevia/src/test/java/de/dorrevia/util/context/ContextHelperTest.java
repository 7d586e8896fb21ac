/*
 * Checks the static value rules of ContextHelper: ${name} variables from prefixed or dotted system
 * properties, booleans as words or numbers, and file URLs with a Windows drive.
 */
package de.dorrevia.util.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The value rules every context applies: variables, booleans and file URLs.
 */
class ContextHelperTest {

	@Test
	void variablesResolveFromPrefixedPropertiesDottedPropertiesAndEnvironment() {
		// Set with the dorrevia.env. prefix but referenced as ${helpertestroot}; the finally block
		// clears it so later tests see no leftover.
		System.setProperty("dorrevia.env.helpertestroot", "/opt/kw");
		try {
			assertEquals("/opt/kw/ini", ContextHelper.resolveEnvVars("${helpertestroot}/ini"));
			assertEquals(System.getProperty("user.home") + "!", ContextHelper.resolveEnvVars("${user.home}!"));
			// An unknown name and an unclosed "${" are both returned unchanged.
			assertEquals("${helpertestunknown}x", ContextHelper.resolveEnvVars("${helpertestunknown}x"));
			assertEquals("a${b", ContextHelper.resolveEnvVars("a${b"));
		} finally {
			System.clearProperty("dorrevia.env.helpertestroot");
		}
	}

	@Test
	void booleansAcceptWordsAndNumbers() throws Exception {
		assertTrue(ContextHelper.convertToBoolean(" Yes "));
		assertFalse(ContextHelper.convertToBoolean("false"));
		assertFalse(ContextHelper.convertToBoolean("0"));
		// Besides 0 being false, -1 is accepted as true.
		assertTrue(ContextHelper.convertToBoolean("-1"));
		assertThrows(ContextBooleanFormatException.class, () -> ContextHelper.convertToBoolean("maybe"));
	}

	@Test
	void windowsFileUrlsBecomeValidUrls() {
		assertEquals("file:///C:/kw/kwcontext.ini", ContextHelper.convertUrlString("file:C:/kw/kwcontext.ini"));
		assertEquals("file:///C:/kw/kwcontext.ini", ContextHelper.convertUrlString("file://C:/kw/kwcontext.ini"));
		assertEquals("file:/kw/kwcontext.ini", ContextHelper.convertUrlString("file:/kw/kwcontext.ini"));
	}
}
