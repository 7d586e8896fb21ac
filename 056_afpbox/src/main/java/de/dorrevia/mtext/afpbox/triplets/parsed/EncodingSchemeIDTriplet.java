package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.nio.charset.Charset;
import java.util.Objects;

/**
 * A parsed <b>Encoding Scheme ID Triplet</b>.
 * <p>
 * This triplet provides the encoding scheme for code page data, and optionally the encoding scheme for user data.
 */
public final class EncodingSchemeIDTriplet extends AbstractParsedTriplet {
	public EncodingSchemeForCodePage	mEncodingSchemeForCodePage;
	public EncodingSchemeForUserData	mEncodingSchemeForUserData;

	/**
	 * Copy constructor.
	 */
	public EncodingSchemeIDTriplet(EncodingSchemeIDTriplet triplet) {
		this(triplet.mEncodingSchemeForCodePage, triplet.mEncodingSchemeForUserData);
	}

	/**
	 * Trivial constructor.
	 * 
	 * @param encodingSchemeForCodePage
	 *            encoding scheme for coded presentation text data. One of {@link EncodingSchemeForCodePage} enumeration
	 *            values.
	 * @param encodingSchemeForUserData
	 *            optional encoding scheme for user data. Either a supported encoding scheme or {@code null} if no
	 *            encoding scheme is provided for user data.
	 */
	public EncodingSchemeIDTriplet(EncodingSchemeForCodePage encodingSchemeForCodePage,
			EncodingSchemeForUserData encodingSchemeForUserData) {
		super(0x50);

		mEncodingSchemeForCodePage = encodingSchemeForCodePage;
		mEncodingSchemeForUserData = encodingSchemeForUserData;
	}

	/**
	 * Parsing constructor.
	 * 
	 * @param rawTriplet
	 *            triplet to be decoded
	 * @throws AFPException
	 *             if decoding fails
	 */
	public EncodingSchemeIDTriplet(RawTriplet rawTriplet) throws AFPException {
		super(0x50, rawTriplet);

		// Content is either a 2-byte code page scheme alone or that followed by a 2-byte user data
		// scheme. Any other length is rejected.
		if (rawTriplet.mContent.length != 2 && rawTriplet.mContent.length != 4) {
			throw new AFPDataException("Illegal Encoding Scheme ID Triplet: Invalid length.");
		}

		int rawEncodingSchemeForCodePage = ByteArrayUtil.getWord(rawTriplet.mContent, 0);
		// A zero word is not looked up but mapped to null, so null means no code page scheme.
		// makeRawTripletContent writes null back as zero.
		mEncodingSchemeForCodePage = (rawEncodingSchemeForCodePage != 0 ? EncodingSchemeForCodePage
				.fromCode(rawEncodingSchemeForCodePage) : null);

		// A 4-byte content always carries a user data scheme, and fromCode rejects codes it does
		// not know. A 2-byte content leaves the field null.
		if (rawTriplet.mContent.length >= 4) {
			int rawEncodingSchemeForUserData = ByteArrayUtil.getWord(rawTriplet.mContent, 2);
			mEncodingSchemeForUserData = EncodingSchemeForUserData.fromCode(rawEncodingSchemeForUserData);
		} else {
			mEncodingSchemeForUserData = null;
		}
	}

	@Override
	public byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		// The size follows the user data field: 2 bytes when it is null and 4 when it is set.
		// These are the two lengths the parsing constructor accepts.
		byte[] rawContent = new byte[(mEncodingSchemeForUserData != null ? 4 : 2)];

		// Null is encoded as 0, the reverse of the mapping in the parsing constructor.
		int rawEncodingSchemeForCodePage = (mEncodingSchemeForCodePage != null ? mEncodingSchemeForCodePage.mCode : 0);

		ByteArrayUtil.setWord(rawContent, 0, rawEncodingSchemeForCodePage);

		if (mEncodingSchemeForUserData != null) {
			ByteArrayUtil.setWord(rawContent, 2, mEncodingSchemeForUserData.mCode);
		}

