/*
 * Keeps a large word list on disk as a binary file of separately encrypted chunks and answers
 * lookups by decrypting one chunk at a time. The constructor writes the file from a WordsItem when
 * it is missing, not newer than the source data file, or unreadable. readFile then decrypts every
 * chunk once to build offsetList, which pairs each chunk's first word with its file offset.
 * contains, getHyphenationMarks and getWordStartingWith binary-search offsetList for the right
 * chunk, load it through loadChunk into a one-chunk cache guarded by cacheLock, and search inside
 * it. Lookups and every WordIterator share one RandomAccessFile and Cipher, and readChunk seeks
 * before each read.
 */
package de.dorrevia.mspell.impl;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mspell.MSpellConfiguration;
import de.dorrevia.mspell.MSpellException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A dictionary implementation that uses a disk file for storing the data.
 */
public class FileChunkWordSet extends AbstractWordSet {

    private static final Log LOGGER = LogFactory.getLog(FileChunkWordSet.class);

    // version 1: storing chunks with encrypted content
    private static final int FILE_FORMAT_VERSION = 1;

    /**
     * Entries per chunk, taken from the configuration; it is also stored in the file header, and a
     * file holding a different value is rewritten.
     */
    private final int chunkSize;
    private final File binaryFile;
    /**
     * Entry count taken from the WordsItem, so size() answers without touching the file.
     */
    private final int size;
    private final int maxWordLength;
    /**
     * Blowfish cipher shared by writing and reading; writeFile puts it in encrypt mode, and
     * readFile puts it back into decrypt mode before any chunk is read.
     */
    private final Cipher cipher;
    /**
     * One entry per chunk in file order, holding the chunk's first word and the offset of its
     * entry-count field.
     */
    private List<OffsetEntry> offsetList;
    private RandomAccessFile file;

    /**
     * Guards cachedIndex and cachedChunk, which together form a one-chunk cache; cachedIndex -1
     * means nothing is loaded yet, so the first loadChunk always reads.
     */
    private final Object cacheLock;
    private int cachedIndex;
    private List<Entry> cachedChunk;


