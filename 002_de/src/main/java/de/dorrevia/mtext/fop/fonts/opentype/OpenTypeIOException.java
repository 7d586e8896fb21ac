package de.dorrevia.mtext.fop.fonts.opentype;

import java.io.IOException;

/**
 * Exception thrown when reading or writing open type font data fails.
 */
public class OpenTypeIOException extends IOException {

	/**
	 * Signals malformed or inconsistent OpenType data while reading or writing.
	 */
	public OpenTypeIOException() {
	}

	public OpenTypeIOException(String msg) {
		super(msg);
	}

}
