/*
 * Ignores the request and formats a counter raised by one per call, so "p%03d.pcl" from 0 gives
 * p000.pcl, then p001.pcl.
 */
package de.dorrevia.mtext.pclbox.io.out;

public final class SequenceFilenameFactory<R> implements FilenameFactory<R> {
	
	private final String mFormat;
	private int mCounter;

	public SequenceFilenameFactory(String format) {
		this(format, 0);
	}
	
	public SequenceFilenameFactory(String format, int start) {
		mFormat = format;
		mCounter = start;
	}

	@Override
	public String newFilename(R request) {
		return String.format(mFormat, mCounter++);
	}
}