    /**
     * The binary file name is the data file name with its last extension replaced, e.g. "de.dic"
     * becomes "de.bin" in the work directory, so the name must contain a dot.
     */
    FileChunkWordSet(WordsItem wordsItem, File dataFile, MSpellConfiguration configuration) throws MSpellException {
        this.chunkSize = configuration.getFileChunkWordSetChunkSize();
        File workDir = configuration.getWorkDirectory();
        if (workDir == null) {
            workDir = new File(System.getProperty("user.home"), ".mspell");
            if (!workDir.exists()) {
                workDir.mkdir();
            }
        }
        String dataFileName = dataFile.getName();
        int index = dataFileName.lastIndexOf('.');
        String binaryFileName = dataFileName.substring(0, index) + ".bin";
        this.binaryFile = new File(workDir, binaryFileName);
        this.cacheLock = new Object();
        this.cachedIndex = -1;
        this.cachedChunk = null;
        this.size = wordsItem.getNumberOfEntries();
        this.maxWordLength = wordsItem.getMaxWordLength();
        try {
            // the file key is the last 16 characters of this text combined with the binary timestamp
            String keyString = "Copyright (c) Sample Vendor Software Ltd";
            byte[] key1 = keyString.substring(keyString.length() - 16).getBytes("ASCII");
            byte[] key2 = new byte[key1.length];
            // Each of the 16 key bytes is XORed with the timestamp byte at the same index, so the
            // timestamp must have at least 16 bytes.
            byte[] hts = Helper.getBinaryTimestamp();
            for (int i = 0; i < key1.length; i++) {
                int value = (hts[i] ^ key1[i]) & 255;
                key2[i] = (byte)value;
            }
            SecretKeySpec key = new SecretKeySpec(key2, "Blowfish");
            this.cipher = Cipher.getInstance("Blowfish");
            // Equal modification times count as outdated, so the binary file is reused only when
            // it is strictly newer than the data file.
            boolean needUpdate = !this.binaryFile.exists() || this.binaryFile.lastModified() <= dataFile.lastModified();
            if (needUpdate) {
                if (LOGGER.isInfoEnabled()) {
                    StringBuilder message = new StringBuilder("Dictionary is not existing or outdated. Updating file ");
                    message.append(this.binaryFile.getAbsolutePath());
                    LOGGER.info(message.toString());
                }
                writeFile(wordsItem, key);
            }
            if (LOGGER.isDebugEnabled()) {
                StringBuilder message = new StringBuilder("Using cached dictionary file ");
                message.append(this.binaryFile.getAbsolutePath());
                LOGGER.debug(message.toString());
            }
            // Opened read-only and kept open for all lookups and iterators until close().
            this.file = new RandomAccessFile(this.binaryFile, "r");
            // readFile returns null on a version or chunk size mismatch, and a read or decryption
            // failure is treated the same. The file is then rewritten once and read again,
            // without a further check.
            try {
                this.offsetList = readFile(key);
            }
            catch (IOException | GeneralSecurityException ex) {
                this.offsetList = null;
            }
            if (this.offsetList == null) {
                // Closed before rewriting because writeFile opens its own read-write handle and
                // truncates the file.
                this.file.close();
                if (LOGGER.isInfoEnabled()) {
                    StringBuilder message = new StringBuilder("Dictionary has unexcpected format. Updating file ");
                    message.append(this.binaryFile.getAbsolutePath());
                    LOGGER.info(message.toString());
                }
                writeFile(wordsItem, key);
                this.file = new RandomAccessFile(this.binaryFile, "r");
                this.offsetList = readFile(key);
            }
        }
        catch (GeneralSecurityException | IOException ex) {
            // Releases any open handle before the failure is rethrown as MSpellException.
            closeFileQuietly();
            throw new MSpellException(ex);
        }
    }

    private void closeFileQuietly() {
        if (this.file != null) {
            try {
                this.file.close();
            }
            catch (IOException ignored) {
                // nothing more can be done here
            }
        }
    }

    /**
     * Writes the header ints (version 1, chunkSize, total entries), then per chunk an int entry
     * count, an int encrypted length and the encrypted bytes. Each chunk gets its own doFinal, so
     * readChunk can decrypt any chunk alone.
     */
    private void writeFile(WordsItem wordsItem, SecretKeySpec key) throws MSpellException {
        RandomAccessFile raf = null;
        FileLock fileLock = null;
        try {
            this.cipher.init(1, key);
            raf = new RandomAccessFile(this.binaryFile, "rw");
            // Holds an exclusive lock on the file while truncating and writing it.
            fileLock = raf.getChannel().lock();
            raf.setLength(0);
            raf.writeInt(1);
            raf.writeInt(this.chunkSize);
            raf.writeInt(wordsItem.getNumberOfEntries());
            int rest = wordsItem.getNumberOfEntries();
            ByteArrayOutputStream out = null;
            Iterator<Entry> it = wordsItem.iterator();
            // Starting i at chunkSize makes the first iteration create the buffer and write the
            // first chunk's count.
            int i = this.chunkSize;
            while (it.hasNext()) {
                // At each chunk boundary the previous chunk is flushed first, so each count lands
                // right before its own data. With 2500 entries and chunkSize 1000 the counts are
                // 1000, 1000 and 500.
                if (i == this.chunkSize) {
                    if (out == null) {
                        out = new ByteArrayOutputStream();
                    } else {
                        byte[] encrypted = this.cipher.doFinal(out.toByteArray());
                        out.reset();
                        raf.writeInt(encrypted.length);
                        raf.write(encrypted);
                    }
                    // rest counts the entries not yet written, so the last chunk's count is the
                    // remainder.
                    int nextChunkSize = Math.min(this.chunkSize, rest);
                    raf.writeInt(nextChunkSize);
                    i = 0;
                }
                Entry entry = it.next();
                Helper.writeString(entry.getWord(), out);
                byte[] hyphenationMarks = entry.getBinaryData();
                // The mark count is written as a single byte.
                if (hyphenationMarks.length > 127) {
                    throw new AssertionError("Too many hyphenation marks for " + entry.getWord());
                }
                if (out != null) {
                    out.write(hyphenationMarks.length);
                    out.write(hyphenationMarks);
                }
                --rest;
                ++i;
            }
            // Flushes the last chunk. With no entries the loop never runs and the file holds only
            // the header with total 0.
            if (out != null && out.toByteArray().length > 0) {
                byte[] encrypted = this.cipher.doFinal(out.toByteArray());
                raf.writeInt(encrypted.length);
                raf.write(encrypted);
            }
        }
        catch (IOException ex) {
            throw new MSpellException(ex);
        }
        catch (GeneralSecurityException ex) {
            throw new MSpellException(ex);
        }
        finally {
            if (fileLock != null) {
                try {
                    fileLock.release();
                }
                catch (IOException ex) {
                    throw new MSpellException(ex);
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                }
                catch (IOException ex) {
                    throw new MSpellException(ex);
                }
            }
        }
    }

