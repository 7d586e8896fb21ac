/*
 * Defines how a code page's code points are packed into and read from byte data. There is one
 * fixed-width implementation for one byte per code point, one for two bytes, and package-private
 * UTF-8 and UTF-16BE implementations that go through Java strings. Each decodeCodePoints reads the
 * same layout that the matching encodeCodePoints writes.
 */
package de.dorrevia.mtext.afpbox.foca.codepage;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;

import java.nio.charset.Charset;

/**
 * A codec for encoding and decoding code point representations of one particular code page.
 */
public interface AFPCodePointCodec {

	int[] decodeCodePoints(byte[] data) throws AFPException;

	byte[] encodeCodePoints(int[] codePoints) throws AFPException;

	public enum SingleByte implements AFPCodePointCodec {
		INSTANCE;

		public int[] decodeCodePoints(byte[] data) throws AFPException {
			// One code point per byte, in order; empty data gives an empty array.
			int[] codePoints = new int[data.length];
			for (int i = 0; i < data.length; i++)
				codePoints[i] = ByteArrayUtil.getByte(data, i);
			return codePoints;
		}

		public byte[] encodeCodePoints(int[] codePoints) throws AFPException {
			byte[] data = new byte[codePoints.length];
			for (int i = 0; i < data.length; i++)
				ByteArrayUtil.setByte(data, i, codePoints[i]);
			return data;
		}
	}

	public enum DoubleByte implements AFPCodePointCodec {
		INSTANCE;

		public int[] decodeCodePoints(byte[] data) throws AFPException {
			// Two bytes per code point, so odd lengths are rejected: 6 bytes give 3 code points,
			// while 5 bytes throw AFPDataException.
			if (data.length % 2 != 0)
				throw new AFPDataException(String.format("Illegal string data length: %s", data.length));
			int strLength = data.length / 2;
			int[] codePoints = new int[strLength];
			for (int i = 0; i < strLength; i++)
				codePoints[i] = ByteArrayUtil.getWord(data, i * 2);
			return codePoints;
		}

		public byte[] encodeCodePoints(int[] codePoints) throws AFPException {
			byte[] data = new byte[codePoints.length * 2];
			for (int i = 0; i < codePoints.length; i++)
				ByteArrayUtil.setWord(data, i * 2, codePoints[i]);
			return data;
		}
	}

	enum Unicode implements AFPCodePointCodec {
		UTF_8(AFPCharsets.UTF_8), UTF_16_BE(AFPCharsets.UTF_16_BE);

		private final Charset mCharset;

		private Unicode(Charset charset) {
			mCharset = charset;
		}

		public int[] decodeCodePoints(byte[] data) throws AFPException {
			String string = new String(data, mCharset);
			int codePoint, numCodePoints = 0;
			// The first pass only counts code points, stepping one or two chars per code point so
			// a surrogate pair counts once; the second pass fills the array sized from that count.
			for (int i = 0; i < string.length(); numCodePoints++, i += Character.charCount(codePoint))
				codePoint = string.codePointAt(i);

			int[] codePoints = new int[numCodePoints];
			int position = 0;
			for (int i = 0; i < string.length(); i += Character.charCount(codePoint)) {
				codePoint = string.codePointAt(i);
				codePoints[position++] = codePoint;
			}

			return codePoints;
		}

		public byte[] encodeCodePoints(int[] codePoints) throws AFPException {
			// Builds a String from the code points and then encodes it; an int that is not a valid
			// code point makes the String constructor throw IllegalArgumentException.
			final String string = new String(codePoints, 0, codePoints.length);
			return string.getBytes(mCharset);
		}
	}
}
