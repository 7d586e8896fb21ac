package de.dorrevia.mtext.pclbox.paint.fonts.descriptor;

import de.dorrevia.mtext.pclbox.exceptions.PCLEnumException;
import de.dorrevia.mtext.pclbox.internal.common.EnumCodes;

/**
 * Print quality for fonts.
 */
public enum PCLFontQuality {
    /**
     * Read from descriptor byte 28. Any value other than 0, 1 or 2 makes fromCode throw, which
     * aborts descriptor parsing.
     */
    DATA_PROCESSING(0),
    NEAR_LETTER_QUALITY(1),
    LETTER_QUALITY(2);

    public final int mCode;

    private PCLFontQuality(final int code) {
        this.mCode = code;
        EnumCodes.register(mCode, this);
    }

    /**
     * @param code Descriptor-byte of the object being parsed.
     * @return The constant associated with the input integer.
     * @throws PCLEnumException If code doesn't match any PCLFontQuality constant.
     */
    public static PCLFontQuality fromCode(final int code) throws PCLEnumException {
        return EnumCodes.getEnumInstance(code, PCLFontQuality.class);
    }
}