    /**
     * Reads from the current file position, so the handle must be freshly opened at offset 0.
     * Returns null on a version or chunk size mismatch. Otherwise it decrypts chunk after chunk,
     * adding each list size to counter until it reaches the stored total.
     */
    private List<OffsetEntry> readFile(SecretKeySpec key) throws IOException, GeneralSecurityException {
        int fileFormatVersion = this.file.readInt();
        if (fileFormatVersion != 1) {
            LOGGER.info("Unexpected file format version.");
            return null;
        }
        int chunkSize = this.file.readInt();
        if (chunkSize != this.chunkSize) {
            LOGGER.info("Unexpected chunk size.");
            return null;
        }
        int total = this.file.readInt();
        // Sized for the number of chunks, e.g. 2500 / 1000 + 1 = 3.
        List<OffsetEntry> result = new ArrayList<OffsetEntry>(this.size / this.chunkSize + 1);
        int counter = 0;
        this.cipher.init(2, key);
        while (counter < total) {
            // readChunk leaves the pointer just past the chunk it read, so this is the start of
            // the next chunk.
            long pos = this.file.getFilePointer();
            List<Entry> list = FileChunkWordSet.readChunk(this.file, pos, this.cipher);
            result.add(new OffsetEntry(list.get(0).getWord(), pos));
            counter+= list.size();
        }
        return result;
    }

