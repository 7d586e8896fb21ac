package de.dorrevia.mtext.afpbox.goca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

/**
 * Specifies how image data supplied by the BeginImageAtCurrentPosition and BeginImageAtGivenPosition orders shall format
 * defines a format enumeration for use by GOCA objects.
 */
public enum GOCAImageFormat {

    /**
     * Defined in order to allow to handle undefined formats.
     */
    DEFAULT(0x00);

    /**
     * Unique code for this enum.
     */
    public final int mCode;

    /**
     * Constructor to initialize this enum.
     */
    private GOCAImageFormat(int code) {
        mCode = code;
        // Registration runs during class initialization, which finishes before the static fromCode
        // can run. The lookup is keyed by the enum class as well, because codes such as 0x01 recur
        // across the GOCA enums.
        EnumCodes.register(mCode, this);
    }

    /**
     * Returns the {@link GOCAImageFormat} enum for the given code.
     *
     * @param code code.
     * @return {@link GOCAImageFormat} enum for the code.
     * @throws AFPEnumException if there is no defined enum for the given code.
     */
    public static GOCAImageFormat fromCode(int code) throws AFPEnumException {
        // There is no 0x00 check here, unlike the other GOCA enums. Code 0x00 resolves to DEFAULT,
        // and any other code throws AFPEnumException.
        return EnumCodes.getEnumInstance(code, GOCAImageFormat.class);
    }

}
