/*
 * A fixed set of three signature kinds as constants, each with an id, a display name and a
 * one-character MText code. Equality and the hash code depend only on the id. fromMTextChar maps a
 * code back to its constant.
 */
package de.dorrevia.mtext.editor.model;

public class SignatureType {
	private final int mIdent;
	private final String mName;
	private final char mMTextChar;
	
	private static final String LEFT_SIGNATURE_NAME = "Left signature";
	private static final String RIGHT_SIGNATURE_NAME = "Right signature";
	private static final String ACCEPT_SIGNATURE_NAME = "Document accepted";

	private static final char ACCEPT_SIGNATURE_CHAR = 'A';
	private static final char RIGHT_SIGNATURE_CHAR = 'R';
	private static final char LEFT_SIGNATURE_CHAR = 'L';

	/**
	 * Private, so only the three constants below exist.
	 */
	private SignatureType(int id, String name, char mtextChar) {
		mIdent = id;
		mName = name;
		mMTextChar = mtextChar;
	}
	
	@Override
	public int hashCode() {
		return mIdent;
	}
	
	@Override
	public String toString() {
		return mName;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof SignatureType) {
			if (((SignatureType)o).mIdent == mIdent) {
				return true;
			}
			return false;
		} 
		return false;
	}
	
	public static final SignatureType LEFT = new SignatureType(0, LEFT_SIGNATURE_NAME, LEFT_SIGNATURE_CHAR);
	public static final SignatureType RIGHT = new SignatureType(1, RIGHT_SIGNATURE_NAME, RIGHT_SIGNATURE_CHAR);
	public static final SignatureType ACCEPT = new SignatureType(2, ACCEPT_SIGNATURE_NAME, ACCEPT_SIGNATURE_CHAR);
	
	char getMTextChar() {
		return mMTextChar;
	}

	public static SignatureType fromMTextChar(char mtextChar) {
		switch (mtextChar) {
		case LEFT_SIGNATURE_CHAR :
			return LEFT;
		case RIGHT_SIGNATURE_CHAR :
			return RIGHT;
		case ACCEPT_SIGNATURE_CHAR :
			return ACCEPT;
		// Any unknown character falls back to LEFT.
		default :
			return LEFT;
		}
	}
}
