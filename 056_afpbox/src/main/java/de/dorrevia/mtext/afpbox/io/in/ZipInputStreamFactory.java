/*
 * Reopens one fixed entry of a zip archive as a stream on each call.
 */
package de.dorrevia.mtext.afpbox.io.in;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipInputStreamFactory implements InputStreamFactory
{
	private ZipFile mZipFile;
	private ZipEntry mEntry;

	public ZipInputStreamFactory(ZipFile zipFile, ZipEntry entry)
	{
		mZipFile = zipFile;
		mEntry = entry;
	}

	@Override
	public InputStream newInputStream() throws IOException
	{
		// The ZipFile must still be open here, since getInputStream fails on a closed archive.
		return mZipFile.getInputStream(mEntry);
	}
}