		return rawContent;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mEncodingSchemeForCodePage, mEncodingSchemeForUserData);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!super.equals(obj) || getClass() != obj.getClass()) {
			return false;
		}

		EncodingSchemeIDTriplet other = (EncodingSchemeIDTriplet) obj;

		// Enum constants are singletons, so identity comparison is enough, and two nulls compare
		// equal.
		return mEncodingSchemeForCodePage == other.mEncodingSchemeForCodePage
				&& mEncodingSchemeForUserData == other.mEncodingSchemeForUserData;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("EncodingSchemeIDTriplet");
		sb.append(" [");
		sb.append("encodingSchemeForCodePage=");
		sb.append(mEncodingSchemeForCodePage);
		sb.append(", ");
		sb.append("encodingSchemeForUserData=");
		sb.append(mEncodingSchemeForUserData);
		sb.append(']');

		return sb.toString();
	}

	/**
	 * AFP supported encoding schemes for coded presentation text data.
	 */
	public enum EncodingSchemeForCodePage {
		/** Default single-byte */
		DEFAULT_SINGLE_BYTE(0x0100),
		/** Default double-byte */
		DEFAULT_DOUBLE_BYTE(0x0200),
		/** PC Data (ASCII) */
		PC_DATA_ASCII(0x2100),
		/** PC Display (ASCII) */
		PC_DISPLAY_ASCII(0x3100),
		/** EBCDIC Single-byte */
		EBCDIC_SINGLE_BYTE(0x6100),
		/** EBCDIC Double-byte */
		EBCDIC_DOUBLE_BYTE(0x6200),
		/** UTF-16, including supplementary UTF-16 Surrogates */
		UTF_16_INCLUDING_SURROGATES(0x7200),
		/** Unicode Presentation */
		UNICODE_PRESENTATION(0x8200);

		/** Internal code */
		public final int mCode;

		private EncodingSchemeForCodePage(int code) {
			mCode = code;
			// Registering each constant here is what lets fromCode resolve a raw code to this
			// constant.
			EnumCodes.register(mCode, this);
		}

		/**
		 * Get the code point size in bytes of this encoding scheme.
		 * 
		 * @return code point size in bytes (1, 2, 4, ...)
		 */
		public int getCodePointSize() {
			// The size is the low nibble of the high byte. For example, 0x6200 >>> 8 = 0x62, and
			// 0x62 & 0x0F = 2.
			return (mCode >>> 8) & 0x0F;
		}

		/**
		 * Get the constant object matching a given code.
		 * 
		 * @param code
		 *            internal code
		 * @return constant object
		 * @throws AFPEnumException
		 *             if the specified code does not match any supported value
		 */
		public static EncodingSchemeForCodePage fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, EncodingSchemeForCodePage.class);
		}
	}

	/**
	 * AFP supported encoding schemes for user data.
	 */
	public enum EncodingSchemeForUserData {
		/** UTF-16, including supplementary UTF-16 Surrogates */
		UTF_16_INCLUDING_SURROGATES(0x7200, AFPCharsets.UTF_16_BE),
		/** UTF-8 */
		UTF_8(0x7807, AFPCharsets.UTF_8),
		/** PC Data - US-ASCII */
		PC_DATA_ASCII(0x2100, AFPCharsets.US_ASCII),
		/** EBCDIC Single-byte (IBM-500) */
		EBCDIC_SINGLE_BYTE(0x6100, AFPCharsets.IBM_500);

		/** Internal code */
		public final int	mCode;
		/** Equivalent Java character set */
		public final Charset	mCharset;

		private EncodingSchemeForUserData(int code, Charset charset) {
			mCode = code;
			mCharset = charset;
			EnumCodes.register(mCode, this);
		}

		/**
		 * Determine if this encoding scheme has variable code point size.
		 * 
		 * @return {@code true} if the code point size is variable, {@code false} if this encoding scheme has fixed code
		 *         point size.
		 */
		public boolean isCodePointSizeVariable() {
			// A nibble of 8 marks variable size. For UTF_8, 0x7807 >>> 8 = 0x78, and 0x78 & 0x0F =
			// 8.
			return ((mCode >>> 8) & 0x0F) == 0x08;
		}

		/**
		 * Get the code point size in bytes of this encoding scheme.
		 * 
		 * @return code point size in bytes (1, 2, 4, ...) or {@code null} if the code point size is variable.
		 */
		public Integer getCodePointSize() {
			// This is the same nibble as isCodePointSizeVariable, so UTF_8 yields null while
			// UTF_16_INCLUDING_SURROGATES (0x7200) yields 2.
			int result = (mCode >>> 8) & 0x0F;
			if (result == 0x08) {
				return null;
			}
			return result;
		}

		/**
		 * Get the constant object matching a given code.
		 * 
		 * @param code
		 *            internal code
		 * @return constant object
		 * @throws AFPEnumException
		 *             if the specified code does not match any supported value
		 */
		public static EncodingSchemeForUserData fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, EncodingSchemeForUserData.class);
		}
	}
}
