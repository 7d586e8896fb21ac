package de.dorrevia.mtext.docstore.content;

import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>
 * Holds a main content and additional named entries, which are stored
 * together as one encoded binary value.
 * </p>
 */
public class Content
{
  public static final String TONIC_CONTENT_ENTRY = "/content.xml";
  public static final String DATA_PROVIDER_FOLDER = "/dataProviders/";
  public static final String TARGET_FORMAT_ATTACHMENTS_FOLDER = "/targetFormatAttachments/";
  private BinaryContentData mEncodedContent;
  
  private boolean mEncodedContentSticky;
  
  private HashMap<String, AbstractContentData> mEntries;
  
  private boolean mDecompressed = false;
  
  private AbstractContentData mMainContent;
  
  private boolean mSaveAsXML = false;
  
  public boolean getSaveAsXML()
  {
    return mSaveAsXML;
  }
  
  public void setSaveAsXML(boolean value)
  {
    mSaveAsXML = value;
  }
  
  /**
   * <p>
   * Creates a new empty content object.
   * </p>
   * 
   */
  public Content()
  {
  }
  
  /**
   * <p>
   * Creates a new content object with given content data as main content.
   * </p>
   * 
   * @param mainContentData
   *          The content data to be used as main content.
   */
  public Content(AbstractContentData mainContentData)
  {
    mMainContent = mainContentData;
    mDecompressed = true;
  }
  
  /**
   * <p>
   * Creates a new content object with given byte array as content.
   * </p>
   * 
   * @param data
   *          The byte array to be used as content.
   */
  public Content(byte[] data)
  {
    mMainContent = new BinaryContentData(data);
    mDecompressed = true;
  }
  
  /**
   * <p>
   * Creates a new content object with given byte array as content and having
   * the given compression type.
   * </p>
   * 
   * @param data
   *          The byte array to be used as content.
   * @param compression
   *          Compression type of the byte array.
   */
  public Content(byte[] data, Compression compression)
  {
    if (Compression.ZIP.equals(compression))
    {
      mEncodedContent = new BinaryContentData(data);
    }
    else
    {
      mMainContent = new BinaryContentData(data);
      mDecompressed = true;
    }
  }
  
  /**
   * <p>
   * Creates a content object from given <code>InputStream</code> with
   * compression type set to {@link Compression#NONE}.
   * </p>
   * 
   * @param input
   *          Stream to read the main content from.
   * @throws IOException
   *           On I/O error reading main content.
   */
  public Content(InputStream input) throws IOException
  {
    this(input, Compression.NONE);
  }
  
  /**
   * <p>
   * Creates a content object from given <code>InputStream</code> having the
   * given compression type.
   * </p>
   * 
   * @param inputStream
   *          Stream to read the content from.
   * @param compression
   *          {@link Compression} of the stream data.
   * @throws IOException
   *           On I/O error reading main content.
   */
  public Content(InputStream inputStream, Compression compression)
      throws IOException
  {
    loadContent(inputStream, compression);
  }
  
  private void loadContent(InputStream input, Compression compression)
      throws IOException
  {
    if (input == null)
    {
      this.clean();
    }
    else
    {
      if (Compression.ZIP.equals(compression))
      {
        mEncodedContent = new BinaryContentData(input);
      }
      else
      {
        mMainContent = new BinaryContentData(input);
        mDecompressed = true;
      }
    }
  }
  
  /**
   * <p>
   * Returns <code>true</code> if the content was extracted to content streams
   * and entries. That means the content does not have to be decompressed.
   * </p>
   * 
   * @return Decompression status
   */
  public boolean isDecompressed()
  {
    return mDecompressed;
  }
  
  /**
   * <p>
   * Returns <code>true</code> if the compressed data has been set. That means
   * no data has been added or removed since.
   * </p>
   * 
   * @return Compressed setting status
   */
  public boolean hasCompressedContent()
  {
    return mEncodedContent != null;
  }
  
  /**
   * <p>
   * Saves the content using given stream.
   * </p>
   * 
   * @param outputStream
   *          Stream to output the content to.
   * @throws IOException
   *           On I/O error.
   */
  public void saveContent(OutputStream outputStream) throws IOException,
      ContentCompressionException
  {
    BinaryContentData encoded = compress();
    encoded.writeTo(outputStream);
  }
  
  /**
   * <p>
   * Returns a byte array with the compressed binary data.
   * </p>
   * 
   * @return <code>byte[]</code> with compressed data.
   * @throws ContentCompressionException
   *           On error compressing the content.
   */
  public byte[] getCompressedDataBytes() throws ContentCompressionException
  {
    return compress().getContent();
  }
  
