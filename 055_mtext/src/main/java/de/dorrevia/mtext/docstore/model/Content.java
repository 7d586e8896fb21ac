package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Content holds a main content and optional named entries.
 * Both are kept either decompressed or as a single zip-compressed representation, converted lazily on demand.
 */
public class Content {
    /**
     * The default entry's name. If this constant is used as an entry's name, it will be stored as <em>main content</em>.
     */
    private static final String DEFAULT_ENTRY_NAME = "DEFAULT_ENTRY";

    /**
     * The constant DATA_PROVIDER_FOLDER is the name representation of the folder for all dataProvider modules.
     */
    public static final String DATA_PROVIDER_FOLDER = "/dataProviders/";

    /**
     * The ContentData buffers the content stored in this object as the decompressed content (either main content and/or entries).
     * It is decompressed lazily when properties of the main/entry contents are queried.
     *
     * The mMainContent and mEntries data contains the decompressed data. If the mCompressedContent reference is
     * null, compress() is called prior to serializing the object.
     */
    private ContentData mMainContent;
    /**
     * Entry contents by name. decompress() creates the map lazily, and clean() resets it to null,
     * so any code that reads it directly must first call decompress() or test for null.
     */
    private HashMap<String, ContentData> mEntries;

    /**
     * The mCompressedContent contains a valid compressed bytes representation of the complete main and entries data.
     * It is set to null whenever mMainContent and/or mEntries are changed.
     */
    private ContentData mCompressedContent;

    /**
     * The Content's default constructor.
     * Main content and entries stay unset; the main content is read as zero bytes once it is decompressed.
     */
    public Content() {
    }

    /**
     * The Content's binary constructor.
     * @param binaryContent is a bytes array used as the uncompressed main content.
     */
    public Content(byte[] binaryContent) {
        mMainContent = new ContentData(binaryContent);
    }

    /**
     * With ZIP the bytes are taken as an already compressed representation and are unpacked only
     * on first read. Any other compression value stores them as plain main content.
     */
    public Content(byte[] content, Compression compression) {
        if (Compression.ZIP.equals(compression)) {
            mCompressedContent = new ContentData(content);
        } else {
            mMainContent = new ContentData(content);
        }
    }

    /**
     * The Content's stream constructor.
     * @param inputContent is an InputStream that feeds in this Content's uncompressed main content.
     * @throws IOException in case of I/O errors.
     */
    public Content(InputStream inputContent) throws IOException {
        this(inputContent, Compression.NONE);
    }

    /**
     * The Content's stream constructor.
     * @param inputContent is an InputStream that feeds in this Content data.
     * @throws IOException in case of I/O errors.
     */
    public Content(InputStream inputContent, Compression compress) throws IOException {
        loadContent(inputContent, compress);
    }

    /**
     * loadContent helper which is called by the stream constructor.
     * @param inputContent is the stream to be read from.
     * @throws IOException in case of I/O errors.
     */
    private void loadContent(InputStream inputContent, Compression compress) throws IOException {
        // A null stream leaves the object empty instead of failing. A later read then yields a
        // zero-length main content.
        if (null == inputContent) {
            clean();
        } else if (Compression.ZIP.equals(compress)) {
            mCompressedContent = new ContentData(inputContent);
        } else {
            mMainContent = new ContentData(inputContent);
        }
    }

    /**
     * saveContent saves this content object to the given stream.
     * @param outputContent the stream where this content will be stored.
     * @throws IOException in case of I/O errors.
     */
    public void saveContent(OutputStream outputContent) throws IOException, ContentCompressionException {
        // The zip form is built only when no cached one exists, so repeated saves without changes
        // write the same bytes.
        compress();

        mCompressedContent.writeTo(outputContent);
    }

    /**
     * Gets the whole complete content as a byte-array.
     * @return the byte based internal compressed representation of the whole content.
     */
    public byte[] getCompressedDataBytes() throws ContentCompressionException {
        compress();

        return mCompressedContent.getContent();
    }

    public InputStream getCompressedDataStream() throws ContentCompressionException {
        compress();

        return mCompressedContent.toStream();
    }

    /**
     * @return the unnamed main content stream if available, else an empty stream
     */
    public InputStream getMainContentStream() throws ContentCompressionException {
        decompress();

        // Each call returns a new empty stream when there is no main content.
        return null == mMainContent ? new ByteArrayInputStream(new byte[0]) : mMainContent.toStream();
    }

