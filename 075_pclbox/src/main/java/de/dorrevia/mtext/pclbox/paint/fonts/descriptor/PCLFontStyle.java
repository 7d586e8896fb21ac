package de.dorrevia.mtext.pclbox.paint.fonts.descriptor;

import de.dorrevia.mtext.pclbox.exceptions.PCLEnumException;
import de.dorrevia.mtext.pclbox.internal.common.EnumCodes;

/**
 * f_style_ MSL: UINT16
 * <br/>A WORD describing various style information, organized as follows:
 * <pre>
 * Bits		Font attribute		Possible values
 * ----     --------------      ---------------------------------------------------------------------------------------------------
 * 0-1		 Posture	        0: Upright
 *            			        1: Italic
 * 					            2: (used in some MSL fonts only)
 * 					            3: Reserved
 * 2-4		Appearance width	0: Normal
 *                 			    1: Condensed
 * 							    2: Compressed
 * 							    3: Extra compressed
 * 							    4: Ultra compressed
 * 							    5: Reserved
 * 							    6: Extended
 * 							    7: Extra extended
 * 5-9		Structure		    0: Solid
 *        					    1: Outline
 * 						        2: Inline
 * 						        3: Contour
 * 						        4: Solid with shadow
 * 						        5: Outline with shadow
 * 						        6: Inline with shadow
 * 						        7: Contour with shadow
 * 						        8-11: Patterned
 * 						        12-15: Patterned with shadow
 * 						        16: Inverse
 * 						        17: Inverse in open border
 * 						        18-30: Reserved
 * 						        31: No structure
 * 10-15		Reserved for expansion; must be zeros
 * </pre>
 */
public final class PCLFontStyle {

    /**
     * The field mCode (of the style descriptor, f_style_ MSL) combines several kinds of style information:
     * <ul>
     * <li>0 to 1: Posture: Upright, Italic or Alternate</li>
     * <li>2 to 4: Appearance Width: Normal, Condensed, Compressed, Extra Compressed, Ultra Compressed,
     * Extended or Extra Extended (Value 5 is reserved.)</li>
     * <li>5 to 9: Structure: Solid, Outline, Inline, Contour, with and without shadow. Patterned with and without shadow. Inverse
     * or Reserved. (Value 18..30 reserved.)</li>
     * <li>10 to 15: Reserved, must be 0.</li>
     * </ul>
     */
    public final int mCode;

    /**
     * Posture: Upright, Italic или Alternative
     * Appearance Width: Normal, Condensed, Compressed, Extra Compressed, Ultra Compressed, Extended или Extra Extended
     * 					(Значение 5 зарезервировано.)
     * Structure: Solid, Outline, Inline, Contour, с и без Тень.
     */
    public PCLFontStyle(int code) {
        // The code is stored as given, without masking. Any bits set in 10-15 are kept and count
        // in equals, hashCode and toString.
        mCode = code;
    }

    /**
     * Packs the three codes into the f_style_ layout. For example, ITALIC(1), CONDENSED(1) and
     * OUTLINE(1) give 1<<5 | 1<<2 | 1 = 0x25. Shifts bind tighter than |, so no parentheses are
     * needed. Structure codes stay at or below 31, so bits 10-15 remain zero.
     */
    public PCLFontStyle(PCLFontPosture posture, PCLFontAppearanceWidth appearanceWidth, PCLFontStructure structure) {
        // Format: (f_style MSL)
        // --------------------------------------------
        // Bit		Usage
        // ---		--------------------------------------
        //  0-1	    Posture: Italic or Upright
        //  2-4	    Appearance Width
        //  5-9	    Structure
        // 10-15	Reserved for expansion; must be zeros.
        mCode = structure.mCode << 5 | appearanceWidth.mCode << 2 | posture.mCode;
    }

    public PCLFontPosture getPosture() throws PCLEnumException {
        // extract bits 0-1:
        int dataV = mCode;
        // Bits 0-1 allow the value 3, which has no PCLFontPosture constant.
        int bits = dataV & 0x3;
        return PCLFontPosture.fromCode(bits);
    }

    public PCLFontAppearanceWidth getAppearanceWidth() throws PCLEnumException {
        // extract bits 2-4:
        int dataV = mCode;
        int allMask = 0x7;
        // With 0x25, the shift gives 9 and the mask gives 1, which is CONDENSED. The mask keeps
        // only three bits, so the kind of shift does not change the result.
        int shifted = dataV >>> 2;
        int bits = shifted & allMask;
        return PCLFontAppearanceWidth.fromCode(bits);
    }

