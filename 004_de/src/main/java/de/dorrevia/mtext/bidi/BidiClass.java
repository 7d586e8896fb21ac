package de.dorrevia.mtext.bidi;

/**
 * Bidirectional character types (Unicode UAX #9) as the constants of {@link BidiConstants}. The
 * type of a character is taken from the Unicode data of the Java runtime.
 */
public final class BidiClass implements BidiConstants {

    private BidiClass() {
    }

    /**
     * Returns the bidi type of the given character, one of the constants of {@link BidiConstants};
     * characters without a defined type get {@link #L}.
     */
    public static byte getBidiClass(int ch) {
        switch (Character.getDirectionality(ch)) {
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                return R;
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                return AL;
            case Character.DIRECTIONALITY_EUROPEAN_NUMBER:
                return EN;
            case Character.DIRECTIONALITY_EUROPEAN_NUMBER_SEPARATOR:
                return ES;
            case Character.DIRECTIONALITY_EUROPEAN_NUMBER_TERMINATOR:
                return ET;
            case Character.DIRECTIONALITY_ARABIC_NUMBER:
                return AN;
            case Character.DIRECTIONALITY_COMMON_NUMBER_SEPARATOR:
                return CS;
            case Character.DIRECTIONALITY_NONSPACING_MARK:
                return NSM;
            case Character.DIRECTIONALITY_BOUNDARY_NEUTRAL:
                return BN;
            case Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR:
                return B;
            case Character.DIRECTIONALITY_SEGMENT_SEPARATOR:
                return S;
            case Character.DIRECTIONALITY_WHITESPACE:
                return WS;
            case Character.DIRECTIONALITY_OTHER_NEUTRALS:
                return ON;
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                return LRE;
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                return LRO;
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                return RLE;
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                return RLO;
            case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
                return PDF;
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_ISOLATE:
                return LRI;
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ISOLATE:
                return RLI;
            case Character.DIRECTIONALITY_FIRST_STRONG_ISOLATE:
                return FSI;
            case Character.DIRECTIONALITY_POP_DIRECTIONAL_ISOLATE:
                return PDI;
            default:
                return L;
        }
    }
}
