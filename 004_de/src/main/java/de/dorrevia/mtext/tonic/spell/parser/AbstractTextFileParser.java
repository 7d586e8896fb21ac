/*
 * Reads a text stream line by line, with a leading UTF-8 byte order mark removed. It calls
 * onNewFile once per stream, trims every line and passes each non-blank line to processLine.
 */
package de.dorrevia.mtext.tonic.spell.parser;

import java.io.InputStream;
import java.nio.charset.Charset;

public abstract class AbstractTextFileParser implements FileParser {
	private final Charset mCharset;

	public AbstractTextFileParser(Charset charset) {
		mCharset = charset;
	}

	@Override
	public final void parse(InputStream inputStream) {
		onNewFile();
		for (String line : IOUtils.asIterableBomAware(inputStream, mCharset)) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			processLine(line);
		}
	}

	protected abstract void processLine(String line);

	protected void onNewFile() {
	}
}