    public PCLFontStructure getStructure() throws PCLEnumException {
        // extract bits 5-9:
        int dataV = mCode;
        // 0x1f covers the five bits 5-9. With 0x25, the shift gives 1, which is OUTLINE.
        int allMask = 0x1f; // (0xFF >> (8-5));
        int shifted = dataV >>> 5;
        int bits = shifted & allMask;
        return PCLFontStructure.fromCode(bits);
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal styles always hash alike.
        return mCode;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        else if (object == null || (getClass() != object.getClass()))
            return false;
        else {
            final PCLFontStyle that = (PCLFontStyle) object;
            return this.mCode == that.mCode;
        }
    }

    @Override
    public String toString() {
        try {
            // Any component that cannot be decoded drops all three names and leaves only the
            // padded hex, for example "0x0025 (invalid)".
            return String.format("0x%04x (%s, %s, %s)", mCode, getPosture(), getAppearanceWidth(), getStructure());
        } catch (PCLEnumException enumException) {
            return String.format("0x%04x (invalid)", mCode);
        }
    }

    // --------------------------------------------------------------
    //  constants for Posture coding:
    //  A font can be Upright, Italic, or Alternate italic.
    // --------------------------------------------------------------
    public enum PCLFontPosture {
        UPRIGHT(0),
        ITALIC(1),

        /**
         * This is used in some MSL fonts only
         **/
        ALTERNATE_ITALIC(2);

        /**
         * Holds the bit value of the field, not the ordinal.
         */
        public final int mCode;

        PCLFontPosture(int code) {
            mCode = code;
            // Each constant registers its code with EnumCodes, and fromCode queries EnumCodes with
            // this enum class.
            EnumCodes.register(mCode, this);
        }

        public static PCLFontPosture fromCode(int code) throws PCLEnumException {
            return EnumCodes.getEnumInstance(code, PCLFontPosture.class);
        }
    }

    // --------------------------------------------------------------
    //  constants for Appearance Width:
    //  A font can be Normal, Condensed, Compressed, Extra Compressed,
    //  Ultra Compressed, Extended or Extra Extended.
    //  NOTE:  bit value 5 not used.
    // --------------------------------------------------------------
    public enum PCLFontAppearanceWidth {
        NORMAL(0),
        CONDENSED(1),
        COMPRESSED(2),
        EXTRA_COMPRESSED(3),
        ULTRA_COMPRESSED(4),
        /**
         * Code 5 is reserved, so EXTENDED is 6 and ordinal() no longer equals mCode from here on.
         * Use mCode when encoding.
         */
        EXTENDED(6),
        EXTRA_EXTENDED(7);

        public final int mCode;

        PCLFontAppearanceWidth(int code) {
            mCode = code;
            EnumCodes.register(mCode, this);
        }

        public static PCLFontAppearanceWidth fromCode(int code) throws PCLEnumException {
            return EnumCodes.getEnumInstance(code, PCLFontAppearanceWidth.class);
        }
    }

    // ---------------------------------------------------------------------
    //  constants for Font Structure:
    //  Font structure refers to the font being outlined, shadowed, solid,
    //  inverse, or patterned.
    //  NOTE:  values 18..30 reserved.
    // ---------------------------------------------------------------------
    public enum PCLFontStructure {
        SOLID(0),
        OUTLINE(1),
        INLINE(2),
        CONTOUR(3),
        SOLID_WITH_SHADOW(4),
        OUTLINE_WITH_SHADOW(5),
        INLINE_WITH_SHADOW(6),
        CONTOUR_WITH_SHADOW(7),
        /**
         * Each patterned code 8-15 has its own constant, so every listed structure value maps to
         * exactly one constant.
         */
        PATTERNED_8(8),
        PATTERNED_9(9),
        PATTERNED_10(10),
        PATTERNED_11(11),
        PATTERNED_WITH_SHADOW_12(12),
        PATTERNED_WITH_SHADOW_13(13),
        PATTERNED_WITH_SHADOW_14(14),
        PATTERNED_WITH_SHADOW_15(15),
        INVERSE(16),
        INVERSE_IN_OPEN_BORDER(17),
        /**
         * Holds 31, the "No structure" value. Codes 18-30 have no constant.
         */
        UNKNOWN(31);

        public final int mCode;

        PCLFontStructure(int code) {
            mCode = code;
            EnumCodes.register(mCode, this);
        }

        public static PCLFontStructure fromCode(int code) throws PCLEnumException {
            return EnumCodes.getEnumInstance(code, PCLFontStructure.class);
        }
    }

}
