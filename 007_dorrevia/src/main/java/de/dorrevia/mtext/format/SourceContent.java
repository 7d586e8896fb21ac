/*
 * Wraps a formatter source document as a Reader plus the embedded objects that go with it, built
 * from a Reader, a document resource, a Content, a File or a raw stream. Stream data is either
 * opened as a ZIP Content, whose main stream becomes the Reader and from which EmbeddedObjects are
 * loaded, or copied fully into memory and decoded with the given encoding. close releases the
 * Reader and, for ZIP input, the raw stream kept open until then. A serial initial index and a
 * string property map travel with the content.
 */
package de.dorrevia.mtext.format;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.resource.IContentDocumentResource;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.util.streamio.PreloadedInputStream;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SourceContent implements Closeable
{
	private Reader mDocumentContent;
    private EmbeddedObjects mEmbeddedObjects;
    private InputStream mDataToClose;
    private int mSerialInitialIndex;
    /**
     * getProperties hands out this map itself, so callers change it in place; the protected
     * constructor replaces it with the map given.
     */
    private HashMap<String,String> mProperties = new HashMap<String,String>();

    // ZIP file
    private static final String ZIP_MAGIC_NUMBER = "";
    public static final String PROPERTY_TEMPLATE_NAME = "template_name";
    public static final String PROPERTY_TEMPLATE_PROPERTIES = "template_properties";

	public SourceContent(Reader documentContent, EmbeddedObjects embeddedObjects)
	{
		mDocumentContent = documentContent;
        mEmbeddedObjects = embeddedObjects;
	}

	/**
	 * Starts with an empty EmbeddedObjects, which the resource and Content constructors then fill.
	 */
	public SourceContent(Reader documentContent)
	{
		this(documentContent, new EmbeddedObjects());
	}

	/**
	 * Embedded objects load only for an IContentDocumentResource; other resources keep the empty
	 * set.
	 */
	public SourceContent(IDocumentResource documentContent, IResourceProvider resourceProvider) throws IOException
	{
		this(documentContent.getTextContent());
        if(documentContent instanceof IContentDocumentResource)
            mEmbeddedObjects.loadFromContent(((IContentDocumentResource)documentContent).getContent(), resourceProvider);
	}

	public SourceContent(Content content, IResourceProvider resourceProvider)
        throws IOException
	{
        this(content, "UTF-8", resourceProvider);
	}

	public SourceContent(Content content, String encoding, IResourceProvider resourceProvider)
        throws IOException
	{
        // The Reader is opened before the embedded objects load, and both read from the same
        // Content.
        this(getStreamReader(content, encoding));
        mEmbeddedObjects.loadFromContent(content, resourceProvider);
	}

	/**
	 * A ContentCompressionException is rethrown as the exception its unwind returns.
	 */
	protected static InputStreamReader getStreamReader(Content content, String encoding)
        throws UnsupportedEncodingException, IOException 
	{
        try
        {
            return CharsetHelper.newInputStreamReader(
                            content.getMainContentStream(),
                            encoding);
        }
        catch(Content.ContentCompressionException e)
        {
            throw e.unwind();
        }
	}

    public SourceContent(File file, IResourceProvider resourceProvider)
        throws IOException
    {
        this(file, "UTF-8", resourceProvider);
    }

    public SourceContent(File file, String encoding, IResourceProvider resourceProvider)
        throws IOException
    {
        // The FileInputStream is opened here and testContent is false, so only the file name
        // decides whether the data is read as ZIP.
        this(file.getName(), new FileInputStream(file), encoding, false, resourceProvider);
    }

    public SourceContent(
        String name,
        InputStream data,
        String encoding,
        IResourceProvider resourceProvider)
        throws IOException, UnsupportedEncodingException
    {
        this(name, data, encoding, false, resourceProvider);
    }

    public static class ContentDesc
    {
        private boolean mIsZip;
        private PreloadedInputStream mPreloadedInputStream;

        public boolean isZip()
        {
            return mIsZip;
        }

        public PreloadedInputStream getPreloadedInputStream()
        {
            return mPreloadedInputStream;
        }

        public ContentDesc(PreloadedInputStream data, boolean isZip)
        {
            mIsZip = isZip;
            mPreloadedInputStream = data;
        }
    }

    /**
     * A single read fills the magic buffer; the bytes read, decoded as UTF-8, are compared with
     * the magic string, and a read of 0 or -1 counts as not ZIP. The bytes are handed to a
     * PreloadedInputStream together with the rest of the stream, so the data is kept whole.
     */
    public static ContentDesc identifyContent(InputStream data)
            throws IOException
    {
        byte[] magic = new byte[ZIP_MAGIC_NUMBER.length()];
        int  read = data.read(magic);
        boolean isZip = read > 0 ? new String(magic, 0, read, "UTF-8").equals(ZIP_MAGIC_NUMBER) : false;
        return new ContentDesc(new PreloadedInputStream(data, magic, read), isZip);
    }

    public SourceContent(
            String name,
            InputStream data,
            String encoding,
            boolean testContent,
            IResourceProvider resourceProvider)
            throws IOException, UnsupportedEncodingException
    {
        // Sets up an empty EmbeddedObjects; the Reader is assigned further down.
        this((Reader) null);

        InputStream input = data;

        boolean isZip = false;
        // A null name skips the name check, leaving detection to the content test when testContent
        // is true.
        if(name != null)
        {
            // test zip file extension
            isZip = name.toLowerCase().endsWith("");
        }

        // The content test runs only if the name check found no ZIP, and input is swapped for the
        // preloaded stream so the bytes the test read are replayed.
        if(!isZip && testContent)
        {
            ContentDesc result = identifyContent(input);
            isZip = result.isZip();
            input = result.getPreloadedInputStream();
        }

        if(isZip)
        {
            // ZIP data is decoded as UTF-8 whatever encoding is passed, and embedded objects come
            // from the same archive.
            Content content = new Content(input, Compression.ZIP);
            try
            {
                mDocumentContent =
                        CharsetHelper.newInputStreamReader(
                                content.getMainContentStream(),
                                "UTF-8");
            }
            catch(Content.ContentCompressionException e)
            {
                throw e.unwind();
            }

            mEmbeddedObjects.loadFromContent(content, resourceProvider);
            // we need to close this later
            mDataToClose = input;
        }
        else
        {
            // Non-ZIP data is copied into memory, presized by available() when it reports bytes,
            // and the source stream is not kept, so close leaves it alone.
            ByteArrayInputOutputStream buffer = 
            	input.available() > 0 ? new ByteArrayInputOutputStream(input.available()) : new ByteArrayInputOutputStream();

            buffer.readFrom(input);

            mDocumentContent = CharsetHelper.newInputStreamReader(buffer.toInputStream(), encoding);
        }
    }

    /**
     * Leaves the Reader null for a subclass or setDocumentContent to supply; the map is stored by
     * reference.
     */
    protected SourceContent(EmbeddedObjects embeddedObjects, InputStream dataToClose,
                            int serialInitialIndex, HashMap<String,String> properties)
    {
        mEmbeddedObjects = embeddedObjects;
        mDataToClose = dataToClose;
        mSerialInitialIndex = serialInitialIndex;
        mProperties = properties;
    }

	public Reader getDocumentContent()
	{
		return mDocumentContent;
	}

	public void setDocumentContent(Reader documentContent)
	{
		this.mDocumentContent = documentContent;
	}

	@Override
    public void close() throws IOException
    {
        if(mDocumentContent != null)
            mDocumentContent.close();
        if(mDataToClose != null)
        {
            mDataToClose.close();
            mDataToClose = null;
        }
    }

    public EmbeddedObjects getEmbeddedObjects()
    {
        return mEmbeddedObjects;
    }

    public void setEmbeddedObjects(EmbeddedObjects embeddedObjects)
    {
        mEmbeddedObjects = embeddedObjects;
    }

    public int getSerialInitialIndex()
    {
        return mSerialInitialIndex;
    }

    public void setSerialInitialIndex(int serialInitialIndex)
    {
        mSerialInitialIndex = serialInitialIndex;
    }

    public HashMap<String,String> getProperties()
    {
        return mProperties;
    }

    public InputStream getDataToClose()
    {
        return mDataToClose;
    }
}
