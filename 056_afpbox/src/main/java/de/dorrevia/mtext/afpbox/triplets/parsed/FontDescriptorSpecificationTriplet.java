/*
 * Reads and writes a font descriptor triplet: weight class in byte 0, width class in byte 1,
 * height and width as words at 2 and 4, a flag byte at 6, and an optional second flag byte at 17.
 * The content is either 7 bytes or at least 18, and only byte 17 of the longer form is read. Bytes
 * 7 to 16 are skipped when reading and left zero when writing. FontDsFlags and FontUsFlags give
 * the single-bit masks for the two flag bytes, and the two enums map the class bytes through
 * EnumCodes.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

public final class FontDescriptorSpecificationTriplet extends AbstractParsedTriplet {

    /**
     * Weight and width classes are required; both constructors that build from values or raw data
     * ensure they are non-null.
     */
    public FontWeightClass mWeightClass;
    public FontWidthClass mWidthClass;
    /**
     * A null height or width stands for the raw word 0, in both directions.
     */
    public Integer mHeight;
    public Integer mWidth;
    public int mDsFlags;
    /**
     * Null means the content has no byte 17, and it decides whether 7 or 18 bytes are written.
     */
    public Integer mUsFlags;

    public FontDescriptorSpecificationTriplet(final FontDescriptorSpecificationTriplet triplet) {
        // The copy reuses the same enum constants and Integer objects, which cannot change, so
        // sharing them is enough.
        this(triplet.mWeightClass, triplet.mWidthClass, triplet.mHeight, triplet.mWidth, triplet.mDsFlags, triplet.mUsFlags);
    }

    public FontDescriptorSpecificationTriplet(final FontWeightClass weightClass, final FontWidthClass widthClass, final Integer height, final Integer width, final int dsFlags, final Integer usFlags) {
        super(31);
        // Only the class fields are checked; the flags and the height and width are taken as
        // given.
        if ((weightClass == null) || (widthClass == null)) {
            throw new IllegalArgumentException();
        }
        this.mWeightClass = weightClass;
        this.mWidthClass = widthClass;
        this.mHeight = height;
        this.mWidth = width;
        this.mDsFlags = dsFlags;
        this.mUsFlags = usFlags;
    }

    public FontDescriptorSpecificationTriplet(final RawTriplet rawTriplet) throws AFPException {
        super(31, rawTriplet);
        // Lengths 7 to 18 pass, but a length from 8 to 17 still leaves mUsFlags null. Such content
        // is written back as 7 bytes.
        if ((rawTriplet.mContent.length < 7) || (rawTriplet.mContent.length > 18)) {
            throw new AFPDataException("Illegal Font Descriptor Specification Triplet.");
        }
        this.mWeightClass = FontWeightClass.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 0));
        this.mWidthClass = FontWidthClass.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 1));
        // A zero height or width word is read as null.
        this.mHeight = AFPSpecialValues.replace(ByteArrayUtil.getWord(rawTriplet.mContent, 2), 0, null);
        this.mWidth = AFPSpecialValues.replace(ByteArrayUtil.getWord(rawTriplet.mContent, 4), 0, null);
        this.mDsFlags = ByteArrayUtil.getByte(rawTriplet.mContent, 6);
        // Byte 17 is read only when the content is exactly 18 bytes, the largest length the check
        // above allows.
        if (rawTriplet.mContent.length >= 18) {
            this.mUsFlags = ByteArrayUtil.getByte(rawTriplet.mContent, 17);
        }
        else {
            this.mUsFlags = null;
        }
    }

    @Override
    protected byte[] makeRawTripletContent(final TripletContext context) throws AFPException {
        // Java zero-fills new arrays, so in the 18-byte form bytes 7 to 16 are written as zeros.
        final int length = (this.mUsFlags != null) ? 18 : 7;
        final byte[] content = new byte[length];
        ByteArrayUtil.setByte(content, 0, this.mWeightClass.mCode);
        ByteArrayUtil.setByte(content, 1, this.mWidthClass.mCode);
        ByteArrayUtil.setWord(content, 2, AFPSpecialValues.replace(this.mHeight, null, 0).intValue());
        ByteArrayUtil.setWord(content, 4, AFPSpecialValues.replace(this.mWidth, null, 0).intValue());
        ByteArrayUtil.setByte(content, 6, this.mDsFlags);
        if (length >= 18) {
            // The Integer is unboxed here, and this line is reached only when mUsFlags is
            // non-null.
            ByteArrayUtil.setByte(content, 17, this.mUsFlags);
        }
        return content;
    }

    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Font Descriptor Specification Triplet [");
        stringBuilder.append(this.mWeightClass);
        stringBuilder.append(", ");
        stringBuilder.append(this.mWidthClass);
        stringBuilder.append(", height=");
        stringBuilder.append(this.mHeight);
        stringBuilder.append(", width=");
        stringBuilder.append(this.mWidth);
        stringBuilder.append(", dsFlags=");
        // The flags print as two hex digits in X'..' form; for example, 0x84 prints as X'84'.
        stringBuilder.append(String.format("X'%02x'", this.mDsFlags));
        if (this.mUsFlags != null) {
            stringBuilder.append(", usFlags=");
            stringBuilder.append(String.format("X'%02x'", this.mUsFlags));
        }
        stringBuilder.append(']');
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // The hash uses only this class's fields. Objects that equals treats as equal have equal
        // fields, so they still hash alike.
        return Objects.hash(this.mDsFlags, this.mHeight, this.mUsFlags, this.mWeightClass, this.mWidth, this.mWidthClass);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj) || (getClass() != obj.getClass())) {
            return false;
        }
        final FontDescriptorSpecificationTriplet other = (FontDescriptorSpecificationTriplet) obj;
        return Objects.equals(this.mWidthClass, other.mWidthClass) && Objects.equals(this.mWeightClass, other.mWeightClass) && Objects.equals(this.mHeight, other.mHeight) && Objects.equals(this.mWidth, other.mWidth) && (this.mDsFlags == other.mDsFlags)
                && Objects.equals(this.mUsFlags, other.mUsFlags);
    }

    /**
     * Bit masks for mDsFlags. Each flag has its own bit.
     */
    public static class FontDsFlags {

        public static final int FLAG_ITALIC = 128;
        public static final int FLAG_UNDERSCORE = 64;
        public static final int FLAG_RESERVED = 32;
        public static final int FLAG_HOLLOW = 16;
        public static final int FLAG_OVERSTRUCK = 8;
        public static final int FLAG_PROPORTIONAL = 4;
        public static final int FLAG_KERNED = 2;
        public static final int FLAG_SPECIFIED_IF_ZERO = 1;
        public static final int MASK_SPECIFIED = 255;

        private FontDsFlags() {
        }
    }

    /**
     * Bit masks for mUsFlags, used the same way; they apply only when that byte is present.
     */
    public static class FontUsFlags {

        public static final int FLAG_RESERVED = 128;
        public static final int FLAG_OUTLINE_OR_VECTOR = 64;
        public static final int FLAG_TRANSFORM = 32;

        private FontUsFlags() {
        }
    }

    /**
     * The codes 0 to 9 are the values allowed in content byte 0; fromCode looks them up in the
     * EnumCodes registry.
     */
    public static enum FontWeightClass {

        NOT_SPECIFIED(0),

        ULTRA_LIGHT(1),

        EXTRA_LIGHT(2),

        LIGHT(3),

        SEMI_LIGHT(4),

        MEDIUM(5),

        SEMI_BOLD(6),

        BOLD(7),

        EXTRA_BOLD(8),

        ULTRA_BOLD(9);

        public final int mCode;

        private FontWeightClass(final int code) {
            this.mCode = code;
            EnumCodes.register(this.mCode, this);
        }

        public static FontWeightClass fromCode(final int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, FontWeightClass.class);
        }
    }

    /**
     * The codes 0 to 9 are the values allowed in content byte 1, registered and looked up the same
     * way as the weight classes.
     */
    public static enum FontWidthClass {

        NOT_SPECIFIED(0),

        ULTRA_CONDENSED(1),

        EXTRA_CONDENSED(2),

        CONDENSED(3),

        SEMI_CONDENSED(4),

        MEDIUM(5),

        SEMI_EXPANDED(6),

        EXPANDED(7),

        EXTRA_EXPANDED(8),

        ULTRA_EXPANDED(9);

        public final int mCode;

        private FontWidthClass(final int code) {
            this.mCode = code;
            EnumCodes.register(this.mCode, this);
        }

        public static FontWidthClass fromCode(final int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, FontWidthClass.class);
        }
    }

}
