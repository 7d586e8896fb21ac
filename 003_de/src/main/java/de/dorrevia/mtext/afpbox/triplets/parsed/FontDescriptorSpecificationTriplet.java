/*
 * Maps the Font Descriptor Specification triplet to typed fields: weight and width classes as
 * enums, height and width as nullable Integers, and the DS and optional US flag bytes as ints. The
 * raw constructor checks the content length, decodes each byte through the enums' fromCode lookups
 * and turns zero sizes into null. makeRawTripletContent reverses each step and picks a 7- or
 * 18-byte layout depending on whether US flags are present. FontDsFlags and FontUsFlags only hold
 * bit masks for testing mDsFlags and mUsFlags.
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

/**
 * Font Descriptor Specification Triplet X'1F'.
 * 
 * Content: 1 byte font weight class, 1 byte font width class, 2 byte height (0 = not specified), 2 byte width (0 = not
 * specified), 1 byte DS flags, and, if the content is 18 bytes long, the US flags in byte 17.
 */
public final class FontDescriptorSpecificationTriplet extends AbstractParsedTriplet {
	
	public FontWeightClass mWeightClass;
	public FontWidthClass mWidthClass;
	/**
	 * Null means not specified: null is written as 0 and a stored 0 is read back as null, so a
	 * value of 0 set here comes back as null after a round trip.
	 */
	public Integer mHeight;
	public Integer mWidth;
	public int mDsFlags;
	/**
	 * Null when the content is shorter than 18 bytes; whether it is null decides the written
	 * length.
	 */
	public Integer mUsFlags;
	
	public enum FontWeightClass {
		
		NOT_SPECIFIED(0), ULTRA_LIGHT(1), EXTRA_LIGHT(2), LIGHT(3), SEMI_LIGHT(4), MEDIUM(5), SEMI_BOLD(6), BOLD(7), EXTRA_BOLD(
			8),
		ULTRA_BOLD(9);
		
		public final int mCode;
		
		/**
		 * Each constant registers its code with EnumCodes as it is created; fromCode then asks
		 * EnumCodes for the instance of this class with that code.
		 */
		private FontWeightClass(final int code) {
			mCode = code;
			EnumCodes.register(mCode, this);
		}
		
