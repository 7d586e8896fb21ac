/*
 * Checks that a DocumentReader over a JFace document returns 0 for a read of no characters without
 * using up any text.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

class DocumentReaderTest {

	@Test
	void readingNoCharactersKeepsTheRestOfTheText() throws IOException {
		DocumentReader reader = new DocumentReader(new Document("abc"));
		char[] buffer = new char[3];
		// Zero requested characters yield 0 here, not the -1 that marks the end of the stream.
		assertEquals(0, reader.read(buffer, 0, 0));
		// All three characters are still there afterwards.
		assertEquals(3, reader.read(buffer, 0, 3));
		assertEquals("abc", new String(buffer));
	}
}
