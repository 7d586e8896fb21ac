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
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Document content container.
 * <p>
 * Holds an uncompressed main content and additional named entries, or all of them
 * compressed into one ZIP container. The compressed form is generated on demand and
 * unpacked again when the main content or the entries are accessed.
 */
public class Content {
    /**
     * Name of the ZIP entry that holds the main content. All other entry names become additional
     * entries, so additional entries must not use this name.
     */
    private static final String DEFAULT_ENTRY_NAME = "DEFAULT_ENTRY";
    public static final String DATA_PROVIDER_FOLDER = "/dataProviders/";

    /**
     * When non-null, this is current with the unpacked fields. Every setter clears it, so the next
     * compress() rebuilds it.
     */
    private ContentData mCompressedContent;
    private HashMap<String, ContentData> mEntries;
    private ContentData mMainContent;

    /**
     * Initialize empty content.
     */
    public Content() {
    }

    /**
     * Initialize content using binary content data for uncompressed main content.
     * @param data Content bytes
     */
    public Content(byte[] data) {
        mMainContent = new ContentData(data);
    }

    /**
     * Initialize content using binary content data.
     * @param data Content bytes
     * @param compression Compression mode
     */
    public Content(byte[] data, Compression compression) {
        // ZIP data is kept only in compressed form and is unpacked on first access.
        if (Compression.ZIP.equals(compression)) {
            mCompressedContent = new ContentData(data);
        } else {
            mMainContent = new ContentData(data);
        }
    }

    /**
     * Initialize content using uncompressed content data from input stream.
     * @param input Content stream
     * @throws IOException thrown when stream cannot be read
     */
    public Content(InputStream input) throws IOException {
        this(input, Compression.NONE);
    }

    /**
     * Initialize content using content data from input stream with given compression.
     * @param input Content stream
     * @param compress Compression mode
     * @throws IOException thrown when stream cannot be read
     */
    public Content(InputStream input, Compression compress) throws IOException {
        loadContent(input, compress);
    }

    private void loadContent(InputStream input, Compression compression) throws IOException {
        // A null stream leaves the content fully empty.
        if (input == null)
            clean();
        else if (Compression.ZIP.equals(compression)) {
            mCompressedContent = new ContentData(input);
        } else {
            mMainContent = new ContentData(input);
        }
    }

    /**
     * Save compressed content.
     * @param output Output stream
     * @throws IOException thrown when stream cannot be written
     * @throws ContentCompressionException thrown when compression fails
     */
    public void saveContent(OutputStream output) throws IOException, ContentCompressionException {
        // compress() reuses an existing compressed form, so repeated saves write the same bytes
        // without repacking.
        compress();
        mCompressedContent.writeTo(output);
    }

    /**
     * Get compressed content as byte array.
     * @return byte array
     * @throws ContentCompressionException thrown when compression fails
     */
    public byte[] getCompressedDataBytes() throws ContentCompressionException {
        compress();
        return mCompressedContent.getContent();
    }

    /**
     * Get compressed content as stream.
     * @return stream over complete compressed content
     * @throws ContentCompressionException thrown when compression fails
     */
    public InputStream getCompressedDataStream() throws ContentCompressionException {
        compress();
        return mCompressedContent.toStream();
    }

    /**
     * @return stream over main content of content
     * @throws ContentCompressionException thrown when decompression fails
     */
    public InputStream getMainContentStream() throws ContentCompressionException {
        decompress();
        return mMainContent == null ? new ByteArrayInputStream(new byte[0]) : mMainContent.toStream();
    }

    /**
     * @return byte array with complete main content
     * @throws ContentCompressionException thrown when decompression fails
     */
    public byte[] getMainContentBytes() throws ContentCompressionException {
        decompress();
        return mMainContent == null ? new byte[0] : mMainContent.getContent();
    }

