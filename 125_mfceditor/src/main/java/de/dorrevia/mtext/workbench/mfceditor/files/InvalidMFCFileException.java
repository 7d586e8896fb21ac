package de.dorrevia.mtext.workbench.mfceditor.files;

import java.io.IOException;

/**
 * <p>This exception is thrown, when reading a MFC file not containing that structure.</p>
 */
public class InvalidMFCFileException extends IOException {

	/**
	 * Being an IOException, this reaches callers of loadFile through the same throws clause as
	 * plain read errors.
	 */
	public InvalidMFCFileException() {
	}

	public InvalidMFCFileException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidMFCFileException(String message) {
		super(message);
	}

	public InvalidMFCFileException(Throwable cause) {
		super(cause);
	}
}
