package de.dorrevia.mtext.pclbox.paint.fonts;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * The soft font manager keeps permanent fonts over a printer reset.
 */
class PCLSoftFontManagerTest {

	@Test
	void resetKeepsThePendingCharacterOfAPermanentFont() throws IOException {
		PCLSoftFontManager manager = new PCLSoftFontManager();
		manager.init();
		manager.setCurrentFontID(5);
		// A 64-byte PCL bitmap font descriptor, all other fields 0.
		byte[] header = new byte[64];
		header[1] = 64;
		manager.defineFontDescriptor(header);
		manager.makeCurrentSoftFontPermanent();
		manager.setCurrentCodepoint(65);
		// LaserJet format, no continuation, a 14-byte bitmap descriptor for a 1 x 1 character,
		// then its one row.
		manager.addCharacterDefinition(new byte[] { 4, 0, 14, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 4, (byte) 0x80 });

		manager.reset();

		assertNotNull(manager.getFont(5).getCharacterDefinition(65));
	}
}
