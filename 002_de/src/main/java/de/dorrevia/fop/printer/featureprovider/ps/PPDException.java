package de.dorrevia.fop.printer.featureprovider.ps;

/**
 * A PostScript printer description (PPD) that can't be read.
 */
public class PPDException extends Exception {

	private static final long serialVersionUID = 1L;

	public PPDException(String message) {
		super(message);
	}

	public PPDException(String message, Throwable cause) {
		super(message, cause);
	}
}
