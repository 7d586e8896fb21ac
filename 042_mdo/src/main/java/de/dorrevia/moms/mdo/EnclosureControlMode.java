/*
 * Enumerates three modes, each pairing an integer code with flags for whether enclosure columns
 * are read and written; fromValue turns a stored code back into its mode.
 */
package de.dorrevia.moms.mdo;

public enum EnclosureControlMode {
	COLUMN_CONTROL(0, true, true),
	ENCLOSURE_CONTROL_WITH_SET(1, false, true),
	ENCLOSURE_CONTROL_NO_SET(2, false, false);

	private final int mCode;
	private final boolean mEnclosureColumnsRead;
	private final boolean mEnclosureColumnsWrite;

	EnclosureControlMode(final int code, final boolean enclosureColumnsRead, final boolean enclosureColumnsWrite) {
		mCode = code;
		mEnclosureColumnsRead = enclosureColumnsRead;
		mEnclosureColumnsWrite = enclosureColumnsWrite;
	}

	public int getCode() {
		return mCode;
	}

	public boolean isEnclosureColumnsRead() {
		return mEnclosureColumnsRead;
	}

    public boolean isEnclosureColumnsWrite() {
		return mEnclosureColumnsWrite;
	}

    public static EnclosureControlMode fromValue(int code) {
        for (EnclosureControlMode mode : values()) {
            if (mode.mCode == code) {
                return mode;
            }
        }
        // Reached only when no constant matches, e.g. code 3; the exception message is the bare
        // code.
        throw new IllegalArgumentException(String.valueOf(code));
    }
}
