package de.dorrevia.mtext.bidi;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.lang.UProperty;

/**
 * The paired brackets of Unicode (Bidi_Paired_Bracket, Bidi_Paired_Bracket_Type) used by the
 * bracket pair rules of the bidi algorithm (UAX #9, BD16). The data comes from ICU.
 */
public final class BracketPairs {

    private BracketPairs() {
    }

    private static int bracketType(char c) {
        return UCharacter.getIntPropertyValue(c, UProperty.BIDI_PAIRED_BRACKET_TYPE);
    }

    /**
     * Returns the closing bracket paired with the given opening bracket, or 0 if the character is
     * no opening bracket.
     */
    public static char findClosingBracket(char c) {
        return bracketType(c) == UCharacter.BidiPairedBracketType.OPEN ? (char) UCharacter.getBidiPairedBracket(c) : 0;
    }

    /**
     * Tells whether the given character is a closing bracket.
     */
    public static boolean isClosingBracket(char c) {
        return bracketType(c) == UCharacter.BidiPairedBracketType.CLOSE;
    }

    /**
     * Returns the bracket paired with the given opening or closing bracket, or 0 if the character
     * is no bracket.
     */
    public static char findBracketPair(char c) {
        return bracketType(c) == UCharacter.BidiPairedBracketType.NONE ? 0 : (char) UCharacter.getBidiPairedBracket(c);
    }
}
