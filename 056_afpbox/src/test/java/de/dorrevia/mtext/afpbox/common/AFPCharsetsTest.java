package de.dorrevia.mtext.afpbox.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;

import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

/**
 * Mapping between charsets and the CCSIDs that AFP triplets carry.
 */
class AFPCharsetsTest {

	@Test
	void findsTheCCSIDOfACharsetWithANonNumericCpAlias() throws AFPException {
		// IBM284 also has the alias "cpibm284".
		assertEquals(284, AFPCharsets.charsetToCCSID(Charset.forName("IBM284")));
	}
}
