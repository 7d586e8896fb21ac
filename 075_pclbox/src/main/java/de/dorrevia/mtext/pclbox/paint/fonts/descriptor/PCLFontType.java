package de.dorrevia.mtext.pclbox.paint.fonts.descriptor;

import de.dorrevia.mtext.pclbox.exceptions.PCLEnumException;
import de.dorrevia.mtext.pclbox.internal.common.EnumCodes;

/**
 * Font type of a PCL font: which character codes a bound font covers, or which
 * character code scheme an unbound font uses.
 */
public enum PCLFontType {
    // ---------------------------------------------------------
    // Bound fonts
    // ---------------------------------------------------------
    BOUND_32_TO_127(0),
    /**
     * Codes are sparse: 3-9 have no constant. Only mCode, never ordinal(), matches the stored
     * value.
     */
    BOUND_32_TO_127_AND_160_TO_255(1),
    BOUND_ALL(2),

    // ---------------------------------------------------------
    // Unbound fonts
    // ---------------------------------------------------------
    UNBOUND_HP_MSN(10),
    UNBOUND_UNICODE(11);

    public final int mCode;

    PCLFontType(int code) {
        mCode = code;
        EnumCodes.register(mCode, this);
    }

    /**
     * Looks up by mCode, so 10 and 11 map to the unbound types.
     */
    public static PCLFontType fromCode(int code) throws PCLEnumException {
        return EnumCodes.getEnumInstance(code, PCLFontType.class);
    }
}
