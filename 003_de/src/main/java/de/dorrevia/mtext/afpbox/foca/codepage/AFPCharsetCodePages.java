/*
 * Builds AFPCodePage implementations from a Java Charset rather than from code page structured
 * fields. forCharset picks a Unicode page for the two supported UTF charsets and a fixed-width
 * big-endian page for any other charset. Both page types answer GID and code point lookups by
 * translating through CharacterGIDRegistry on every call, creating a new CPIRepeatingGroup each
 * time instead of consulting stored tables.
 */
package de.dorrevia.mtext.afpbox.foca.codepage;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex.CPIRepeatingGroup;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;

import java.nio.charset.Charset;

public class AFPCharsetCodePages {

	private AFPCharsetCodePages() {
	}

	private final static String SPACE = " ";
	/**
	 * GID reported for code points that turn out invalid, in place of a registry lookup.
	 */
	private final static String CHARACTER_GID_SPACE = "SP010000";

	public static AFPCodePage forCharset(Charset charset) throws AFPException {
		// Identity comparison: only the exact constant instances from AFPCharsets select a Unicode
		// page, and any other charset whose string form starts with "UTF" is rejected below.
		if (charset == AFPCharsets.UTF_8)
			return new AFPCharsetCodePageUnicode(AFPCodePointCodec.Unicode.UTF_8);
		if (charset == AFPCharsets.UTF_16_BE)
			return new AFPCharsetCodePageUnicode(AFPCodePointCodec.Unicode.UTF_16_BE);
		if (charset.toString().startsWith("UTF"))
			throw new AFPDataException(String.format("Unsupported unicode charset: %s", charset));

		// The encoded width of a space fixes the code point size: 2 bytes selects the double-byte
		// codec and any other width the single-byte codec, while the measured width itself is
		// still passed on.
		int codePointSize = SPACE.getBytes(charset).length;
		return new AFPCharsetCodePageConstantSizeBE(charset, codePointSize == 2 ? AFPCodePointCodec.DoubleByte.INSTANCE
				: AFPCodePointCodec.SingleByte.INSTANCE, codePointSize);
	}

	private abstract static class AbstractAFPCharsetCodePage implements AFPCodePage {

		protected final AFPCodePointCodec mCodePointCodec;
		protected final int mSpaceCharacterCodePoint;

		protected AbstractAFPCharsetCodePage(AFPCodePointCodec codePointCodec, int spaceCharacterCodePoint) {
			mCodePointCodec = codePointCodec;
			mSpaceCharacterCodePoint = spaceCharacterCodePoint;
		}

		@Override
		public AFPCodePointCodec getCodePointCodec() {
			return mCodePointCodec;
		}

		@Override
		public int getSpaceCharacterCodePoint() {
			return mSpaceCharacterCodePoint;
		}

		@Override
		public boolean isVariableSpace() {
			// Charset-based pages always report variable space, whereas AFPExplicitCodePage reads
			// this from its use flags.
			return true;
		}
	}

	public static final class AFPCharsetCodePageConstantSizeBE extends AbstractAFPCharsetCodePage {

		private final Charset mCharset;
		private final int mCodePointSize;
		private final int mNumCodePoints;

		private AFPCharsetCodePageConstantSizeBE(Charset charset, AFPCodePointCodec codePointCodec, int codePointSize) {
			// The space code point is the charset's encoding of " " read as one big-endian
			// integer, so a one-byte encoding gives that byte's value.
			super(codePointCodec, byteArrayToInt(SPACE.getBytes(charset)));
			mCharset = charset;
			mCodePointSize = codePointSize;
			// Count of code points the fixed width can address; the multiplication binds tighter
			// than the shift, so 1 byte gives 1 << 8 = 256 and 2 bytes give 1 << 16 = 65536.
			mNumCodePoints = 1 << Byte.SIZE * codePointSize;
		}

