package de.dorrevia.mtext.afpbox.goca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

/**
 * Specifies the foreground or background mix mode for the subsequently specified at_current_position and
 * at_given_position draws.
 */
public enum GOCAMixMode {
    /**
     * The new presentation text completely replaces any other presentation text on the same position.
     */
    OVERPAINT(0x02),

    /**
     * The new presentation text is superimposed over any other presentation text on the same position.
     */
    LEAVE_ALONE(0x05);

    /**
     * Unique code for this enum.
     */
    public final int mCode;

    /**
     * Constructor to initialize this enum.
     */
    private GOCAMixMode(int code) {
        mCode = code;
        // Only codes 0x02 and 0x05 are registered.
        EnumCodes.register(mCode, this);
    }

    /**
     * Returns the {@link GOCAMixMode} enum for the given code. This method will return {@code null} if the code is
     * {@code 00}.
     *
     * @param code code.
     * @return {@link GOCAMixMode} enum for the code.
     * @throws AFPEnumException if there is no defined enum for the given code.
     */
    public static GOCAMixMode fromCode(int code) throws AFPEnumException {
        // Code 0x00 returns null. Any nonzero code other than 0x02 or 0x05 throws
        // AFPEnumException, so callers must handle both outcomes.
        return code != 0x00 ? EnumCodes.getEnumInstance(code, GOCAMixMode.class) : null;
    }
}
