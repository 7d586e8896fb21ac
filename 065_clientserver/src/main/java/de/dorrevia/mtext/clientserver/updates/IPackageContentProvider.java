package de.dorrevia.mtext.clientserver.updates;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Entries are read one at a time. getNextEntry moves to the next entry, getCurrentItemStream reads
 * that entry's data, and finishStream closes the stream. Only the most recently returned stream
 * can be read.
 */
public interface IPackageContentProvider
{
	/**
	 * get information about all the files in the accessed package.
	 * 
	 * @return
	 * @throws IOException 
	 */
	public UpdatePackageContent getContentInfo() throws IOException;	
	
	/**
	 * get information about the current package entry.
	 */
	public ZipEntry getNextEntry() throws IOException;
	
	/**
	 * get information about the current package content.
	 * 
	 * @param entry
	 * @return
	 * @throws IOException 
	 */
	public UpdatePackageContent getContentInfo(ZipEntry entry) throws IOException;
	
	/**
	 * Get an input stream to get the data of the current package entry.
	 * Note that only the currently returned stream can be read from.
	 * 
	 * @return
	 * @throws IOException 
	 */
	public InputStream getCurrentItemStream() throws IOException;
	
	/**
	 * should be called after a stream returned from {@link #getCurrentItemStream()} has been finished. Closes the stream.
	 */
	public void finishStream(InputStream stream) throws IOException;
}
