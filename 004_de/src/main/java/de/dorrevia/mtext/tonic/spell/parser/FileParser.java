/*
 * Contract for a parser that consumes one input stream and may fail with IOException.
 */
package de.dorrevia.mtext.tonic.spell.parser;

import java.io.IOException;
import java.io.InputStream;

public interface FileParser {
	public void parse(InputStream inputStream) throws IOException;
}
