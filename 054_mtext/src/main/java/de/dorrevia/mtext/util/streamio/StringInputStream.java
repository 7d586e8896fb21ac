package de.dorrevia.mtext.util.streamio;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * An input stream over the bytes of a string, UTF-8 unless a charset is named.
 */
public class StringInputStream extends ByteArrayInputStream
{
	public StringInputStream(String text)
	{
		super(text.getBytes(StandardCharsets.UTF_8));
	}

	public StringInputStream(String text, String charsetName) throws UnsupportedEncodingException
	{
		super(text.getBytes(charsetName));
	}
}