    public boolean hasMainContent() throws ContentCompressionException {
        decompress();
        // True only for a non-empty byte array.
        return mMainContent != null && mMainContent.getContent() != null ? mMainContent.getContent().length > 0 : false;
    }

    public boolean hasAdditionalEntries() throws ContentCompressionException {
        decompress();
        // decompress() always creates mEntries, so it is never null here.
        return !mEntries.isEmpty();
    }

    /**
     * Replaces the main content; the compressed form is discarded.
     *
     * @param bytes binary content
     * @throws ContentCompressionException thrown when decompression fails
     */
    public void setMainContentBytes(byte[] bytes) throws ContentCompressionException {
        // Unpacking before the compressed form is dropped keeps its additional entries. Dropping
        // it first would lose them.
        decompress();
        mCompressedContent = null;
        mMainContent = new ContentData(bytes);
    }

    /**
     * Replaces the main content; the compressed form is discarded.
     *
     * @param stream stream to read binary content from
     * @throws IOException thrown when decompression fails or stream cannot be read
     */
    public void setMainContent(InputStream stream) throws IOException {
        try {
            decompress();
        } catch (ContentCompressionException e) {
            // unwind() returns the IOException that caused the failure.
            throw e.unwind();
        }
        mCompressedContent = null;
        mMainContent = new ContentData(stream);
    }

    public void setMainContent(Reader reader, String encoding) throws IOException {
        CharArrayReaderWriter rw = new CharArrayReaderWriter();
        rw.loadFrom(reader);

        // An unknown encoding name throws UnsupportedEncodingException, which is an IOException.
        byte[] bytes = new String(rw.toCharArray()).getBytes(encoding);
        try {
            setMainContentBytes(bytes);
        } catch (ContentCompressionException e) {
            throw e.unwind();
        }
    }

    private void appendToZip(String entryName, ContentData data, ZipOutputStream zipOutput) throws IOException {
        ZipEntry entry = new ZipEntry(entryName);
        zipOutput.putNextEntry(entry);
        try {
            if (data != null)
                data.writeTo(zipOutput);
        } finally {
            // The entry is closed even when writing fails. Null data produces an empty entry.
            zipOutput.closeEntry();
        }
    }

    private void decompress() throws ContentCompressionException {
        try {
            _decompress();
        } catch (IOException e) {
            throw new ContentCompressionException(e);
        }
    }

    /**
     * The ZIP is read only while main content is missing. With neither form present, main content
     * becomes an empty array so later calls do nothing. A ZIP without DEFAULT_ENTRY leaves main
     * content null, so every later access unpacks it again.
     */
    private void _decompress() throws IOException {
        ensureEntriesCreated();
        if (mMainContent == null) {
            if (mCompressedContent != null) {
                try (ZipInputStream zin = new ZipInputStream(mCompressedContent.toStream())) {
                    ZipEntry entry;
                    while ((entry = zin.getNextEntry()) != null) {
                        if (!entry.isDirectory()) {
                            String entryName = entry.getName();
                            if (DEFAULT_ENTRY_NAME.equals(entryName)) {
                                mMainContent = new ContentData(zin);
                            } else {
                                ensureEntriesCreated();
                                mEntries.put(entryName, new ContentData(zin));
                            }
                        }
                    }
                }
            } else {
                mMainContent = new ContentData(new byte[0]);
            }
        }
    }

    private void ensureEntriesCreated() {
        if (mEntries == null) {
            mEntries = new HashMap<>();
        }
    }

    public Iterator<String> getEntryNames() throws ContentCompressionException {
        decompress();
        return mEntries.keySet().iterator();
    }

    public byte[] getEntry(String entryName) throws ContentCompressionException {
        decompress();
        ContentData entry = (ContentData) mEntries.get(entryName);
        return entry == null ? null : entry.getContent();
    }

    public InputStream getEntryStream(String entryName) throws ContentCompressionException {
        decompress();
        ContentData entry = (ContentData) mEntries.get(entryName);
        return entry == null ? null : entry.toStream();
    }

