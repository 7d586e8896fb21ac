package de.dorrevia.mtext.afpbox.goca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

import java.awt.BasicStroke;

/**
 * Specifies the line end characteristics for subsequently specified at_current_position and at_given_position line
 * draws.
 */
public enum GOCALineEnd {

    /**
     * FLAT No line end effect. The line is trimmed flat at each end, producing no mitre or square line ends.
     */
    FLAT(0x01, BasicStroke.CAP_BUTT),

    /**
     * SQUARE Each line end is squared off. Square line ends extend a distance equal to half the line width beyond the
     * end of the line.
     */
    SQUARE(0x02, BasicStroke.CAP_SQUARE),

    /**
     * ROUND lines have rounded ends (the ends appear as an extension to the end of the line of a circle with a diameter
     * equal to the line width).
     */
    ROUND(0x03, BasicStroke.CAP_ROUND);

    /**
     * Unique code for this enum.
     */
    public final int mCode;

    /**
     * Corresponding value from {@link BasicStroke} class.
     */
    public final int mAWTEndCap;

    /**
     * Constructor to initialize this enum.
     */
    private GOCALineEnd(int code, int awtEndCap) {
        mCode = code;
        // A BasicStroke cap constant, so it can be passed straight to a BasicStroke constructor.
        mAWTEndCap = awtEndCap;
        EnumCodes.register(mCode, this);
    }

    /**
     * Returns the {@link GOCALineEnd} enum for the given code. This method will return {@code null} if the code is
     * {@code 00}.
     *
     * @param code code.
     * @return {@link GOCALineEnd} enum for the code.
     * @throws AFPEnumException if there is no defined enum for the given code.
     */
    public static GOCALineEnd fromCode(int code) throws AFPEnumException {
        // Code 0x00 returns null without a lookup, so callers must handle null. Any other code
        // that is not 0x01 to 0x03 throws AFPEnumException.
        return code != 0x00 ? EnumCodes.getEnumInstance(code, GOCALineEnd.class) : null;
    }

}