    /**
     * @return the unnamed main content byte array if available, else an empty array
     */
    public byte[] getMainContentBytes() throws ContentCompressionException {
        decompress();

        // Return a fresh 0-byte array if there is no main content.
        return null == mMainContent ? new byte[0] : mMainContent.getContent();
    }

    public boolean hasMainContent() throws ContentCompressionException {
        decompress();

        // A main content of zero bytes counts as absent, the same as a null one.
        return null != mMainContent && null != mMainContent.getContent() ? mMainContent.getContent().length > 0 : false;
    }

    /**
     * @return true if this object contains at least one entry, apart from the main content.
     */
    public boolean hasAdditionalEntries() throws ContentCompressionException {
        decompress();

        return !mEntries.isEmpty();
    }

    public void setMainContentBytes(byte[] mainContent) throws ContentCompressionException {
        // decompress() must run before the cache is dropped. Otherwise entries still held only in
        // the old zip would be lost, because compress() rebuilds solely from mMainContent and
        // mEntries.
        decompress();

        mCompressedContent = null;
        mMainContent = new ContentData(mainContent);
    }

    /**
     * setMainContent stores the main content the stream points to.
     * @param mainContentStream is the stream to be read from.
     * @throws IOException in case of I/O errors.
     */
    public void setMainContent(InputStream mainContentStream) throws IOException {
        try {
            decompress();
        } catch (ContentCompressionException e) {
            // Rethrows the original IOException so callers see the declared checked exception, not
            // the runtime wrapper.
            throw e.unwind();
        }

        mCompressedContent = null;
        mMainContent = new ContentData(mainContentStream);
    }

    /**
     * setMainContent stores the main content the character stream provides.
     * @param mainContentCharacters is the character stream to be read from.
     * @param characterEncoding the character encoding used to store the reader's output.
     * @throws IOException in case of I/O errors.
     */
    public void setMainContent(Reader mainContentCharacters, String characterEncoding) throws IOException {
        CharArrayReaderWriter rw = new CharArrayReaderWriter();
        rw.loadFrom(mainContentCharacters);
        // The whole reader is buffered in memory first. An unknown encoding name throws
        // UnsupportedEncodingException before any data is changed.
        byte[] bytes = new String(rw.toCharArray()).getBytes(characterEncoding);

        try {
            setMainContentBytes(bytes);
        } catch (ContentCompressionException e) {
            throw e.unwind();
        }
    }

    /**
     * Helper method for zipping stored contents.
     * Writes a single stored entry to the zip stream.
     *
     * @param storedContentName is the content's name as a String (DEFAULT_ENTRY_NAME for the unnamed main content)
     * @param data is the ContentData to be stored.
     * @param zipOut is the zip stream to which the whole content will be streamed out.
     * @throws IOException in case of I/O problems.
     */
    private void appendToZip(String storedContentName, ContentData data, ZipOutputStream zipOut) throws IOException {
        // The entry is always written, even for null data, so an absent main content still yields
        // an empty DEFAULT_ENTRY.
        ZipEntry zipEntry = new ZipEntry(storedContentName);
        zipOut.putNextEntry(zipEntry);

        try {
            if (null != data) {
                data.writeTo(zipOut);
            }
        } finally {
            // Closing in finally keeps a failed write from leaving the entry open.
            zipOut.closeEntry();
        }
    }

    private void decompress() throws ContentCompressionException {
        try {
            _decompress();
        } catch (IOException e) {
            throw new ContentCompressionException(e);
        }
    }

    private void _decompress() throws IOException {
        ensureEntriesCreated();

        // The zip is read only while no main content is held. Once mMainContent is set, it is
        // taken as the current data.
        if (null == mMainContent) {
            if (null != mCompressedContent) {
                try (ZipInputStream zipIn = new ZipInputStream(mCompressedContent.toStream())) {
                    ZipEntry zipEntry;

                    while (null != (zipEntry = zipIn.getNextEntry())) {
                        if (!zipEntry.isDirectory()) {
                            String zipEntryName = zipEntry.getName();

                            if (DEFAULT_ENTRY_NAME.equals(zipEntryName)) {
                                // ZipInputStream reports end of stream at the end of each entry, so
                                // ContentData reads exactly this entry's bytes.
                                mMainContent = new ContentData(zipIn);
                            } else {
                                ensureEntriesCreated();
                                // If a name occurs twice in the zip, the entry read last wins.
                                mEntries.put(zipEntryName, new ContentData(zipIn));
                            }
                        }
                    }
                }
            } else {
                // No content at all: initialize the main content to a zero-length array.
                mMainContent = new ContentData(new byte[0]);
            }
        }
    }

