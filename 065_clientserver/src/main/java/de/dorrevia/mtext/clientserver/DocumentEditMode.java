package de.dorrevia.mtext.clientserver;

public class DocumentEditMode {
	/**
	  * Prevent construction of this class. This only contains a bunch of
	  * constants.
	  */
	private DocumentEditMode() {
		// nothing to do
	}

	/**
	 * Plain int constants: any int is accepted where a mode is expected, but only 0 and 1 are
	 * defined here.
	 */
	public static final int READONLY = 0;
	public static final int READWRITE = 1;
}
