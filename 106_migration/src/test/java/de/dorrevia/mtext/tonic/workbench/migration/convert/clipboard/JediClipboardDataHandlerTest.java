package de.dorrevia.mtext.tonic.workbench.migration.convert.clipboard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.tonic.workbench.migration.convert.XmlWriter;

import org.junit.jupiter.api.Test;

/** Pasted text loses the symbol characters that have no counterpart and keeps the rest in order. */
class JediClipboardDataHandlerTest {

	@Test
	void symbolCharacterIsDroppedFromPastedText() throws Exception {
		JediClipboardDataHandler handler = new JediClipboardDataHandler(BarcodeEngine.BARCODE4J);
		handler.processFontDefinition(null, new FontInformation());
		handler.processLetterSequence(null, 0, "ab\uf041cd");

		String xml = XmlWriter.writeDomToString(handler.buildResult().get(0));
		assertTrue(xml.contains(">abcd<"), xml);
	}
}