    private void ensureEntriesCreated() {
        if (null == mEntries) {
            mEntries = new HashMap<>();
        }
    }

    public Iterator<String> getEntryNames() throws ContentCompressionException {
        decompress();

        // HashMap defines no order for the names.
        return mEntries.keySet().iterator();
    }

    public byte[] getEntry(String entryName) throws ContentCompressionException {
        decompress();

        ContentData result = mEntries.get(entryName);
        // Returns null for an unknown name.
        return null == result ? null : result.getContent();
    }

    public InputStream getEntryStream(String entryName) throws ContentCompressionException {
        decompress();

        ContentData result = mEntries.get(entryName);
        return null == result ? null : result.toStream();
    }

    public boolean setEntry(String entryName, byte[] bytes) throws ContentCompressionException {
        decompress();

        mCompressedContent = null;
        // Returns true only if an entry of that name was replaced.
        return mEntries.put(entryName, new ContentData(bytes)) != null;
    }

    private void compress() throws ContentCompressionException {
        try {
            _compress();
        } catch (IOException e) {
            throw new ContentCompressionException(e);
        }
    }

    private void _compress() throws IOException {
        if (null == mCompressedContent) {// Marker, that the compressed representation should be generated
            ByteArrayInputOutputStream o = new ByteArrayInputOutputStream();
            ZipOutputStream zipOut = new ZipOutputStream(o);

            try {
                zipOut.setLevel(Deflater.BEST_COMPRESSION);
                zipOut.setMethod(ZipOutputStream.DEFLATED);

                // The main content is always written first under DEFAULT_ENTRY_NAME, then every
                // entry in HashMap order.
                appendToZip(DEFAULT_ENTRY_NAME, mMainContent, zipOut);
                if (null != mEntries) {
                    Set<Map.Entry<String, ContentData>> entries = mEntries.entrySet();
                    for (Map.Entry<String, ContentData> e : entries) {
                        final String entryName = e.getKey();
                        appendToZip(entryName, e.getValue(), zipOut);
                    }
                }

                // finish() writes the zip directory before the bytes are taken. close() afterwards
                // only releases the stream.
                zipOut.finish();
                mCompressedContent = new ContentData(o.toByteArray());
            } finally {
                zipOut.close();
            }
        }
    }

    /**
     * Returns the object to the state of the default constructor.
     */
    public void clean() {
        mMainContent = null;
        mCompressedContent = null;
        mEntries = null;
    }

    /**
     * Counts the bytes of every representation held at once. Example: 100 bytes of main content
     * plus a cached 40-byte zip give 140.
     */
    public long size() {
        long result = 0;

        if (null != mMainContent) {
            result += mMainContent.size();
        }

        if (null != mCompressedContent) {
            result += mCompressedContent.size();
        }

        if (null != mEntries) {
            Iterator<ContentData> it = mEntries.values().iterator();
            while (it.hasNext()) {
                result += it.next().size();
            }
        }

        return result;
    }

    /**
     * ContentData is a small immutable container for a byte array.
     */
    public static class ContentData {
        /**
         * The array is stored and returned without copying.
         */
        private final byte[] mContent;

        public ContentData(byte[] content) {
            mContent = content;
        }

        public InputStream toStream() {
            // A null array reads as an empty stream.
            return null == mContent ? new ByteArrayInputStream(new byte[0]) : new ByteArrayInputStream(mContent);
        }

        public byte[] getContent() {
            return mContent;
        }

        public ContentData(InputStream data) throws IOException {
            ByteArrayInputOutputStream ios = new ByteArrayInputOutputStream();
            ios.readFrom(data);

            mContent = ios.toByteArray();
        }

        public void writeTo(OutputStream os) throws IOException {
            if (null != mContent) {
                os.write(mContent);
            }
        }

        public long size() {
            return null == mContent ? 0 : mContent.length;
        }
    }

    public static class ContentCompressionException extends RuntimeException {
        public ContentCompressionException(IOException e) {
            super(e);
        }

        /**
         * Message and text come from the wrapped IOException.
         */
        public String getMessage() {
            return getCause().getMessage();
        }

        public String toString() {
            return "ContentCompressionException caused by" + getCause().toString() + "(" + getCause().getMessage() + ")";
        }

        /**
         * The constructor accepts only an IOException, so this cast always holds.
         */
        public IOException unwind() {
            return (IOException)getCause();
        }
    }
}
