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
 * A class encapsulating the binary payload for MTEXT-Resources.
 */
public class Content {
	
	public static final String TONIC_CONTENT_ENTRY = "/content.xml";
    public static final String DATA_PROVIDER_FOLDER = "/dataProviders/";
	public static final String TARGET_FORMAT_ATTACHMENTS_FOLDER = "/targetFormatAttachments/";

	
	/*
	 * The compressed content 
	 */
	private BinaryContentData mEncodedContent;
	private boolean mEncodedContentSticky;
	
	/**
	 * A map of entry-names and the related content data.
	 */
	private HashMap<String, AbstractContentData> mEntries;
	
	/*
	 * The "flag" indicating if the content is decompressed already.
	 */
	private boolean mDecompressed = false;
	
	/*
	 * The current or decompressed data.
	 */
	private AbstractContentData mMainContent;
	
	/*
	 * Flag. If true, the content will be stored in XML format on save.
	 */
	private boolean mSaveAsXML = false;

	/**
	 * @return true, if the content is saved as XML, otherwise false.
	 */
	public boolean getSaveAsXML() {
		return mSaveAsXML;
	}
	
	/**
	 * 
	 * @param saveAsXML
	 * @see Content#getSaveAsXML
	 */
	public void setSaveAsXML(boolean saveAsXML) {
		mSaveAsXML = saveAsXML;
	}
	
	/*
	 * The ZIP magic number.
	 */
	private static final String ZIP_MAGIC_NUMBER = "";

	/**
	 * Creates a new empty content.
	 */
	public Content() {
	}
	
	/**
	 * Creates a new content with binary data and assures there will be no 
	 * exception thrown later on compression operation
	 * 
	 * @param mainContentData binary data
	 */
	public Content(AbstractContentData mainContentData) {
		mMainContent = mainContentData;
		mDecompressed = true;
	}

	/**
	 * Creates a new content.
	 * 
	 * @param data the initial binaray content.
	 */
	public Content(byte[] data) {
		mMainContent = new BinaryContentData(data);
		mDecompressed = true;
	}
	
	public Content(byte[] data, Compression compression) {
		if (Compression.ZIP.equals(compression)) {
			mEncodedContent = new BinaryContentData(data);
		} else {
			mMainContent = new BinaryContentData(data);
			mDecompressed = true;
		}
	}
	
	/**
	 * Creates a new content and loads binary data from the passed input stream.
	 *
	 * @param input the input stream to load from.
	 * @throws IOException if data can't be loaded for whatever reason.
	 */
	public Content(InputStream input) throws IOException {
		this(input, Compression.NONE);
	}

	/**
	 * Creates a new content and loads binary data from the passed input stream.
	 *
	 * @param input the input stream to load from.
	 * @param compress specifies if the content is compressed or not.
	 * @throws IOException if data can't be loaded for whatever reason.
	 */
	public Content(InputStream input, Compression compress) throws IOException {
		loadContent(input, compress);
	}

	/*
	 * Helper to load content from a stream.
	 */
	private void loadContent(InputStream input, Compression compression) throws IOException {
		if (input == null) {
			clean();
		} else if (Compression.ZIP.equals(compression)) {
			mEncodedContent = new BinaryContentData(input);
		} else {
			mMainContent = new BinaryContentData(input);
			mDecompressed = true;
		}
	}

	/**
	 * Specifies if the content has been decompressed yet. Decompression of the content (if any) takes place
	 * when needed, e.g. to retrieve the binary payload.
	 *
	 * @return true, if the content is already decompressed, otherwise false.
	 */
	public boolean isDecompressed() {
		return mDecompressed;
	}

