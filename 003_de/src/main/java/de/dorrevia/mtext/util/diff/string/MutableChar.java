/*
 * Holds one char that can be changed in place; equals and hashCode follow the current value, so
 * changing it alters hash-based lookups.
 */
package de.dorrevia.mtext.util.diff.string;

public class MutableChar {
	private char mValue;

	public char getValue() {
    	return mValue;
    }

	public void setValue(char value) {
    	mValue = value;
    }
	
	@Override
	public int hashCode() {
	    return (int)mValue;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MutableChar && getValue() == ((MutableChar)obj).getValue()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public String toString() {
	    return "" + mValue;
	}
}
