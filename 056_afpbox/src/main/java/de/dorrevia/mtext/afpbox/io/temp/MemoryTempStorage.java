/*
 * Keeps temporary blobs, keyed by object, as byte arrays in a map. A written stream is stored
 * under its key only when it is closed, and it replaces any earlier data for that key. A read gets
 * a fresh stream over the stored array, or null for an unknown key. close has nothing to release.
 */
package de.dorrevia.mtext.afpbox.io.temp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MemoryTempStorage implements TempStorage
{
	private Map<Object, byte[]> mFiles = new HashMap<>();

	@Override
	public Collection<Object> getKeys()
	{
		return Collections.unmodifiableSet(mFiles.keySet());
	}

	@Override
	public InputStream newInputStream(Object key) throws IOException
	{
		byte[] file = mFiles.get(key);
		return (file != null ? new ByteArrayInputStream(file) : null);
	}

	@Override
	public OutputStream newOutputStream(final Object key) throws IOException
	{
		return new ByteArrayOutputStream()
		{
			@Override
			public void close() throws IOException
			{
				super.close();
				mFiles.put(key, toByteArray());
			}
		};
	}

	@Override
	public void delete(Object key)
	{
		mFiles.remove(key);
	}

	@Override
	public void close() throws IOException
	{
	}
}
