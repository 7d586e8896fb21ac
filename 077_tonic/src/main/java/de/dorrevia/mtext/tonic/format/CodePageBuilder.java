/*
 * Lists the printable characters that a single-byte code page can represent: every byte value
 * 0–255 is decoded with the named charset, and the decoded characters are returned sorted, with
 * those below the space character removed.
 */
package de.dorrevia.mtext.tonic.format;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;

public class CodePageBuilder
{
	public CodePageBuilder() {
	}

	public String buildAvailableCharList(String codePage)
			throws UnsupportedCharsetException {
		Charset charset = Charset.forName(codePage);

		// IGNORE drops bytes the charset cannot decode, so undefined positions simply leave no
		// character instead of failing.
		CharsetDecoder decoder = charset.newDecoder()
		                                .onMalformedInput(CodingErrorAction.IGNORE)
		                                .onUnmappableCharacter(CodingErrorAction.IGNORE);

		byte[] bytes = new byte[256];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;

		ByteBuffer buf = ByteBuffer.wrap(bytes);

		try {
			CharBuffer decoded = decoder.decode(buf);
			char[] result = new char[decoded.length()];
			decoded.get(result);

			// Sorting moves all characters below U+0020 to the front, so one forward scan can cut
			// them. For ISO-8859-1, bytes 0–31 are removed and the result starts with a space.
			Arrays.sort(result);

			int firstChar = 0;
			// skip control characters.
			for (; firstChar < result.length && result[firstChar] < ' '; firstChar++);

			return String.valueOf(result, firstChar, result.length - firstChar);
		} catch (CharacterCodingException e) {
			// Rethrown unchecked so that callers only deal with UnsupportedCharsetException.
			throw new RuntimeException(e);
		}
	}
}
