package de.dorrevia.mtext.afpbox.goca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

import java.awt.BasicStroke;

/**
 * Specifies the line join characteristics for subsequently specified at_current_position and at_given_position line
 * draws.
 */
public enum GOCALineJoin {

    /**
     * BEVEL the join is cut off before it reaches the vertex of the angle.
     */
    BEVEL(0x01, BasicStroke.JOIN_BEVEL),

    /**
     * ROUND the join is rounded.
     */
    ROUND(0x02, BasicStroke.JOIN_ROUND),

    /**
     * MITER the join is a mitre; that is, a diamond shape.
     */
    MITER(0x03, BasicStroke.JOIN_MITER);

    /**
     * Unique code for this enum.
     */
    public final int mCode;

    /**
     * Corresponding value from {@link BasicStroke} class.
     */
    public final int mAWTLineJoin;

    /**
     * Constructor to initialize this enum.
     */
    private GOCALineJoin(int code, int awtLineJoin) {
        mCode = code;
        // A BasicStroke join constant, so it can be passed straight to a BasicStroke constructor.
        mAWTLineJoin = awtLineJoin;
        EnumCodes.register(mCode, this);
    }

    /**
     * Returns the {@link GOCALineJoin} enum for the given code. This method will return {@code null} if the code is
     * {@code 00}.
     *
     * @param code code.
     * @return {@link GOCALineJoin} enum for the code.
     * @throws AFPEnumException if there is no defined enum for the given code.
     */
    public static GOCALineJoin fromCode(int code) throws AFPEnumException {
        // Code 0x00 returns null without a lookup. Any other code that is not 0x01 to 0x03 throws
        // AFPEnumException.
        return code != 0x00 ? EnumCodes.getEnumInstance(code, GOCALineJoin.class) : null;
    }

}