  /**
   * <p>
   * Returns an <code>InputStream</code> with the compressed data.
   * </p>
   * 
   * @return Compressed data as <code>InputStream</code>.
   * @throws ContentCompressionException
   *           On error compressing the content.
   */
  public InputStream getCompressedDataStream()
      throws ContentCompressionException
  {
    return compress().toStream();
  }
  
  // ------------------------------------------------------------------------
  // Main content
  // ------------------------------------------------------------------------
  
  public AbstractContentData getMainContentData()
      throws ContentCompressionException
  {
    decompress();
    return mMainContent;
  }
  
  /**
   * <p>
   * Returns an <code>InputStream</code> with the main content data.
   * </p>
   * 
   * @return Main content data as <code>InputStream</code>.
   * @throws ContentCompressionException
   *           On error decompressing stored compressed data.
   */
  public InputStream getMainContentStream()
      throws ContentCompressionException
  {
    decompress();
    return mMainContent == null ? new ByteArrayInputStream(new byte[0])
        : mMainContent.toStream();
  }
  
  /**
   * <p>
   * Returns a byte array with the main content data.
   * </p>
   * 
   * @return Byte array with main content data.
   * @throws ContentCompressionException
   *           On error decompressing stored compressed data.
   */
  public byte[] getMainContentBytes() throws ContentCompressionException
  {
    decompress();
    return mMainContent == null ? new byte[0] : mMainContent.getContent();
  }
  
  public boolean hasMainContent() throws ContentCompressionException
  {
    decompress();
    return mMainContent == null ? false : mMainContent.getContent().length > 0;
  }
  
  public boolean hasTonicContent() throws ContentCompressionException
  {
    decompress();
    return mEntries.containsKey(TONIC_CONTENT_ENTRY);
  }
  
  public byte[] getTonicContentBytes() throws ContentCompressionException
  {
    decompress();
    AbstractContentData data = mEntries.get(TONIC_CONTENT_ENTRY);
    return data == null ? new byte[0] : data.getContent();
  }
  
  public InputStream getTonicContent() throws ContentCompressionException
  {
    decompress();
    AbstractContentData data = mEntries.get(TONIC_CONTENT_ENTRY);
    return data == null ? new ByteArrayInputStream(new byte[0]) : data
        .toStream();
  }
  
  public void setTonicContent(byte[] bytes)
  {
    setEntry(TONIC_CONTENT_ENTRY, bytes);
  }
  
  public void setTonicContent(AbstractContentData data)
  {
    setEntry(TONIC_CONTENT_ENTRY, data);
  }
  
  public boolean hasAdditionalEntries() throws ContentCompressionException
  {
    decompress();
    return !mEntries.isEmpty();
  }
  
  /**
   * <p>
   * Sets the main content of this content file with the given byte array.
   * </p>
   * 
   * @param bytes
   *          <code>byte[]</code> with content data.
   * @throws ContentCompressionException
   *           On error decompressing stored compressed data.
   */
  public void setMainContentBytes(byte[] bytes)
      throws ContentCompressionException
  {
    decompress();
    mEncodedContent = null;
    mMainContent = new BinaryContentData(bytes);
  }
  
  /**
   * <p>
   * Sets the main content of this content file reading its content from given
   * stream.
   * </p>
   * 
   * @param inputStream
   *          Stream to read the main content from.
   * @throws IOException
   *           On I/O error or on error decompressing stored compressed data.
   */
  public void setMainContent(InputStream inputStream) throws IOException
  {
    try
    {
      decompress();
    }
    catch (ContentCompressionException e)
    {
      throw e.unwind();
    }
    mEncodedContent = null;
    mMainContent = new BinaryContentData(inputStream);
  }
  
  /**
   * <p>
   * Sets the main content of this content file reading its content from given
   * reader. The characters are converted to bytes using the given charset
   * information (typically "UTF-8").
   * </p>
   * 
   * @param reader
   *          <code>Reader</code> to read characters from.
   * @param charset
   *          Charset to be used for converting characters to bytes.
   * @throws IOException
   *           On I/O error.
   */
  public void setMainContent(Reader reader, String charset) throws IOException
  {
    final CharArrayReaderWriter rw = new CharArrayReaderWriter();
    
    try
    {
      rw.loadFrom(reader);
      String trans = new String(rw.toCharArray());
      byte[] bytes = trans.getBytes(charset);
      
      try
      {
        setMainContentBytes(bytes);
      }
      catch (ContentCompressionException e)
      {
        throw e.unwind();
      }
    }
    finally
    {
      rw.close();
    }
  }
  
  private static final String ZIP_MAGIC_NUMBER = "";
                                                      
  public static boolean isZipContent(byte[] bytes) throws IOException
  {
    if (bytes.length < ZIP_MAGIC_NUMBER.length()) { return false; }
    String str = new String(bytes, 0, ZIP_MAGIC_NUMBER.length(), "UTF-8");
    return str.equals(ZIP_MAGIC_NUMBER);
  }
  
