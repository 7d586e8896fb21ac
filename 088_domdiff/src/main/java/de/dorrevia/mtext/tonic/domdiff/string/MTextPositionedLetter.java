/*
 * A single letter plus its position, used as the letter-level item of the diff. Equality and
 * hashing consider only the letter, with whitespace folded to a space; the position plays no part.
 */
package de.dorrevia.mtext.tonic.domdiff.string;

/**
 * <p>
 * Wraps a normal letter and the position of the character. 
 */
public class MTextPositionedLetter implements IPositioned {
    /**
     * Null until setPosition is called; MTextLetterString.elementAt fills both fields and may
     * refill them when it reuses the object.
     */
    private Position mPosition = null;
    private char mLetter = 0;
    
    public Position getPosition() {
        return mPosition;
    }
    
    public void setPosition(Position position) {
        this.mPosition = position;
    }
    
    public char getLetter() {
        return mLetter;
    }
    
    public void setLetter(char letter) {
        this.mLetter = letter;
    }

    @Override
    public String toString() {
        return String.valueOf(mLetter);
    }

    @Override
    public int hashCode() {
        // Any whitespace hashes as 32, consistent with lettersEqual, so a tab and a space land in
        // the same bucket.
        return Character.isWhitespace(mLetter) ? ' ' : mLetter;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MTextPositionedLetter)) {
            return false;
        }
        
        return lettersEqual(mLetter, ((MTextPositionedLetter)obj).getLetter());
    }
    
    /**
     * Compares two letters, treating all whitespace characters as equal.
     */
    public static boolean lettersEqual(char thisChar, char objChar) {
        if (Character.isWhitespace(thisChar)) {
            thisChar = ' ';
        }

        if (Character.isWhitespace(objChar)) {
            objChar = ' ';
        }
        
        return (thisChar == objChar);
    }
}
