/*
 * Writes an explain configuration holding model line numbers through a stream parser, reads the
 * bytes into a fresh instance and compares the numbers.
 */
package de.dorrevia.mtext.client.impl.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import de.dorrevia.mtext.clientserver.StreamParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class ExplainDocumentConfigurationTest
{
	@Test
	void lineNumbersSurviveTheStream() throws Exception
	{
		ExplainDocumentConfiguration config = new ExplainDocumentConfiguration();
		// The numbers go in as an Integer array and come back out as a primitive int array.
		config.put(ExplainDocumentConfiguration.EXPLAIN_MODEL_LINE_NUMBERS, new Integer[] { 3, 7 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		config.writeToStreamParser(new StreamParser(out));

		ExplainDocumentConfiguration read = new ExplainDocumentConfiguration();
		read.readFromStreamParser(new StreamParser(new ByteArrayInputStream(out.toByteArray())));

		assertArrayEquals(new int[] { 3, 7 }, read.getExplainModelLineNumbers());
	}
}
