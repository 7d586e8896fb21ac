/*
 * Wraps XML given as a Source, stream, reader, file or URI, and builds one DataProvider from it.
 * getSource returns a readable Source on each call: file and URI data is reopened, while a given
 * stream or reader is read into memory on the first call and served from there. getDataProvider
 * builds the provider once through create, which feeds the source through a Transformer into an
 * XMLDataProviderHandler, and then closes the source. Both methods and setSource lock on this
 * instance.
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
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

public class XMLDataSource extends DataSource implements WritableDataProviderCreator {

    private Source mSource;
    private String mSystemId;
    private ByteArrayInputOutputStream mDataBytes;
    private CharArrayReaderWriter mDataChars;
    
    private DataProvider mDataProvider;
    private WritableDataProviderFactory mProviderFactory = new GenericDataProvider.Factory();

    private URI mDataUri;
    
    public XMLDataSource(Source source) {
        mSource = source;
        // A null source is accepted; the system id then stays null and isSourceSet returns false.
        if (source != null) {
            mSystemId = mSource.getSystemId();
        }
    }
    
    public XMLDataSource(InputStream source) {
        this(new StreamSource(source));
    }
    
    public XMLDataSource(Reader source) {
        this(new StreamSource(source));
    }
    
    public XMLDataSource(File file) {
        this(new StreamSource(file));
        // Keeping the URI makes getSource reopen the file on every call instead of buffering it.
        mDataUri = file.toURI();
        mSystemId = mSource.getSystemId();
    }
    
    public XMLDataSource(URI uri) {
        // The StreamSource gets only a system id, with no stream or reader, so getSource always
        // reaches the URI branch.
        this(new StreamSource());
        mSource.setSystemId(uri.toASCIIString());
        mDataUri = uri;
        mSystemId = mSource.getSystemId();
    }
    
    @Override
    public DataProvider getDataProvider() throws IOException {
        // The lock is shared with getSource and setSource, so two concurrent first calls build
        // only one provider.
        synchronized (this) {
            if (mDataProvider == null) {
                Source source = getSource();
                try {
                    mDataProvider = create(source);
                } finally {
                    // The finally block releases the stream handed out by getSource even when
                    // parsing throws.
                    closeSource(source);
                }
            }
            return mDataProvider;
        }
    }

    /**
     * Only a StreamSource has a stream or reader to close; other Source kinds are left as they
     * are.
     */
    private void closeSource(Source source) {
        if (source instanceof StreamSource) {
            closeQuietly(((StreamSource) source).getInputStream());
            closeQuietly(((StreamSource) source).getReader());
        }
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    // A given stream or reader is copied into memory on first use, so that
    // every later call gets a fresh source over the same data.
    @SuppressFBWarnings("SECSSSRFUC")
    @Override
    public Source getSource() throws IOException {
        synchronized (this) {
            if (mDataBytes != null) {
                return new StreamSource(mDataBytes.toInputStream(true), mSystemId);

            } else if (mDataChars != null) {
                return new StreamSource(mDataChars.toReader(), mSystemId);

            } else if (mSource instanceof StreamSource) {
                // Each call opens a new URL stream, so a second caller gets its own readable copy
                // of the data.
                if (mDataUri != null) {
                    URL url = mDataUri.toURL();
                    InputStream inputStream = url.openStream();
                    return new StreamSource(new BufferedInputStream(inputStream), mSystemId);
                } else {
                    StreamSource streamSource = (StreamSource) mSource;
                    InputStream inputStream = streamSource.getInputStream();
                    if (inputStream != null) {
                        // The whole stream is read into memory and the original is closed.
                        // mDataBytes is set before mSource is nulled, so isSourceSet stays true
                        // and later calls take the first branch.
                        ByteArrayInputOutputStream dataBytes = new ByteArrayInputOutputStream();
                        dataBytes.readFrom(inputStream);
                        closeQuietly(inputStream);
                        mDataBytes = dataBytes;
                        mSource = null;
                        return new StreamSource(mDataBytes.toInputStream(true), mSystemId);
                    }
                    // A StreamSource with neither a stream nor a reader falls through and is
                    // returned itself.
                    Reader reader = streamSource.getReader();
                    if (reader != null) {
                        CharArrayReaderWriter dataChars = new CharArrayReaderWriter();
                        dataChars.loadFrom(reader);
                        closeQuietly(reader);
                        mDataChars = dataChars;
                        mSource = null;
                        return new StreamSource(mDataChars.toReader(), mSystemId);
                    }
                }
            }
            // A non-stream Source, or null, is returned as the same instance on every call.
            return mSource;
        }
    }

    /**
     * The handler is built with the factory current at this call. Each checked failure is rethrown
     * through wrapException, so getResult is reached only after a successful transform.
     */
    DataProvider create(Source source) throws IOException {
        XMLDataProviderHandler handler = new XMLDataProviderHandler(null, mProviderFactory);
        try {
            Transformer transformer = DOMUtils.newTransformer();
            SAXSource saxSource = SourceConverter.toSAXSource(source);
            transformer.transform(saxSource, new SAXResult(handler));
        } catch (TransformerConfigurationException e) {
            wrapException(e);
        } catch (TransformerException e) {
            wrapException(e);
        } catch (SAXException e) {
            wrapException(e);
        } catch (ParserConfigurationException e) {
            wrapException(e);
        }
        return handler.getResult();
    }

    /**
     * The new IOException has no message of its own and keeps the original exception as its cause.
     */
    private void wrapException(Exception e) throws IOException {
        IOException ioException = new IOException();
        ioException.initCause(e);
        throw ioException;
    }

    @Override
    public void setFactory(WritableDataProviderFactory factory) {
        mProviderFactory = factory;
    }

    protected boolean isSourceSet() {
        return mSource != null || mDataBytes != null || mDataChars != null;
    }

    protected void setSource(Source source) {
        synchronized (this) {
            mSource = source;
            mDataBytes = null;
            mDataChars = null;
            // Clearing the URI means a new StreamSource is buffered on first use rather than
            // reopened from the old location.
            mDataUri = null;
            mSystemId = (source != null) ? source.getSystemId() : null;
        }
    }

}
