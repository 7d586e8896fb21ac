package de.dorrevia.mtext.pclbox.paint.fonts.descriptor;

import de.dorrevia.mtext.pclbox.exceptions.PCLEnumException;
import de.dorrevia.mtext.pclbox.internal.common.EnumCodes;

/**
 * Placement in font descriptor.
 */
public enum PCLFontPlacement {
    /**
     * Declaration order differs from code order. Use mCode, not ordinal(), for the descriptor
     * value; the codes run from -1 to 1.
     */
    SUPERIOR(1),
    NORMAL(0),
    INFERIOR(-1);

    public final int mCode;

    private PCLFontPlacement(final int code) {
        this.mCode = code;
        EnumCodes.register(mCode, this);
    }

    /**
     * @param code Descriptor-byte of the object being parsed.
     * @return The constant associated with the input integer.
     * @throws PCLEnumException If code doesn't match any PCLFontPlacement constant.
     */
    public static PCLFontPlacement fromCode(final int code) throws PCLEnumException {
        return EnumCodes.getEnumInstance(code, PCLFontPlacement.class);
    }
}
