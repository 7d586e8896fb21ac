/*
 * Ignores the request and numbers outputs with a counter starting at zero, so "out%03d.bin" yields
 * out000.bin, then out001.bin.
 */
package de.dorrevia.mtext.afpbox.io.out;

public final class SequenceFilenameFactory<R> implements FilenameFactory<R>
{
	private final String mFormat;
	private int mCounter = 0;

	public SequenceFilenameFactory(String format)
	{
		mFormat = format;
	}

	@Override
	public String newFilename(R request)
	{
		return String.format(mFormat, mCounter++);
	}
}
