/*
 * Builds names by formatting the request with a String.format pattern, so "page_%s.afp" and
 * request 3 give "page_3.afp".
 */
package de.dorrevia.mtext.afpbox.io.out;

public final class FormatFilenameFactory<R> implements FilenameFactory<R>
{
	private final String mFormat;

	public FormatFilenameFactory(String format)
	{
		mFormat = format;
	}

	@Override
	public String newFilename(R request)
	{
		return String.format(mFormat, request);
	}
}
