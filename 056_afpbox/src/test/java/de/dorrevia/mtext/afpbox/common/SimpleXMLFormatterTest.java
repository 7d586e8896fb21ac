package de.dorrevia.mtext.afpbox.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Escaping of text and attribute values for the XML that the AFP tools write.
 */
class SimpleXMLFormatterTest {

	@Test
	void escapesACharacterOutsideTheBMPAsOneReference() {
		// U+1F600 is one reference to its code point, not two to its surrogates.
		assertEquals("a&#128512;&#228;", SimpleXMLFormatter.escape("a\uD83D\uDE00\u00E4"));
	}
}