    /**
     * offset points at a chunk's count field. The method reads the count, the encrypted length and
     * the bytes, decrypts them in one doFinal, then parses each entry as a string followed by a
     * mark-count byte and the marks. Locking on the file keeps the seek and reads from
     * interleaving with other threads, and leaves the pointer just after the chunk.
     */
    private static List<Entry> readChunk(RandomAccessFile file, long offset, Cipher cipher) throws IOException, GeneralSecurityException {
        synchronized (file) {
            file.seek(offset);
            int n = file.readInt();
            List<Entry> result = new ArrayList<Entry>(n);
            int len = file.readInt();
            byte[] encrypted = new byte[len];
            file.readFully(encrypted);
            byte[] data = cipher.doFinal(encrypted);
            encrypted = null;
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            for (int i = 0; i < n; ++i) {
                int m;
                String word = Helper.readString(in);
                // A count of 0, or -1 at the end of the data, yields an Entry with null marks, so
                // an entry written with no marks reads back as null.
                if ((m = in.read()) > 0) {
                    byte[] hm = new byte[m];
                    in.read(hm);
                    result.add(new Entry(word, hm));
                    continue;
                }
                result.add(new Entry(word, null));
            }
            return result;
        }
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public boolean contains(String word) throws MSpellException {
        return this.find(word) != null;
    }

    @Override
    public String getWordStartingWith(String prefix) throws MSpellException {
        // Returns the prefix itself on an exact match. Otherwise it returns the word that follows
        // the prefix in sorted order, if that word starts with the prefix. The chunk that would
        // hold the prefix is searched first, then the next chunk, because the following word may
        // be that chunk's first word.
        try {
            int index = Collections.binarySearch(this.offsetList, new OffsetEntry(prefix, 0));
            if (index >= 0) {
                return prefix;
            }
            // A miss returns -(p)-1 for insertion point p, and this turns it into p-1, the chunk
            // whose first word precedes the prefix. With first words ["apple","melon","tomato"]
            // and prefix "mango", p=1 gives chunk 0, then chunk 1 is tried. p=0 gives -1, so only
            // chunk 0 is searched.
            index = index * -1 - 2;
            if (index >= -1 && index < this.offsetList.size()) {
                // Loading and searching happen under one lock, so another thread cannot swap the
                // cached chunk in between.
                synchronized (this.cacheLock) {
                    String result = null;
                    if (index >= 0) {
                        this.loadChunk(index);
                        result = this.internalGetWordStartingWith(prefix);
                    }
                    if (result == null && index + 1 < this.offsetList.size()) {
                        this.loadChunk(index + 1);
                        result = this.internalGetWordStartingWith(prefix);
                    }
                    return result;
                }
            }
            return null;
        }
        catch (IOException ex) {
            throw new MSpellException(ex);
        }
        catch (GeneralSecurityException ex) {
            throw new MSpellException(ex);
        }
    }

    @Override
    public BitSet getHyphenationMarks(String word) throws MSpellException {
        // Yields null when the word is absent.
        Entry entry = this.find(word);
        BitSet result = null;
        if (entry != null) {
            result = Helper.convertHyphenationMarks(entry.getBinaryData());
        }
        return result;
    }

    @Override
    public int getMaxWordLength() {
        return this.maxWordLength;
    }

    @Override
    public void close() throws MSpellException {
        this.offsetList = null;
        try {
            this.file.close();
        }
        catch (IOException ex) {
            throw new MSpellException(ex);
        }
        this.file = null;
    }

    @Override
    public Iterator<String> iterator() {
        try {
            return new WordIterator(this.file, this.cipher);
        }
        catch (IOException ex) {
            throw new IllegalStateException("Read error", ex);
        }
    }

    /**
     * Callers must hold cacheLock and have loaded the chunk. With chunk ["mango","mangrove"] and
     * prefix "mangr", p=1, so the candidate is "mangrove", which starts with the prefix and is
     * returned.
     */
    private String internalGetWordStartingWith(String prefix) {
        int index = Collections.binarySearch(this.cachedChunk, new Entry(prefix, null));
        if (index >= 0) {
            return prefix;
        }
        index = index * -1 - 2;
        String result = null;
        // Excludes p equal to the chunk size, where no later word exists in this chunk.
        if (index >= -1 && index + 1 < this.cachedChunk.size()) {
            String candidate = this.cachedChunk.get(index + 1).getWord();
            if (candidate.startsWith(prefix)) {
                result = candidate;
            }
        }
        return result;
    }

    /**
     * A hit in offsetList means the word is a chunk's first word, so entry 0 of that chunk is
     * returned. Otherwise chunk p-1 is searched, and p=0 means the word sorts before every chunk,
     * giving null. The in-chunk binarySearch relies on the entries being stored in the order Entry
     * compares them.
     */
    private Entry find(String word) throws MSpellException {
        try {
            int index = Collections.binarySearch(this.offsetList, new OffsetEntry(word, 0));
            Entry result;
            if (index < 0 || index >= this.offsetList.size()) {
                index = index * -1 - 2;
                result = null;
                if (index >= 0 && index < this.offsetList.size()) {
                    synchronized (this.cacheLock) {
                        this.loadChunk(index);
                        index = Collections.binarySearch(this.cachedChunk, new Entry(word, null));
                        if (index >= 0 && index < this.cachedChunk.size()) {
                            result = this.cachedChunk.get(index);
                        }
                    }
                }
            } else {
                synchronized (this.cacheLock) {
                    this.loadChunk(index);
                    result = this.cachedChunk.get(0);
                }
            }
            return result;
        }
        catch (IOException ex) {
            throw new MSpellException(ex);
        }
        catch (GeneralSecurityException ex) {
            throw new MSpellException(ex);
        }
    }

    /**
     * Callers hold cacheLock. The chunk is re-read only for a different index, so repeated lookups
     * in one chunk reuse the decrypted list.
     */
    private void loadChunk(int index) throws IOException, GeneralSecurityException {
        if (this.cachedIndex != index) {
            OffsetEntry entry = this.offsetList.get(index);
            this.cachedChunk = FileChunkWordSet.readChunk(this.file, entry.offset, this.cipher);
            this.cachedIndex = index;
        }
    }

    /**
     * Walks the chunks in sequence and keeps its own offset, so lookups and other iterators that
     * move the shared file pointer do not disturb it.
     */
    private static final class WordIterator implements Iterator<String> {
        private final RandomAccessFile file;
        private final Cipher cipher;
        private final int size;
        private int i;
        private int iInChunk;
        private int chunkSize;
        private long offset;
        private List<Entry> list;

        private WordIterator(RandomAccessFile file, Cipher cipher) throws IOException {
            this.file = file;
            this.cipher = cipher;
            synchronized (file) {
                file.seek(0);
                int fileFormatVersion = file.readInt();
                if (fileFormatVersion != 1) {
                    throw new AssertionError("Unexpected file version");
                }
                // Skips the stored chunk size.
                file.readInt();
                this.size = file.readInt();
                // The offset of the first chunk, right after the header.
                this.offset = file.getFilePointer();
            }
            this.i = 0;
            this.iInChunk = 0;
            // chunkSize 0 equals iInChunk 0, so the first next() loads the first chunk.
            this.chunkSize = 0;
            this.list = null;
        }

        @Override
        public boolean hasNext() {
            return this.i < this.size;
        }

        @Override
        public String next() {
            if (this.hasNext()) {
                try {
                    if (this.iInChunk == this.chunkSize) {
                        // The file pointer is read under the same lock as the chunk read, so it is
                        // the position that read left, before any other thread seeks.
                        synchronized (this.file) {
                            this.list = FileChunkWordSet.readChunk(this.file, this.offset, this.cipher);
                            this.offset = this.file.getFilePointer();
                        }
                        this.chunkSize = this.list.size();
                        this.iInChunk = 0;
                    }
                    Entry entry = this.list.get(this.iInChunk);
                    ++this.i;
                    ++this.iInChunk;
                    return entry.getWord();
                }
                catch (IOException ex) {
                    throw new IllegalStateException("Read error", ex);
                }
                catch (GeneralSecurityException ex) {
                    throw new IllegalStateException("Decryption error", ex);
                }
            }
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Orders and compares by word only, so search keys built with offset 0 match stored entries.
     */
    private static final class OffsetEntry implements Comparable<OffsetEntry> {
        private final String word;
        private final long offset;

        OffsetEntry(String word, long offset) {
            this.word = word;
            this.offset = offset;
        }

        @Override
        public int compareTo(OffsetEntry other) {
            return this.word.compareTo(other.word);
        }

        @Override
        public int hashCode() {
            return this.word.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof OffsetEntry)) {
                return false;
            }
            OffsetEntry other = (OffsetEntry)obj;
            if (this.word == null ? other.word != null : !this.word.equals(other.word)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder(this.word);
            result.append(": ").append(this.offset);
            return result.toString();
        }
    }

}
