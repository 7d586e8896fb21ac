/*
 * Maps character direction codes 1 to 4 to constants. Each constant is registered with EnumCodes
 * as it is created so that fromCode can find it.
 */
package de.dorrevia.mtext.afpbox.goca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

/**
 * Character direction code.
 */
public enum GOCACharacterDirection {

    LEFT_TO_RIGHT(0x01),

    TOP_TO_BOTTOM(0x02),

    RIGHT_TO_LEFT(0x03),

    BOTTOM_TO_TOP(0x04);

    public final int mCode;

    private GOCACharacterDirection(int code) {
        mCode = code;
        EnumCodes.register(mCode, this);
    }

    public static GOCACharacterDirection fromCode(int code) throws AFPEnumException {
        // Code 0 gives null without a lookup. Any other value goes to EnumCodes, and the method
        // declares AFPEnumException.
        return code != 0 ? EnumCodes.getEnumInstance(code, GOCACharacterDirection.class) : null;
    }

}