		/**
		 * Get the enum instance for the specified code.
		 * 
		 * @param code
		 *            the code of the enum instance
		 * @return the enum instance, never null
		 * @throws AFPEnumException
		 *             The code is not defined by this enum type.
		 */
		public static FontWeightClass fromCode(final int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, FontWeightClass.class);
		}
	}
	
	public enum FontWidthClass {
		
		NOT_SPECIFIED(0), ULTRA_CONDENSED(1), EXTRA_CONDENSED(2), CONDENSED(3), SEMI_CONDENSED(4), MEDIUM(5), SEMI_EXPANDED(
			6), EXPANDED(7),
		EXTRA_EXPANDED(8), ULTRA_EXPANDED(9);
		
		public final int mCode;
		
		private FontWidthClass(final int code) {
			mCode = code;
			EnumCodes.register(mCode, this);
		}
		
		/**
		 * Get the enum instance for the specified code.
		 * 
		 * @param code
		 *            the code of the enum instance
		 * @return the enum instance, never null
		 * @throws AFPEnumException
		 *             The code is not defined by this enum type.
		 */
		public static FontWidthClass fromCode(final int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, FontWidthClass.class);
		}
	}
	
	public static class FontDsFlags {
		
		/**
		 * Bit masks for mDsFlags, tested with a bitwise AND; e.g. mDsFlags 0x84 has FLAG_ITALIC
		 * (0x80) and FLAG_PROPORTIONAL (0x04) set.
		 */
		public static final int FLAG_ITALIC = 0x80;
		public static final int FLAG_UNDERSCORE = 0x40;
		public static final int FLAG_RESERVED = 0x20;
		public static final int FLAG_HOLLOW = 0x10;
		public static final int FLAG_OVERSTRUCK = 0x08;
		public static final int FLAG_PROPORTIONAL = 0x04;
		public static final int FLAG_KERNED = 0x02;
		public static final int FLAG_SPECIFIED_IF_ZERO = 0x80;
		public static final int MASK_SPECIFIED = 0xff;
		
		private FontDsFlags() {
			// not to be instantiated
		}
	}
	
	public static class FontUsFlags {
		
		/**
		 * Bit masks for mUsFlags, meaningful only when that field is not null.
		 */
		public static final int FLAG_RESERVED = 0x80;
		public static final int FLAG_OUTLINE_OR_VECTOR = 0x40;
		public static final int FLAG_TRANSFORM = 0x20;
		
		private FontUsFlags() {
			// not to be instantiated
		}
	}
	
	public FontDescriptorSpecificationTriplet(final FontDescriptorSpecificationTriplet t) {
		this(t.mWeightClass, t.mWidthClass, t.mHeight, t.mWidth, t.mDsFlags, t.mUsFlags);
	}
	
	public FontDescriptorSpecificationTriplet(final FontWeightClass weightClass,
		final FontWidthClass widthClass, final Integer height, final Integer width,
		final int dsFlags, final Integer usFlags) {
		super(31);
		// Both classes are required because makeRawTripletContent reads their mCode without a null
		// check; sizes and US flags may be null.
		if (weightClass == null || widthClass == null)
			throw new IllegalArgumentException();
		mWeightClass = weightClass;
		mWidthClass = widthClass;
		mHeight = height;
		mWidth = width;
		mDsFlags = dsFlags;
		mUsFlags = usFlags;
	}
	
	public FontDescriptorSpecificationTriplet(final RawTriplet t) throws AFPException {
		super(31, t);
		
		// Accepts 7 to 18 bytes. Bytes 7 to 16 are neither read here nor kept, so a content of 8
		// to 17 bytes is later written back as 7 bytes.
		if (t.mContent.length < 7 || t.mContent.length > 18)
			throw new AFPDataException("Illegal Font Descriptor Specification Triplet.");
		mWeightClass = FontWeightClass.fromCode(ByteArrayUtil.getByte(t.mContent, 0));
		mWidthClass = FontWidthClass.fromCode(ByteArrayUtil.getByte(t.mContent, 1));
		// A height word of 0 becomes null; e.g. X'0000' gives null and X'00F0' gives 240.
		mHeight = AFPSpecialValues.replace(ByteArrayUtil.getWord(t.mContent, 2),
			0, null);
		mWidth =
			AFPSpecialValues.replace(ByteArrayUtil.getWord(t.mContent, 4), 0,
				null);
		mDsFlags = ByteArrayUtil.getByte(t.mContent, 6);
		// Only an 18-byte content carries the US flags, in its last byte.
		if (t.mContent.length >= 18)
			mUsFlags = ByteArrayUtil.getByte(t.mContent, 17);
		else
			mUsFlags = null;
	}
	
	@Override
	protected byte[] makeRawTripletContent(final TripletContext context) throws AFPException {
		// 7 bytes without US flags; otherwise 18, with the flags in the last byte and bytes 7 to
		// 16 left zero.
		int length = mUsFlags == null ? 7 : 18;
		byte[] content = new byte[length];
		ByteArrayUtil.setByte(content, 0, mWeightClass.mCode);
		ByteArrayUtil.setByte(content, 1, mWidthClass.mCode);
		// Null sizes go back to 0, the not-specified value.
		ByteArrayUtil.setWord(content, 2,
			AFPSpecialValues.replace(mHeight, null, 0).intValue());
		ByteArrayUtil.setWord(content, 4,
			AFPSpecialValues.replace(mWidth, null, 0).intValue());
		ByteArrayUtil.setByte(content, 6, mDsFlags);
		if (length >= 18)
			ByteArrayUtil.setByte(content, 17, mUsFlags);
		return content;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Font Descriptor Specification Triplet [");
		sb.append(mWeightClass);
		sb.append(", ");
		sb.append(mWidthClass);
		sb.append(", height=");
		sb.append(mHeight);
		sb.append(", width=");
		sb.append(mWidth);
		sb.append(", dsFlags=");
		sb.append(String.format("X'%02x'", mDsFlags));
		if (mUsFlags != null) {
			sb.append(", usFlags=");
			sb.append(String.format("X'%02x'", mUsFlags));
		}
		sb.append(']');
		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		// Uses the six fields only. Objects that equals accepts still get equal hashes, since
		// equals compares these same fields.
		return Objects.hash(mDsFlags, mHeight, mUsFlags, mWeightClass, mWidth, mWidthClass);
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		FontDescriptorSpecificationTriplet other = (FontDescriptorSpecificationTriplet) obj;
		return Objects.equals(mWidthClass, other.mWidthClass)
			&& Objects.equals(mWeightClass, other.mWeightClass)
			&& Objects.equals(mHeight, other.mHeight) && Objects.equals(mWidth, other.mWidth)
			&& mDsFlags == other.mDsFlags && Objects.equals(mUsFlags, other.mUsFlags);
	}
}
