/*
 * Defines the fixed set of positions the editor can locate to, as an enumeration of constants. The
 * private constructor means only the four constants declared here exist. Equality and hash code
 * use only the integer ident, and toString returns the name.
 */
package de.dorrevia.mtext.editor.ui;

public final class LocatePosition {
    private final int mIdent;
    private final String mName;

    private LocatePosition(int ident, String name) {
        mIdent = ident;
        mName = name;
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object other) {
        // Only the ident is compared; the names are ignored.
        if (other instanceof LocatePosition) {
            if (mIdent == ((LocatePosition) other).mIdent) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        return mIdent;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return mName;
    }

	int getIdent() {
		return mIdent;
	}

    /**
     * Each constant has its own ident, from 0 to 3; getIdent gives classes in this package the raw
     * value.
     */
    static final int DOCUMENT_START_IDENT = 0;
    public static final LocatePosition DOCUMENT_START = new LocatePosition(DOCUMENT_START_IDENT, "LocateDocumentStart");
	static final int DOCUMENT_END_IDENT = 1;
    public static final LocatePosition DOCUMENT_END = new LocatePosition(DOCUMENT_END_IDENT, "LocateDocumentEnd");
    static final int EDITABLE_POSITION_IDENT = 2;
    public static final LocatePosition EDITABLE_POSITION = new LocatePosition(EDITABLE_POSITION_IDENT, "LocateEditablePosition");
    static final int BLANK_LINE_POSITION_IDENT = 3;
    public static final LocatePosition BLANK_LINE_POSITION = new LocatePosition(BLANK_LINE_POSITION_IDENT, "EmptyLinePosition");

}
