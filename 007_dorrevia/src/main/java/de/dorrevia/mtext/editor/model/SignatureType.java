/*
 * A fixed set of three signature kinds, each with a numeric id, a display name and a single
 * character used in the mtext form. Because the constructor is private, instances exist only as
 * the LEFT, RIGHT and ACCEPT constants. equals and hashCode both use the id.
 */
package de.dorrevia.mtext.editor.model;

public class SignatureType {

    private static final String LEFT_SIGNATURE_NAME = "Left signature";
    private static final String RIGHT_SIGNATURE_NAME = "Right signature";
    private static final String ACCEPT_SIGNATURE_NAME = "Document accepted";
    private static final char ACCEPT_SIGNATURE_CHAR = 'A';
    private static final char RIGHT_SIGNATURE_CHAR = 'R';
    private static final char LEFT_SIGNATURE_CHAR = 'L';

    private final int mIdent;
    private final String mName;
    private final char mMTextChar;

    private SignatureType(int id, String name, char mtextChar) {
        mIdent = id;
        mName = name;
        mMTextChar = mtextChar;
    }

    @Override
    public int hashCode() {
        // Each constant has its own id, so equal types always share a hash code and the three
        // constants never collide.
        return mIdent; 
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SignatureType) {
            return ((SignatureType)o).mIdent == mIdent;
        } else {
            return false;
        }
    }

    public static final SignatureType LEFT = new SignatureType(0, LEFT_SIGNATURE_NAME, LEFT_SIGNATURE_CHAR);
    public static final SignatureType RIGHT = new SignatureType(1, RIGHT_SIGNATURE_NAME, RIGHT_SIGNATURE_CHAR);
    public static final SignatureType ACCEPT = new SignatureType(2, ACCEPT_SIGNATURE_NAME, ACCEPT_SIGNATURE_CHAR);

    char getMTextChar() {
        return mMTextChar;
    }

    /**
     * Maps 'A', 'L' and 'R' to their constants, matching what getMTextChar returns for each; any
     * other character yields LEFT.
     */
    public static SignatureType fromMTextChar(char mtextChar) {
        switch (mtextChar) {
            case ACCEPT_SIGNATURE_CHAR:
                return ACCEPT;
            case LEFT_SIGNATURE_CHAR:
                return LEFT;
            case RIGHT_SIGNATURE_CHAR:
                return RIGHT;
            default:
                return LEFT;
        }
    }
}
