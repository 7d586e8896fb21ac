/*
 * Base for input sources: subclasses fill mStream, openStream returns it, and close closes and
 * clears it, so a second close does nothing.
 */
package de.dorrevia.moms.documentprocessor;

import java.io.IOException;
import java.io.InputStream;

public abstract class InputStreamFactory 
{
	protected InputStream mStream;

	public InputStream openStream() throws IOException 
	{
		return mStream;
	}

	public void close() throws IOException 
	{
		if (mStream != null) 
		{
			mStream.close();
			mStream = null;
		}
	}

	public String getStreamType() 
	{
		return "";
	}
}
