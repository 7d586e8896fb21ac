/*
 * Turns binary flags, longs, strings and empty fields into fixed-width byte or char arrays as a
 * Command describes them. Static methods take length, encoding, padding char, alignment, clipping
 * side and byte order explicitly; the protected instance methods read the same settings from the
 * command passed to setCommand, which must therefore be called first. Values that are too long are
 * clipped and values that are too short are padded, using getDefaultPaddingChar when no padding
 * char is configured. Helpers at the end convert between longs and big-endian byte arrays and pack
 * boolean arrays into bytes.
 */
package de.dorrevia.moms.configuration.extension.stack.marking;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;

public class CommandValueEncoder {

	/**
	 * The command to use.
	 */
	protected Command command;

	public CommandValueEncoder() {
		super();
	}

	public void setCommand(Command command) {
		this.command = command;
	}

	/**
	 * An explicit padding char always wins. Otherwise numeric text encodings pad with '0', STRING
	 * pads with a space, and any other encoding, such as NONE, pads with a zero byte; encoding
	 * must then be non-null, because a switch on a null enum throws NullPointerException.
	 */
	public static byte getDefaultPaddingChar(Command.Encoding encoding, Byte paddingChar) {
		if (paddingChar != null) {
			return paddingChar.byteValue();
		}

		switch (encoding) {
		case STR_BINARY:
		case STR_DECIMAL:
		case STR_OCTAL:
		case STR_HEXADECIMAL:
			return '0';
		case STRING:
			return ' ';
		default:
			return 0;
		}
	}

	// ##################### value encoding specific methods ###########################

	protected byte[] encodeBinaryValue(byte value) {
		return encodeBinaryValue(value, command._getEncoding(), command.getLength(), command._getPaddingChar(), command.getAlignmentE());
	}

	/**
	 * Encodes and returns byte array representation of a binary value.
	 */
	public static byte[] encodeBinaryValue(byte value, Command.Encoding encoding, int length, Byte paddingChar, Command.Alignment alignment) {
		byte b = 0;

		byte[] bytes = new byte[length];

		// NONE writes the value byte itself, while every other encoding writes the character '0'
		// for zero and '1' for any non-zero value.
		if (encoding == Command.Encoding.NONE) {
			b = value;
		} else {
			if (value == 0) {
				b = '0';
			} else {
				b = '1';
			}
		}

		// A length of 1 skips padding because its single slot is overwritten below; length must be
		// at least 1, or the write below throws.
		if (length > 1) {
			paddingChar = getDefaultPaddingChar(encoding, paddingChar);
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = paddingChar.byteValue();
			}
		}

		// Example: value 3 with STR_DECIMAL, length 4 and no padding char gives "0001" for RIGHT
		// and "1000" for any other alignment.
		if (alignment == Command.Alignment.RIGHT) {
			bytes[bytes.length - 1] = b;
		} else {
			bytes[0] = b;
		}

