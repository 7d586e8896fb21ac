/*
 * Supplies an input stream for a URL string by asking a URIResolver. The stream is opened lazily
 * on the first openStream call and reused until the inherited close clears it; the next call then
 * resolves again.
 */
package de.dorrevia.moms.documentprocessor;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class URLInputStreamFactory extends InputStreamFactory 
{
	private final String mURL;
	private URIResolver mURIResolver;

	public URLInputStreamFactory(final String urlLocation, final URIResolver uriResolver) throws MalformedURLException 
	{
		super();
		mURL = urlLocation;
		mURIResolver = uriResolver;
	}

	@Override
	public InputStream openStream() throws IOException 
	{
		if (mStream == null) 
		{
			Source source;
			try 
			{
				// Resolves with a null base, so mURL must be resolvable on its own; a resolver
				// failure is rethrown as IOException with the TransformerException as its cause.
				source = mURIResolver.resolve(mURL, null);
			} 
			catch (TransformerException e) 
			{
				throw (IOException) new IOException("Cannot obtain input stream for " + mURL).initCause(e);
			}

			// Only a StreamSource that already holds an InputStream is accepted. One carrying just
			// a reader or a system ID, or any other Source type, ends in IOException.
			if (source instanceof StreamSource) 
			{
				mStream = ((StreamSource)source).getInputStream();
				if (mStream == null)
				{
					throw new IOException("Cannot obtain input stream for " + mURL);
				}
			} 
			else 
			{
				throw new IOException("Cannot obtain input stream for " + mURL);
			}
		}
		return mStream;
	}

	@Override
	public String getStreamType() 
	{
		return mURL;
	}

	@Override
	public String toString() 
	{
		return "URLInputStreamFactory [URL=" + mURL + "]";
	}

	public void setURIResolver(final URIResolver uiriResolver) 
	{
		mURIResolver = uiriResolver;
	}

	public URIResolver getURIResolver() 
	{
		return mURIResolver;
	}
}