	public boolean hasCompressedContent() {
		if (mEncodedContent != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Writes the content to the given output stream. Depending, if the original input for the content has been compressed or not
	 * the output stream will receive the exact same data, or a compressed/decompressed version of it.
	 *
	 * @param output the output stream to write to.
	 * @throws IOException if something goes wrong in the process.
	 */
	public void saveContent(OutputStream output) throws IOException, ContentCompressionException {
		BinaryContentData encodedContent = compress();
		encodedContent.writeTo(output);
	}
	
	/**
	 * Returns a byte-array representing the compressed content. The storage format (ZIP or XML) depends 
	 * on {@link #getSaveAsXML()}.
	 *
	 * @return a byte array representing the compressed content.
	 */
	public byte[] getCompressedDataBytes() throws ContentCompressionException {
		return compress().getContent();
	}

	/**
	 * Returns a stream representing the compressed content. The storage format (ZIP or XML) depends 
	 * on {@link #getSaveAsXML()}.
	 *
	 * @return a stream representing the compressed content.
	 */
	public InputStream getCompressedDataStream() throws ContentCompressionException {
		return compress().toStream();
	}
	
	/**
	 * Returns the content data for the main entry.
	 * 
	 * @return the content data for the main entry.
	 * @throws ContentCompressionException 
	 */
	public AbstractContentData getMainContentData() throws ContentCompressionException {
		decompress();
		return mMainContent; 
	}
	
	/**
	 * Returns the binary content for the main entry.
	 * 
	 * @return a stream of the main entry. Never null but may be empty.
	 * @throws ContentCompressionException 
	 */
	public InputStream getMainContentStream() throws ContentCompressionException {
		decompress();
		return mMainContent == null ? new ByteArrayInputStream(new byte[0]) : mMainContent.toStream();
	}
	
	/**
	 * Returns the binary content for the main entry.
	 * 
	 * @return the binary data for the main entry. Never null but may be an empty byte-array.
	 * @throws ContentCompressionException 
	 */
	public byte[] getMainContentBytes() throws ContentCompressionException {
		decompress();
		return mMainContent == null ? new byte[0] : mMainContent.getContent();
	}
	
	/**
	 * @return true, if the content has main content, otherwise false.
	 */
	public boolean hasMainContent() throws ContentCompressionException {
		decompress();
		return mMainContent == null ? false : mMainContent.getContent().length > 0;  // TODO: What about content-objects after the first access?
	}
	
	/**
	 * @return true, if the content has tonic content, otherwise false.
	 */
	public boolean hasTonicContent() throws ContentCompressionException {
		decompress();
		return mEntries.containsKey(TONIC_CONTENT_ENTRY);		
	}
	
	/**
	 * @return a byte[] for the tonic content, never null, may be an empty byte-array.
	 */
	public byte[] getTonicContentBytes() throws ContentCompressionException {
		decompress();
		AbstractContentData contentData = mEntries.get(TONIC_CONTENT_ENTRY);
		return contentData == null ? new byte[0] : contentData.getContent();
	}
	
	/**
	 * @return a InputStream for the tonic content, never null.
	 */
	public InputStream getTonicContent() throws ContentCompressionException {
		decompress();
		AbstractContentData contentData = mEntries.get(TONIC_CONTENT_ENTRY);
		return contentData == null ? new ByteArrayInputStream(new byte[0]) : contentData.toStream();
	}

	/**
	 * Sets a new binary content for the "tonic content" entry.
	 * 
	 * @param data		the binary content stored for this entry.
	 */
	public void setTonicContent(byte[] data) {
		setEntry(TONIC_CONTENT_ENTRY, data);
	}

	/**
	 * Sets a new entry-content for the "tonic content" entry.
	 * 
	 * @param contentData the binary content stored for this entry.
	 */
	public void setTonicContent(AbstractContentData contentData) {
		setEntry(TONIC_CONTENT_ENTRY, contentData);
	}

	/**
	 * @return true, if the content contains additional entries other than the payload itself.
	 */
	public boolean hasAdditionalEntries() throws ContentCompressionException {
		decompress();
		return !mEntries.isEmpty();
	}
	
	/**
	 * Sets the binary content for the main entry. Changes of the main-entry are in-sync with the return value
	 * of {@link #getMainContentBytes()}.
	 * 
	 * @param bytes the new binary content for the main entry.
	 */
	public void setMainContentBytes(byte[] bytes) throws ContentCompressionException {
		decompress();
		mEncodedContent = null;
		mMainContent = new BinaryContentData(bytes);
	}

	/**
	 * Sets the binary content for the main entry. Changes of the main-entry are in-sync with the return value
	 * of {@link #getMainContentBytes()}.
	 * 
	 * @param stream the new binary content for the main entry.
	 */
	public void setMainContent(InputStream stream) throws IOException {
		try {
			decompress();
		} catch (ContentCompressionException e) {
			throw e.unwind();
		}
		mEncodedContent = null;
		mMainContent = new BinaryContentData(stream);
	}
	
	/**
	 * Sets the binary content for the main entry.
	 * 
	 * @param reader
	 * @param encoding
	 */
	public void setMainContent(Reader reader, String encoding) throws IOException {
		CharArrayReaderWriter rw = new CharArrayReaderWriter();
		try {
			rw.loadFrom(reader);
			byte[] bytes = new String(rw.toCharArray()).getBytes(encoding);
			try {
				setMainContentBytes(bytes);
			} catch (ContentCompressionException e) {
				throw e.unwind();
			}
		} finally {
			rw.close();
		}
	}

	/**
	 * Simple check if given content is a ZIP-file and should be decompressed. 
	 *
	 * @param data
	 * @return true, if the given data is a valid ZIP file.
	 */
	public static boolean isZipContent(byte[] data) throws IOException {
		if (data.length < ZIP_MAGIC_NUMBER.length()) {
			return false;
		}
		
		// check if data starts with magic number for ZIP-files
		String magic = new String(data, 0, ZIP_MAGIC_NUMBER.length(), "UTF-8");
		return magic.equals(ZIP_MAGIC_NUMBER);
	}
	
	/*
	 * Decompresses the compressed content on demand
	 */
	private void decompress() throws ContentCompressionException {
		ensureEntriesCreated();

		try {
			if (!mDecompressed) {
				synchronized(this) {
					if (!mDecompressed) {
						if (mEncodedContent != null) {
							mSaveAsXML = !isZipContent(mEncodedContent.getContent());
							
							ContentStorage contentStorage;
							if (!mSaveAsXML) {
								contentStorage = new BinaryContentStorage();
							} else {
								contentStorage = new XMLContentStorage();
							}
							mMainContent = contentStorage.decode(mEntries, mEncodedContent);
						} else {
							mMainContent = new BinaryContentData(new byte[0]);
						}
						
						mDecompressed = true;
						if (!mEncodedContentSticky) {
							mEncodedContent = null;
						}
					}
				}
			}
		} catch (IOException e) {
			throw new ContentCompressionException(e);
		}
	}
	
	private void ensureEntriesCreated()
	{
		if (mEntries == null)
		{
			synchronized(this) {
				if (mEntries == null)
				{
					mEntries = new HashMap<String, AbstractContentData>();
				}
			}
		}
	}

	/**
	 * Returns the names of all entries.
	 * @return an iterator of all entry-names.
	 */
	public Iterator<String> getEntryNames() throws ContentCompressionException {
		decompress();
		return mEntries.keySet().iterator();
	}
	
	/**
	 * Returns the binary content of the given entry.
	 *
	 * @param entryName the name of the entry.
	 * @return the binary content of the entry, or null if there's no such entry.
	 */
	public byte[] getEntry(String entryName) throws ContentCompressionException {
		decompress();
		AbstractContentData entry = mEntries.get(entryName);
		return entry == null ? null : entry.getContent();
	}
	
	/**
	 * Returns the content data of the given entry.
	 *
	 * @param entryName the name of the entry.
	 * @return the content data of the entry, or null if there's no such entry.
	 */
	public AbstractContentData getEntryContent(String entryName) throws ContentCompressionException {
		decompress();
		return mEntries.get(entryName);
	}	
	
	/**
	 * Returns the data of the given entry as a stream.
	 * 
	 * @param entryName the entryName.
	 * @return the data of the given entry as a stream or null if the entry doesn't exist.
	 */
	public InputStream getEntryStream(String entryName) throws ContentCompressionException {
		decompress();
		AbstractContentData entry = mEntries.get(entryName);
		return entry == null ? null : entry.toStream(); 
	}
	
	/**
	 * Sets a new binary content for the given entry.
	 * 
	 * @param entryName		the name of the entry to change.
	 * @param data			the binary content stored for this entry.
	 * @return 				true, if the entry has been replaced, otherwise false.
	 */
	public boolean setEntry(String entryName, byte[] data) throws ContentCompressionException {
		decompress();
		mEncodedContent = null;
		if (mEntries.put(entryName, new BinaryContentData(data)) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return an empty data-object, never null, never BinaryContent if mSaveAsXML is true.
	 */
	public AbstractContentData createEmptyData() {
		return this.mSaveAsXML ? new XMLContentData() : new BinaryContentData(new byte[0]);
	}
	
	/**
	 * Sets a new content for the given entry.
	 * 
	 * @param entryName		the name of the entry to change.
	 * @param contentData	the data to set. 
	 * @return				true, if the entry has been replaced, otherwise false.
	 */
	public boolean setEntry(String entryName, AbstractContentData contentData) {
		decompress();
		mEncodedContent = null;
		if (mEntries.put(entryName, contentData) != null) {
			return true;
		} else {
			return false;
		}
	}

	
	/*
	 * Returns the compressed binary representation of the current content, creating it on demand
	 * in XML or ZIP format depending on mSaveAsXML.
	 */
	private BinaryContentData compress() throws ContentCompressionException {
		synchronized(this) {
			if (mEncodedContent == null) {
				
				ContentStorage contentStorage;
				if (mSaveAsXML) {
					contentStorage = new XMLContentStorage();
				} else {
					contentStorage = new BinaryContentStorage();
				}
				mEncodedContent = contentStorage.endode(mEntries, mMainContent);
				
				// mark the compressed version as not to be lost during any cleanup-phases.
				mEncodedContentSticky = true;
			}
			return mEncodedContent;			
		}
	}

	/**
	 * Resets the content. All contained data (including entries) are lost after this operation.
	 */
	public void clean() {
		synchronized(this) {
			mMainContent = null;
			mEncodedContent = null;
			mEntries = null;
			mDecompressed = false;
		}
	}

	/**
	 * Returns the content size.
	 *
	 * @return the amount of bytes this content holds.
	 */
	public long size() {
		long result = 0;

		if (mMainContent != null) {
			// main content is present in decompressed form
			result += mMainContent.size();
		}

		if (mEncodedContent != null) {
			// compressed content is present
			result += mEncodedContent.size();
		}

		if (mEntries != null) {
			for (AbstractContentData contentData: mEntries.values()) {
				result += contentData.size();
			}
		}

		return result;
	}

	/*
	 * A 'private' exception class encapsulating an IO-exception with compression-based content entries.
	 * This exception breaks up the compiler's checked exception mechanism by stuffing the IOException 
	 * according to the "cause"-principle.
	 * 
	 */
	public static class ContentCompressionException extends RuntimeException {
		public ContentCompressionException(IOException reason) {
			super(reason);
		}
		
		@Override
		public String getMessage() {
			return getCause().getMessage();
		}
		
		@Override
		public String toString() {
			return "ContentCompressionException caused by" + getCause().toString() + "(" + getCause().getMessage() + ")"; 
		}
		
		public IOException unwind() {
			return (IOException)getCause();
		}
	}	
	
	/**
	 * A version of the content-object using the BASE64-encoding for storing a textual representation
	 * of the content's data.
	 *
	 */
	public static class Base64ContentData extends BinaryContentData {
		
		/**
		 * Constructor using a byte[] to initialize the content.
		 * 
		 * @param data
		 */
		public Base64ContentData(byte[] data) {
			super(data);
		}
		
		/**
		 * Constructor using the stream-representation of a BASE64-encoded data to initialize the contents binary representation.
		 * @param encodedData the encoded data to use for the content.
		 */
		public Base64ContentData(String encodedData) {
			super(Base64.decode(encodedData));
		}
		
		/**
		 * Encodes the binary data for storing it to some target output-format.
		 * 
		 * @return the BASE64-encoded data.
		 */
		public String encode() {
			return Base64.encode(getContent());
		}
	}
}
