package de.dorrevia.mtext.afpbox.goca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

/**
 * Used for both character precision and marker precision, so the same codes 0x01 to 0x03 apply to
 * both orders.
 */
public enum GOCAPrecision {

    /**
     * Presentation takes place as one possibly transformed string, but its component characters are not drawn exactly as
     * if each had been specified by its own instance of a CharacterAtCurrentPosition order.
     */
    STRING_PRECISION(0x01),

    /**
     * Each character in the string is presented as if it had been instanced by its own CharacterAtCurrentPosition order.
     */
    CHARACTER_PRECISION(0x02),

    /**
     * Presentation takes place as one possibly transformed character, but its component strokes are not drawn exactly as
     * if each had been specified by its own instance of a LineAtCurrentPosition order.
     */
    STROKE_PRECISION(0x03);

    /**
     * Unique code for this enum.
     */
    public final int mCode;

    /**
     * Constructor to initialize this enum.
     */
    private GOCAPrecision(int code) {
        mCode = code;
        // Registered during class initialization, so every constant can be looked up before
        // fromCode runs.
        EnumCodes.register(mCode, this);
    }

    /**
     * Returns the {@link GOCAPrecision} enum for the given code. This method will return {@code null} if the code is
     * {@code 00}.
     *
     * @param code code.
     * @return {@link GOCAPrecision} enum for the code.
     * @throws AFPEnumException if there is no defined enum for the given code.
     */
    public static GOCAPrecision fromCode(int code) throws AFPEnumException {
        // Code 0x00 returns null without a lookup. Codes above 0x03 throw AFPEnumException.
        return code != 0x00 ? EnumCodes.getEnumInstance(code, GOCAPrecision.class) : null;
    }
}