		return bytes;
	}

	protected byte[] encodeLongValue(long value) {
		return encodeLongValue(value, command.getLength(), command._getEncoding(), command._getPaddingChar(), command.getAlignmentE(), command
				._getClippingSide(), command._getByteOrder());
	}

	/**
	 * Encode long value.
	 * 
	 * @param value
	 *          the value to encode
	 * @return encoded byte array
	 */
	public static byte[] encodeLongValue(long value, int length, Command.Encoding encoding, Byte paddingChar, Command.Alignment alignment,
			Command.ClippingSide clippingSide, Command.ByteOrder bitOrder) {
		String str = null;
		switch (encoding) {
		case STR_BINARY:
			str = Long.toBinaryString(value);
			break;
		case STR_DECIMAL:
		case STRING:
			str = Long.toString(value);
			break;
		case STR_OCTAL:
			str = Long.toOctalString(value);
			break;
		case STR_HEXADECIMAL:
			str = Long.toHexString(value);
			break;
		case NONE:
			// NONE skips text rendering and produces raw big-endian bytes; the byte order argument
			// is not applied on this path.
			return convertLongToByteArray(value, length, encoding, paddingChar, alignment, clippingSide);
		default:
			throw new RuntimeException("No case for " + encoding + " in switch.");
		}

		byte[] bytes = str.getBytes();

		return formatValue(bytes, length, encoding, paddingChar, alignment, clippingSide, bitOrder);
	}

	protected static byte[] formatValue(byte[] bytes, int length, Command.Encoding encoding, Byte paddingChar, Command.Alignment alignment,
			Command.ClippingSide clippingSide, Command.ByteOrder bitOrder) {
		// Example: value 255 as STR_HEXADECIMAL in length 4 with RIGHT gives "ff", padded to
		// "00ff" and then reversed to "ff00" when the byte order is FORWARD. Text that is too long
		// is reversed before clipping, so "12345" in length 3 with FORWARD and a non-LEFT clipping
		// side becomes "54321" and then "543".
		if (bytes.length == length) {
			return turnaroundBytes(bytes, encoding, bitOrder);
		} else if (bytes.length < length) {
			return turnaroundBytes(copyByteArrayAligned(length, paddingChar, alignment, bytes, encoding), encoding, bitOrder);
		} else { // (bytes.length > length)
			return copyByteArrayClipped(length, clippingSide, turnaroundBytes(bytes, encoding, bitOrder));
		}
	}

	protected static byte[] turnaroundBytes(byte[] bytes, Command.Encoding encoding, Command.ByteOrder bitOrder) {

		// Only FORWARD reverses; any other byte order returns the same array instance.
		if (bitOrder != Command.ByteOrder.FORWARD) {
			return bytes;
		}

		// null and single-byte arrays are returned unchanged
		if ((bytes == null) || (bytes.length == 1)) {
			return bytes;
		}

		byte[] _bytes = new byte[bytes.length];

		// Fills a new array from both ends, so the caller's array is left unchanged.
		int i = 0, j = (bytes.length - 1);

		while (i < bytes.length) {
			_bytes[i++] = bytes[j--];
		}

		return _bytes;
	}

	protected byte[] encodeStringValue(String value) throws CommandValueGeneratorException {
		return encodeStringValue(value, command);
	}

	/**
	 * encodes string value as array of bytes
	 * 
	 * @param value
	 *          string value to be encoded
	 * @param command
	 *          command for encoding configuration
	 * @throws CommandValueGeneratorException
	 *           could not encode string, general encoding error
	 * @return array of bytes as encoded string value
	 */
	protected static byte[] encodeStringValue(String value, Command command) throws CommandValueGeneratorException {
		return encodeStringValue(value, command.getLength(), command._getEncoding(), command._getPaddingChar(), command.getAlignmentE(), command
				._getClippingSide(), command.getCharsetName());
	}

	protected static char[] encodeStringValueChars(String value, Command command) throws CommandValueGeneratorException {
		return encodeStringValueChars(value, command.getLength(), command._getEncoding(), command._getPaddingChar(), command.getAlignmentE(), command
				._getClippingSide());
	}

	protected char[] encodeStringValueChars(String value) throws CommandValueGeneratorException {
		return encodeStringValueChars(value, command);
	}

	public static byte[] encodeStringValue(String value, int length, Command.Encoding encoding, Byte paddingChar, Command.Alignment alignment,
			Command.ClippingSide clippingSide, String charsetName) throws CommandValueGeneratorException {

		byte[] bytes;

		// A null value is handled as empty, so the result is all padding.
		if (value == null) {
			bytes = new byte[0];
		} else {
			bytes = fitStringToCommandLength(value, encoding, clippingSide, charsetName, length);
		}

		if (bytes == null) {
			bytes = new byte[0];
		}

		// For a non-negative length the fitted bytes never exceed length, so only padding can
		// remain to be done here.
		if (bytes.length == length) {
			return bytes;
		}

		return copyByteArrayAligned(length, paddingChar, alignment, bytes, encoding);
	}

	private static byte[] fitStringToCommandLength(String value, Command.Encoding encoding, Command.ClippingSide clippingSide, String charsetName,
			int length) throws CommandValueGeneratorException {

		String _value;

		byte[] bytes = null;

		// Drops one char per round from the clipping side until the encoded bytes fit, cutting by
		// chars rather than bytes. Example: with UTF-8, "héllo" is six bytes, so with length 5 the
		// first cut gives "héll" (five bytes), or "éllo" with LEFT. The last round tries the empty
		// string, which fits any non-negative length.
		for (int i = 0; i <= (value.length()); i++) {

			_value = value;
			if (i > 0) {
				if (clippingSide == Command.ClippingSide.LEFT) {
					_value = value.substring(i);
				} else {
					_value = value.substring(0, value.length() - i);
				}
			}

			if (charsetName == null) {
				bytes = _value.getBytes(); // use default encoding
			} else {
				try {
					bytes = _value.getBytes(charsetName);
				} catch (UnsupportedEncodingException e) {
					throw new CommandValueGeneratorException("Error getting bytes for string '" + _value + "' with charset name '" + charsetName +"'.", e);
				}
			}

			if (bytes.length <= length) {
				// byte array now ok
				break;
			}

		}

		return bytes;
	}

	/**
	 * Counts chars rather than encoded bytes and needs no charset; a value that is too short is
	 * padded and one that is too long is clipped.
	 */
	public static char[] encodeStringValueChars(String value, int length, Command.Encoding encoding, Byte paddingChar, Command.Alignment alignment,
			Command.ClippingSide clippingSide) throws CommandValueGeneratorException {

		char[] chars;

		if (value == null) {
			chars = new char[0];
		} else {
			chars = value.toCharArray();
		}

		if (chars.length == length) {
			return chars;
		}

		if (chars.length < length) {
			return copyCharArrayAligned(length, paddingChar, alignment, chars, encoding);
		}

		return copyCharArrayClipped(length, clippingSide, chars);
	}

	// ################# misc/utility methods ####################

	protected static byte[] copyByteArrayAligned(int length, Byte paddingChar, Command.Alignment alignment, byte[] bytes, Command.Encoding encoding) {
		// Needs bytes.length to be at most length. RIGHT puts the padding in front, while every
		// other alignment writes the data first and pads after it; for example, "7" in length 3
		// with padding '0' gives "007" for RIGHT and "700" otherwise.
		paddingChar = getDefaultPaddingChar(encoding, paddingChar);

		byte[] _bytes = new byte[length];

		if (alignment == Command.Alignment.RIGHT) {
			for (int i = 0; i < length - bytes.length; i++) {
				_bytes[i] = paddingChar.byteValue();
			}
			System.arraycopy(bytes, 0, _bytes, length - bytes.length, bytes.length);
		} else { // Middle or else Left
			System.arraycopy(bytes, 0, _bytes, 0, bytes.length);
			for (int i = bytes.length; i < length; i++) {
				_bytes[i] = paddingChar.byteValue();
			}
		}
		return _bytes;
	}

	protected static char[] copyCharArrayAligned(int length, Byte paddingChar, Command.Alignment alignment, char[] chars, Command.Encoding encoding) {
		paddingChar = getDefaultPaddingChar(encoding, paddingChar);

		// A zero padding byte, the default for NONE, becomes a space in char output.
		char _paddingChar = (char) (paddingChar.byteValue() == 0 ? ' ' : paddingChar.byteValue());

		char[] _chars = new char[length];

		if (alignment == Command.Alignment.RIGHT) {
			for (int i = 0; i < length - chars.length; i++) {
				_chars[i] = _paddingChar;
			}
			System.arraycopy(chars, 0, _chars, length - chars.length, chars.length);
		} else { // Middle or else Left
			System.arraycopy(chars, 0, _chars, 0, chars.length);
			for (int i = chars.length; i < length; i++) {
				_chars[i] = _paddingChar;
			}
		}
		return _chars;
	}

	/**
	 * Needs length to be at most bytes.length. LEFT keeps the last length bytes, dropping from the
	 * left, and any other side keeps the first ones; for example, "12345" clipped to 3 gives "345"
	 * for LEFT and "123" otherwise.
	 */
	protected static byte[] copyByteArrayClipped(int length, Command.ClippingSide clippingSide, byte[] bytes) {
		byte[] _bytes = new byte[length];

		if (clippingSide == Command.ClippingSide.LEFT) {
			System.arraycopy(bytes, bytes.length - length, _bytes, 0, length);
		} else {
			System.arraycopy(bytes, 0, _bytes, 0, length);
		}

		return _bytes;
	}

	protected static char[] copyCharArrayClipped(int length, Command.ClippingSide clippingSide, char[] chars) {
		char[] _chars = new char[length];

		if (clippingSide == Command.ClippingSide.LEFT) {
			System.arraycopy(chars, chars.length - length, _chars, 0, length);
		} else {
			System.arraycopy(chars, 0, _chars, 0, length);
		}

		return _chars;
	}

	protected byte[] encodeEmptyValue() {
		return encodeEmptyValue(command._getEncoding(), command.getLength(), command._getPaddingChar(), command.getAlignmentE());
	}

	/**
	 * Example: STRING with length 3 and no padding char gives three spaces, while NONE gives three
	 * zero bytes.
	 */
	public static byte[] encodeEmptyValue(Command.Encoding encoding, int length, Byte paddingChar, Command.Alignment alignment) {
		paddingChar = getDefaultPaddingChar(encoding, paddingChar);

		byte[] bytes = new byte[length];

		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = paddingChar.byteValue();
		}

		return bytes;
	}

	// ############################## byte <-> long conversion ########################

	public static byte[] convertLongToByteArray(long value, int length, Command.Encoding encoding, Byte paddingChar, Command.Alignment alignment,
			Command.ClippingSide clippingSide) {

		byte[] bytes = new byte[8];

		// ByteBuffer is big-endian by default, so the most significant byte lands at index 0.
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		LongBuffer longBuffer = byteBuffer.asLongBuffer();
		longBuffer.put(0, value);

		// strip leading zero bytes: search first non-zero byte, 0 if all are 0

		int firstIndex = 0;
		// Scanning backwards and overwriting firstIndex leaves it at the lowest index of a
		// non-zero byte. Example: 0x0102 is 00 00 00 00 00 00 01 02, so firstIndex is 6 and two
		// bytes remain. For zero, and for negative values, firstIndex stays 0 and all eight bytes
		// are kept.
		for (int i = bytes.length - 1; i >= 0; i--) {
			if (bytes[i] != 0) {
				firstIndex = i;
			}
		}

		if (firstIndex != 0) {
			byte[] _bytes = new byte[bytes.length - firstIndex];
			System.arraycopy(bytes, firstIndex, _bytes, 0, _bytes.length);
			bytes = _bytes;
		}

		// Example: bytes 01 02 at length 4 with NONE and no padding char become 00 00 01 02 for
		// RIGHT, or 01 02 00 00 otherwise.
		if (length == bytes.length) {
			return bytes;
		} else if (length > bytes.length) {
			// pad to align
			return copyByteArrayAligned(length, paddingChar, alignment, bytes, encoding);
		} else { // (length < bytes.length)
			// clip to fit
			return copyByteArrayClipped(length, clippingSide, bytes);
		}
	}

	/**
	 * Example: 01 02 is padded to 00 00 00 00 00 00 01 02 and read as 258, and a single FF reads
	 * as 255 because zero padding adds no sign extension. Arrays longer than eight bytes keep only
	 * their last eight.
	 */
	public static long convertByteArrayToLong(byte[] bytes) {
		byte[] _bytes = bytes;

		int bytesOfLong = 8;

		if (_bytes.length < bytesOfLong) {
			// pad with leading zeroes because of big endian encoding
			_bytes = new byte[bytesOfLong];
			System.arraycopy(bytes, 0, _bytes, _bytes.length - bytes.length, bytes.length);
		} else if (bytes.length > bytesOfLong) {
			// keep only the last bytes that fit into a long
			_bytes = new byte[bytesOfLong];
			System.arraycopy(bytes, bytes.length - bytesOfLong, _bytes, 0, _bytes.length);
		}

		ByteBuffer byteBuffer = ByteBuffer.wrap(_bytes);
		LongBuffer longBuffer = byteBuffer.asLongBuffer();

		return longBuffer.get();
	}

	public static short convertByteToUnsignedShort(byte b) {
		short s = 0;
		// Masking with 0xFF removes the sign extension, so -1 becomes 255.
		s |= (((int) b) & 0xFF);
		return s;
	}

	/**
	 * converts the bitSet into a byte array, keeping the same order of bits
	 * 
	 * @param bitSet
	 *          boolean array of bits
	 * @return array of bytes
	 */
	public static byte[] bitSetToByteArray(boolean[] bitSet) {
		// The array has ceil(n / 8) bytes, so 10 bits need 2. Bit i goes to byte i / 8, with the
		// first bit of each group as the most significant; true at indexes 0 and 7 gives 0x81, and
		// unused trailing bits stay zero.
		byte[] bytes = new byte[bitSet.length / 8 + (bitSet.length % 8 > 0 ? 1 : 0)];
		for (int i = 0; i < bitSet.length; i++) {
			if (bitSet[i]) {
				int byteIndex = i / 8;
				int bitOffset = i % 8;
				// set the bit to 1
				bytes[byteIndex] |= ((byte) 1 << (8 - bitOffset - 1));
			}
		}

		return bytes;
	}

}