  private void decompress() throws ContentCompressionException
  {
    ensureEntriesCreated();
    try
    {
      if (!mDecompressed)
      {
        synchronized (this)
        {
          if (!mDecompressed)
          {
            if (mEncodedContent != null)
            {
              mSaveAsXML = !isZipContent(mEncodedContent.getContent());
              
              ContentStorage contentStorage;
              
              if (!mSaveAsXML)
              {
                contentStorage = new BinaryContentStorage();
              }
              else
              {
                contentStorage = new XMLContentStorage();
              }
              
              mMainContent = contentStorage.decode(mEntries, mEncodedContent);
            }
            else
            {
              mMainContent = new BinaryContentData(new byte[0]);
            }
            
            mDecompressed = true;
            
            if (!mEncodedContentSticky)
            {
              mEncodedContent = null;
            }
          }
        }
      }
    }
    catch (IOException e)
    {
      throw new ContentCompressionException(e);
    }
  }
  
  // ------------------------------------------------------------------------
  // Entries
  // ------------------------------------------------------------------------
  
  private void ensureEntriesCreated()
  {
    if (mEntries == null)
    {
      synchronized (this)
      {
        if (mEntries == null)
        {
          mEntries = new HashMap<String, AbstractContentData>();
        }
      }
    }
  }
  
  public Iterator<String> getEntryNames() throws ContentCompressionException
  {
    decompress();
    return mEntries.keySet().iterator();
  }
  
  public byte[] getEntry(String name) throws ContentCompressionException
  {
    decompress();
    AbstractContentData bdata = mEntries.get(name);
    return bdata == null ? null : bdata.getContent();
  }
  
  public AbstractContentData getEntryContent(String name)
      throws ContentCompressionException
  {
    decompress();
    return mEntries.get(name);
  }
  
  public InputStream getEntryStream(String name)
      throws ContentCompressionException
  {
    decompress();
    AbstractContentData bdata = mEntries.get(name);
    return bdata == null ? null : bdata.toStream();
  }
  
  public boolean setEntry(String name, byte[] bytes)
      throws ContentCompressionException
  {
    decompress();
    mEncodedContent = null;
    return mEntries.put(name, new BinaryContentData(bytes)) != null;
  }
  
  // ------------------------------------------------------------------------
  // Compression handling
  // ------------------------------------------------------------------------
  private BinaryContentData compress() throws ContentCompressionException
  {
    BinaryContentData result;
    synchronized (this)
    {
      if (mEncodedContent == null)
      {
        ContentStorage contentStorage;
        
        if (mSaveAsXML)
        {
          contentStorage = new XMLContentStorage();
        }
        else
        {
          contentStorage = new BinaryContentStorage();
        }
        
        mEncodedContent = contentStorage.endode(mEntries, mMainContent);
        mEncodedContentSticky = true;
      }
      result = mEncodedContent;
    }
    return result;
  }
  
  // ------------------------------------------------------------------------
  // util methods
  // ------------------------------------------------------------------------
  
  public static class ContentCompressionException extends RuntimeException
  {
    public ContentCompressionException(IOException cause)
    {
      super(cause);
    }
    
    @Override
    public String getMessage()
    {
      return this.getCause().getMessage();
    }
    
    @Override
    public String toString()
    {
      return "ContentCompressionException caused by"
          + this.getCause().toString() + "("
          + this.getCause().getMessage() + ")";
    }
    
    public IOException unwind()
    {
      return (IOException) this.getCause();
    }
  }
  
  public void clean()
  {
    synchronized (this)
    {
      mMainContent = null;
      mEncodedContent = null;
      mEntries = null;
      mDecompressed = false;
    }
  }
  
  public long size()
  {
    long result = 0;
    if (mMainContent != null)
    {
      result += mMainContent.size();
    }
    if (mEncodedContent != null)
    {
      result += mEncodedContent.size();
    }
    if (mEntries != null)
    {
      Iterator<AbstractContentData> i = mEntries.values().iterator();
      while (i.hasNext())
      {
        result += i.next().size();
      }
    }
    return result;
  }
  
  public boolean setEntry(String entryName, AbstractContentData contentData)
  {
    decompress();
    mEncodedContent = null;
    return mEntries.put(entryName, contentData) != null;
  }
  
  public AbstractContentData createEmptyData()
  {
    return mSaveAsXML ? new XMLContentData() : new BinaryContentData(new byte[0]);
  }
  
  public static class Base64ContentData extends BinaryContentData
  {
    public Base64ContentData(byte[] content)
    {
      super(content);
    }
    
    public Base64ContentData(String base64Content)
    {
      super(Base64.decode(base64Content));
    }
    
    public String encode()
    {
      return Base64.encode(getContent());
    }
  }
}
