/*
 * Formats the request with the pattern, so "page-%s.pcl" and request 7 give "page-7.pcl".
 */
package de.dorrevia.mtext.pclbox.io.out;

public final class FormatFilenameFactory<R> implements FilenameFactory<R> {

	private final String mFormat;

	public FormatFilenameFactory(String format) {
		mFormat = format;
	}

	@Override
	public String newFilename(R request) {
		return String.format(mFormat, request);
	}
}