		public CPIRepeatingGroup getRepeatingGroupByCharacterGID(String characterGID) {
			// Note: this is an alternative implementation to the use of generic hash maps.
			// It is based on a decoded code point decoding and encoding the code point to the external code page.

			final int unicodeCodePoint = CharacterGIDRegistry.INSTANCE.getEntryByCharacterGID(characterGID).mUnicodeCodePoint;
			// The registry's Unicode value is encoded with the charset, and the resulting bytes
			// are read as one big-endian integer to give the code point.
			String string = new String(new int[] { unicodeCodePoint }, 0, 1);
			byte[] data = string.getBytes(mCharset);
			int codePoint = byteArrayToInt(data);

			// Only a registry value of U+FFFD counts as invalid, and it gets use flags 128 instead
			// of 0.
			boolean isValid = unicodeCodePoint != 65533;
			return new CPIRepeatingGroup(characterGID, isValid ? 0 : 128, codePoint, new int[] { unicodeCodePoint });
		}

		public CPIRepeatingGroup getRepeatingGroupByCharacterCodePoint(int codePoint) {
			// Note: this is an alternative implementation to the use of generic hash maps.
			// It is based on a decoded code point decoding and encoding the code point to the external code page.

			int unicodeCodePoint;
			// Code points at or beyond the width's range cannot be written as bytes, so they are
			// treated like U+FFFD.
			if (codePoint < mNumCodePoints) {
				// The code point is written as mCodePointSize big-endian bytes and decoded; the
				// String constructor substitutes U+FFFD for bytes the charset cannot map, so such
				// bytes also end up invalid.
				final String string = new String(intToByteArray(codePoint, mCodePointSize), mCharset);
				unicodeCodePoint = string.codePointAt(0);
			} else {
				unicodeCodePoint = 65533;
			}

			boolean isValid = unicodeCodePoint != 65533;
			return new CPIRepeatingGroup(isValid ? CharacterGIDRegistry.INSTANCE.getEntryByUnicodeCodePoint(unicodeCodePoint).mCharacterGID : CHARACTER_GID_SPACE, isValid ? 0
					: 128, codePoint, new int[] { unicodeCodePoint });
		}

		/**
		 * Accumulates most significant byte first: the running total is shifted left 8 bits before
		 * each next byte value is added, so byte values 0x12, 0x34 give 0x1234.
		 */
		private static int byteArrayToInt(byte[] bytes) {
			int result = 0;
			for (int i = 0; i < bytes.length; i++)
				result = (result << Byte.SIZE) + ByteArrayUtil.getByte(bytes, i);
			return result;
		}

		/**
		 * Inverse of byteArrayToInt: fills from the last index backwards with the low 8 bits, so
		 * 0x1234 with length 2 gives 0x12, 0x34, and bits beyond length bytes are dropped.
		 */
		private static byte[] intToByteArray(int codePoint, int length) {
			byte[] result = new byte[length];
			for (int i = length - 1; i >= 0; i--) {
				ByteArrayUtil.setByte(result, i, codePoint & 0xFF);
				codePoint >>>= Byte.SIZE;
			}
			return result;
		}
	}

	public static final class AFPCharsetCodePageUnicode extends AbstractAFPCharsetCodePage {
		private AFPCharsetCodePageUnicode(AFPCodePointCodec codePointCodec) {
			// Unicode pages use the Unicode scalar value itself as the code point, so the space
			// code point is 32.
			super(codePointCodec, SPACE.codePointAt(0));
		}

		public CPIRepeatingGroup getRepeatingGroupByCharacterGID(String characterGID) {
			final int unicodeCodePoint = CharacterGIDRegistry.INSTANCE.getEntryByCharacterGID(characterGID).mUnicodeCodePoint;
			boolean isValid = unicodeCodePoint != 65533;
			// The code point equals the registry's Unicode value, with no charset encoding step.
			return new CPIRepeatingGroup(characterGID, isValid ? 0 : 128, unicodeCodePoint, new int[] { unicodeCodePoint });
		}

		public CPIRepeatingGroup getRepeatingGroupByCharacterCodePoint(int codePoint) {
			// Any code point other than U+FFFD is looked up directly in the registry.
			boolean isValid = codePoint != 65533;
			return new CPIRepeatingGroup(isValid ? CharacterGIDRegistry.INSTANCE.getEntryByUnicodeCodePoint(codePoint).mCharacterGID : CHARACTER_GID_SPACE, isValid ? 0
					: 128, codePoint, new int[] { codePoint });
		}
	}
}