    public boolean setEntry(String entryName, byte[] data) throws ContentCompressionException {
        decompress();
        mCompressedContent = null;
        // Returns true when an existing entry of that name was replaced, false when it was added.
        if (mEntries.put(entryName, new ContentData(data)) == null)
            return false;
        else
            return true;
    }

    private void compress() throws ContentCompressionException {
        try {
            _compress();
        } catch (IOException e) {
            throw new ContentCompressionException(e);
        }
    }

    private void _compress() throws IOException {
        // Only rebuilt after a setter cleared the previous compressed form.
        if (mCompressedContent == null) {
            ByteArrayInputOutputStream o = new ByteArrayInputOutputStream();
            ZipOutputStream zipOutput = new ZipOutputStream(o);
            try {
                zipOutput.setLevel(Deflater.BEST_COMPRESSION);
                zipOutput.setMethod(Deflater.DEFLATED);
                // The main entry is written first, as an empty entry when there is no main
                // content. The additional entries follow in map order.
                appendToZip(DEFAULT_ENTRY_NAME, mMainContent, zipOutput);
                if (mEntries != null) {
                    for (Iterator entries = mEntries.entrySet().iterator(); entries.hasNext(); ) {
                        Map.Entry e = (Map.Entry) entries.next();
                        String entryName = (String) e.getKey();
                        appendToZip(entryName, (ContentData) e.getValue(), zipOutput);
                    }
                }
                // finish() writes the ZIP's central directory. The byte array taken before it
                // would be incomplete.
                zipOutput.finish();
                mCompressedContent = new ContentData(o.toByteArray());
            } finally {
                zipOutput.close();
            }
        }
    }

    public void clean() {
        mMainContent = null;
        mCompressedContent = null;
        mEntries = null;
    }

    /**
     * Counts stored bytes. Content held both compressed and unpacked is counted in both forms.
     */
    public long size() {
        long result = 0;
        if (mMainContent != null)
            result += mMainContent.size();
        if (mCompressedContent != null)
            result += mCompressedContent.size();
        if (mEntries != null) {
            for (Iterator<ContentData> it = mEntries.values().iterator(); it.hasNext(); ) {
                result += ((ContentData) it.next()).size();
            }
        }
        return result;
    }

    /**
     * Byte holder. Null bytes behave as empty for streams, writes and size, but getContent()
     * returns null.
     */
    public static class ContentData {
        private final byte[] mContent;

        /**
         * The array is kept, not copied, so later changes by the caller show through.
         */
        public ContentData(byte[] content) {
            mContent = content;
        }

        public InputStream toStream() {
            return mContent == null ? new ByteArrayInputStream(new byte[0]) : new ByteArrayInputStream(mContent);
        }

        public byte[] getContent() {
            return mContent;
        }

        public ContentData(InputStream input) throws IOException {
            ByteArrayInputOutputStream ios = new ByteArrayInputOutputStream();
            ios.readFrom(input);
            mContent = ios.toByteArray();
        }

        public void writeTo(OutputStream output) throws IOException {
            if (mContent != null)
                output.write(mContent);

        }

        public long size() {
            return mContent == null ? 0 : mContent.length;
        }
    }

    /**
     * Unchecked wrapper that lets an IOException pass through methods without a throws clause. The
     * message comes from the cause.
     */
    public static class ContentCompressionException extends RuntimeException {
        public ContentCompressionException(IOException reason) {
            super(reason);
        }

        public String getMessage() {
            return getCause().getMessage();
        }

        public String toString() {
            return "ContentCompressionException caused by" + getCause().toString() + "(" + getCause().getMessage() + ")";
        }

        /**
         * The cause is always an IOException, since the only constructor takes one.
         */
        public IOException unwind() {
            return (IOException) getCause();
        }
    }

}
