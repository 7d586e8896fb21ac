/*
 * A run of letters that the diff can treat either as one item or, through IDivisible, as separate
 * MTextPositionedLetter items. Each letter's position shares the string's element data and uses
 * the letter index as offset. Equality and hashing ignore positions and treat every whitespace
 * character as a space, so the same text with different spacing characters compares equal.
 */
package de.dorrevia.mtext.tonic.domdiff.string;

import de.dorrevia.mtext.util.diff.string.mixed.IDivisible;

/**
 * <p>
 * A string consisting of letters. 
 * <p>
 * Each letter gets its own position, derived from the position of the string
 * and the index of the letter in it.
 */
public class MTextLetterString implements IPositioned, IDivisible<MTextPositionedLetter> {
    
    private final Position mPosition;
    
    private final String mLetters;

    public MTextLetterString(Position position, String letters) {
        mPosition = position;
        mLetters = letters;
    }

    @Override
    public Position getPosition() {
        return mPosition;
    }

    @Override
    public int length() {
        return mLetters.length();
    }

    @Override
    public MTextPositionedLetter elementAt(int index, Object oldElement) {
        MTextPositionedLetter result;
        
        // A letter passed in as oldElement is overwritten and returned, so a caller holding an
        // earlier result sees it change. Read its position and letter before the next call.
        if (oldElement instanceof MTextPositionedLetter) {
            result = (MTextPositionedLetter)oldElement;
        } else {
            result = new MTextPositionedLetter();
        }
        
        // The offset is the index inside this string: letter 2 of a string at position p gets
        // offset 2 and p's element data.
        result.setPosition(new Position(mPosition, index));
        result.setLetter(mLetters.charAt(index));
        
        return result;
    }

    @Override
    public String toString() {
        return mLetters.toString();
    }
    
    @Override
    public int hashCode() {
        final int prime = 59;
        int result = 1;
        final int length = length();
        for (int i = 0; i < length; i++) {
            final char letter = mLetters.charAt(i);
            // Whitespace is folded to a space to match equals. "a b" and "a\tb" both give
            // ((1*59+97)*59+32)*59+98 = 545022.
            result = result * prime + (Character.isWhitespace(letter) ? ' ' : letter);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MTextLetterString)) {
            return false;
        }
        
        MTextLetterString objAsLetterString = (MTextLetterString)obj;
        final int length = length();
        if (length != objAsLetterString.length()) {
            return false;
        }
        
        for (int i = 0; i < length; i++) {
            char element = mLetters.charAt(i);
            char objElement = objAsLetterString.mLetters.charAt(i);
            if (!MTextPositionedLetter.lettersEqual(element, objElement))
            {
                return false;
            }
        }
        
        return true;
    }

}
