/*
 * Wraps XML input given as a Source, stream, reader, file or URI, and turns it into a DataProvider
 * by feeding it through a Transformer into an XMLDataProviderHandler. getSource hands out a
 * readable Source on each call. A one-shot stream or reader is copied into memory on first use,
 * and file or URI input is reopened every time. getDataProvider builds the provider once under the
 * instance lock and caches it. setSource replaces the input and drops any buffered copy.
 */
package de.dorrevia.mtext.api.databinding;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.xml.SourceConverter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

/**
 * Datasource working with XML data.
 */
public class XMLDataSource extends DataSource implements WritableDataProviderCreator
{
	/**
	 * The caller's source. It is set to null once its stream or reader has been copied into
	 * mDataBytes or mDataChars.
	 */
	private Source								mSource;
	private String								mSystemId;
	/**
	 * In-memory copies of the input; at most one of these is set, because getSource fills one only
	 * when both are null.
	 */
	private ByteArrayInputOutputStream		mDataBytes;
	private CharArrayReaderWriter 		 	mDataChars;
    /**
     * Built on the first getDataProvider call and returned on every later call.
     */
    private DataProvider 						mDataProvider;
	private WritableDataProviderFactory mProviderFactory = new GenericDataProvider.Factory();
    /**
     * Set only by the File and URI constructors; when set, getSource opens a fresh stream from it
     * instead of buffering.
     */
    private URI mDataUri;

	/**
	 * A null source is accepted; the system id is copied only when the source is non-null.
	 */
	public XMLDataSource(Source source)
	{
		mSource = source;
		if (source != null)
		{
			mSystemId = mSource.getSystemId();
		}
	}

	public XMLDataSource(InputStream source)
	{
		this(new StreamSource(source));
	}
	
	public XMLDataSource(Reader source)
	{
		this(new StreamSource(source));
	}
		
	public XMLDataSource(File file)
	{
		this(new StreamSource(file));
		// Keeping the URI makes getSource reopen the file on each call rather than buffer it.
		mDataUri = file.toURI();
		mSystemId = mSource.getSystemId();
	}

	/**
	 * The StreamSource carries only a system id; the data itself is read through mDataUri in
	 * getSource. A null uri fails here with a NullPointerException.
	 */
	public XMLDataSource(URI uri) {
	    this(new StreamSource());
	    mSource.setSystemId(uri.toASCIIString());
	    mDataUri = uri;
	    mSystemId = mSource.getSystemId();
    }
	
	@Override
	public DataProvider getDataProvider() throws IOException
	{
		synchronized(this)
		{
			if (mDataProvider == null)
			{
				Source source = this.getSource();
				try
				{
					mDataProvider = create(source);
				}
				finally
				{
					// Closes the stream or reader of the per-call source even when create throws,
					// so a failed parse does not leave it open.
					closeSource(source);
				}
			}
			return mDataProvider;
		}
	}

	private void closeSource(Source source)
	{
		// Only a StreamSource carries a stream or reader to close; other Source types are left
		// untouched.
		if (source instanceof StreamSource)
		{
			closeQuietly(((StreamSource) source).getInputStream());
			closeQuietly(((StreamSource) source).getReader());
		}
	}

	private void closeQuietly(Closeable closeable)
	{
		if (closeable != null)
		{
			try 
			{
				closeable.close();
			} 
			catch (IOException e) 
			{
				// Simply ignore
			}
		}
	}

	@SuppressFBWarnings("SECSSSRFUC")
	@Override
	public Source getSource()  throws IOException 
	{
		synchronized(this)
		{
			if (mDataBytes != null)
			{
				// Each call gets a new stream over the same buffered bytes, so the data can be
				// parsed repeatedly.
				return new StreamSource(mDataBytes.toInputStream(true), mSystemId);
			}
			else
			if (mDataChars != null)
			{
				return new StreamSource(mDataChars.toReader(), mSystemId);
			}
			else
			if (mSource instanceof StreamSource)
			{
                // File and URI input is reopened on every call and is never buffered.
                if (mDataUri != null) {
                    InputStream stream = mDataUri.toURL().openStream();
                    return new StreamSource(new BufferedInputStream(stream), mSystemId);
                }

                StreamSource streamSource = (StreamSource) mSource;
				InputStream inputStream = streamSource.getInputStream();
				if (inputStream != null)
				{
					// The caller's stream can be read only once, so its content is copied into
					// memory and the stream is closed. Clearing mSource sends later calls to the
					// mDataBytes branch.
					ByteArrayInputOutputStream byteArrayInputOutputStream = new ByteArrayInputOutputStream();
					byteArrayInputOutputStream.readFrom(inputStream);
					closeQuietly(inputStream);
                    
					mDataBytes = byteArrayInputOutputStream;
					mSource = null;
					return new StreamSource(mDataBytes.toInputStream(true), mSystemId);
				}
				else
				{
					// Same buffering as above, for character input.
					Reader reader = streamSource.getReader();
					if (reader != null)
					{
						CharArrayReaderWriter readerWriter = new CharArrayReaderWriter();
						readerWriter.loadFrom(reader);
						closeQuietly(reader);
                        
						mDataChars = readerWriter;
						mSource = null;
						return new StreamSource(mDataChars.toReader(), mSystemId);
					}
				}
			}
			// Non-stream Source types, and a StreamSource with neither stream nor reader, are
			// returned as they are, so the same object is handed out on each call.
			return mSource;
		}
	}

	/**
	 * Parses the source into a provider built with the current factory. Checked XML exceptions
	 * become an IOException carrying the original as its cause. Because wrapException always
	 * throws, getResult is reached only after a successful transform.
	 */
	DataProvider create(Source source) throws IOException
	{
		XMLDataProviderHandler handler = new XMLDataProviderHandler(null, mProviderFactory);
		try
		{
			Transformer transformer = DOMUtils.newTransformer();
			SAXSource saxSource = SourceConverter.toSAXSource(source);
			transformer.transform(saxSource, new SAXResult(handler));
		}
		catch(TransformerConfigurationException e) 
		{
			wrapException(e);
		}
		catch(TransformerException e) 
		{
			wrapException(e);
		}
		catch(SAXException e) 
		{
			wrapException(e);
		}
		catch(ParserConfigurationException e) 
		{
			wrapException(e);
		}
		return handler.getResult();
	}

	private void wrapException(Exception e) throws IOException
	{
		IOException ioException = new IOException();
		ioException.initCause(e);
		throw ioException;
	}

	@Override
	public void setFactory(WritableDataProviderFactory factory)
	{
		mProviderFactory = factory;
	}
	
	/**
	 * True while any input is held. File and URI sources keep mSource set, so they count as set
	 * too.
	 */
	protected boolean isSourceSet()
	{
		if ((mSource == null) && (mDataBytes == null) && (mDataChars == null)) return false;

		return true;
	}
	
	/**
	 * Clears the buffers and the URI so the next getSource reads the new source. The cached
	 * mDataProvider is not touched here.
	 */
	protected void setSource(Source source)
	{
		synchronized(this)
		{
			mSource = source;
			mDataBytes = null;
			mDataChars = null;
			mDataUri = null;
			mSystemId = (source != null) ? source.getSystemId() : null;
		}		
	}
}
