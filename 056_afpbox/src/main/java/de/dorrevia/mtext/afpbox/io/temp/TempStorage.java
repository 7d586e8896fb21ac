/*
 * Key-addressed scratch storage for byte blobs: write with newOutputStream, read back with
 * newInputStream, drop with delete, and release everything with close.
 */
package de.dorrevia.mtext.afpbox.io.temp;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

public interface TempStorage extends Closeable
{
	public Collection<Object> getKeys();

	public InputStream newInputStream(Object key) throws IOException;

	public OutputStream newOutputStream(Object key) throws IOException;

	public void delete(Object key) throws IOException;
}
