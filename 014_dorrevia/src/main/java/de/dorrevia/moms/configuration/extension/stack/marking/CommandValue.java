/*
 * Holds the raw bytes of a command value and derives a char array from them on first request. The
 * bytes are decoded with the stored charset, and the resulting chars are then clipped or padded
 * through CommandValueEncoder until their count matches the byte count. This uses the alignment,
 * clipping side, padding char and encoding taken from a Command or passed in. Once built, the
 * chars are cached in the field.
 */
package de.dorrevia.moms.configuration.extension.stack.marking;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class CommandValue {

	private byte[] bytes;

	private char[] chars;

	private String charsetName;

	private Command.Alignment alignment;

	private Command.ClippingSide clippingSide;

	private Byte paddingChar;

	private Command.Encoding encoding;

	public CommandValue(byte[] bytes, String charsetName, Command.Alignment alignment,
			Command.ClippingSide clippingSide, Byte paddingChar, Command.Encoding encoding) {
		super();

		this.bytes = bytes;
		this.charsetName = charsetName;
		this.alignment = alignment;
		this.clippingSide = clippingSide;
		this.paddingChar = paddingChar;
		this.encoding = encoding;
	}

	public CommandValue(byte[] bytes, Command command) {
		this(bytes, command.getCharsetName(), command.getAlignmentE(), command._getClippingSide(), command
				._getPaddingChar(), command._getEncoding());
	}

	/**
	 * Supplies the chars directly, so getChars returns them without decoding, and the charset and
	 * formatting settings stay null.
	 */
	public CommandValue(byte[] bytes, char[] chars) {
		super();

		this.bytes = bytes;
		this.chars = chars;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public char[] getChars() throws CommandValueGeneratorException {
		if (chars != null) {
			return chars;
		}

		if (bytes == null) {
			return null;
		}

		return generateCharArrayFromByteArray();
	}

	private char[] generateCharArrayFromByteArray() throws CommandValueGeneratorException {
		String s;

		if (charsetName == null) {
			s = new String(bytes); //use default encoding
		} else {
			try {
				s = new String(bytes, charsetName);
			} catch (UnsupportedEncodingException e) {
				throw new CommandValueGeneratorException("Error getting String from bytes '" + Arrays.toString(bytes) + "' with charset name '"+ charsetName +"'.", e);
			}
		}

		chars = s.toCharArray();

		// AFTER creating chars-array!
		if (chars.length > bytes.length) {
			// When decoding yields more chars than bytes, the chars are cut to the byte count,
			// dropping from the side that clippingSide names.
			chars = CommandValueEncoder.copyCharArrayClipped(bytes.length, clippingSide, chars);
		} else if (chars.length < bytes.length) {
			// Example: the three UTF-8 bytes of "éa" decode to two chars, which are padded to
			// three according to alignment.
			chars = CommandValueEncoder.copyCharArrayAligned(bytes.length, paddingChar, alignment, chars, encoding);
		}

		return chars;
	}

}
