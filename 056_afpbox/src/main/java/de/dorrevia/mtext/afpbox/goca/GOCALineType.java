package de.dorrevia.mtext.afpbox.goca;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;

/**
 * Specifies the line type for subsequently specified at_current_position and at_given_position line draws.
 */
public enum GOCALineType {
    /**
     * A dotted line.
     */
    DOTTED(0x01, new float[] { 0.0f, 2.0f }),

    /**
     * A short dashed line.
     */
    SHORT_DASHED(0x02, new float[] { 3.0f, 3.0f }),

    /**
     * A dash dot line.
     */
    DASH_DOT(0x03, new float[] { 6.0f, 4.0f, 0.0f, 4.0f }),

    /**
     * A double dotted line.
     */
    DOUBLE_DOTTED(0x04, new float[] { 0.0f, 3.0f, 0.0f, 7.0f }),

    /**
     * A long dashed line.
     */
    LONG_DASHED(0x05, new float[] { 8.0f, 3.0f }),

    /**
     * A dash double dot line.
     */
    DASH_DOUBLE_DOT(0x06, new float[] { 6.0f, 3.0f, 0.0f, 3.0f, 0.0f, 3.0f }),

    /**
     * A solid line.
     */
    SOLID(0x07, null),

    /**
     * A line drawing action is performed, but leaves no visible trace.
     */
    INVISIBLE(0x08, null);

    /**
     * Unique code for this enum.
     */
    public final int mCode;

    /**
     * Defines the dash pattern for a line presentation in terms of multiples of line widths. This dash pattern has to be
     * multiplied with the current line width in order to get the AWT dash array.
     */
    private final float[] mAFPDash;

    /**
     * Constructor to initialize this enum.
     */
    private GOCALineType(int code, float[] afpDash) {
        mCode = code;
        // Each entry is a multiple of the line width. A zero entry is a zero-length dash, which
        // appears as a dot only with round or square line ends.
        mAFPDash = afpDash;
        EnumCodes.register(mCode, this);
    }

    /**
     * Converts the AFP dash array based on line width units to an AWT based dash array based on user units.
     *
     * @param lineWidth width of the line to be drawn.
     * @return AWT based dash array.
     */
    public float[] toAWTDash(float lineWidth) {
        // SOLID and INVISIBLE have no pattern. BasicStroke draws a null dash array as a solid
        // line, so INVISIBLE is not hidden by this method.
        if (mAFPDash == null) {
            return null;
        }
        // A new array is built on every call so that the shared enum array is never scaled in
        // place. For example, DASH_DOT at width 2 gives {12, 8, 0, 8}.
        final float[] awtDash = new float[mAFPDash.length];
        for (int i = 0; i < awtDash.length; i++) {
            // A line width of 0 makes every entry 0, and BasicStroke rejects an all-zero dash
            // array with IllegalArgumentException.
            awtDash[i] = mAFPDash[i] * lineWidth;
        }
        return awtDash;
    }

    /**
     * Returns the {@link GOCALineType} enum for the given code. This method will return {@code null} if the code is
     * {@code 00}.
     *
     * @param code code.
     * @return {@link GOCALineType} enum for the code.
     * @throws AFPEnumException if there is no defined enum for the given code.
     */
    public static GOCALineType fromCode(int code) throws AFPEnumException {
        // Code 0x00 returns null. Codes 0x01 to 0x08 map to a constant, and any other code throws
        // AFPEnumException.
        return code != 0x00 ? EnumCodes.getEnumInstance(code, GOCALineType.class) : null;
    }
}
