/*
 * Saves a spell checker as two artifacts, the raw bytes of its byte-array trie and its settings as
 * JSON, and loads them back into a new SpellChecker. The File overloads and the overloads without
 * a charset funnel into the stream versions, with UTF-8 as the default text encoding; the charset
 * never affects the binary part. The stream-based methods flush but do not close what they are
 * given, while the File overloads open and close their own streams.
 */
package de.dorrevia.mtext.tonic.spell.io;

import de.dorrevia.mtext.tonic.spell.Settings;
import de.dorrevia.mtext.tonic.spell.SettingsImpl;
import de.dorrevia.mtext.tonic.spell.SpellChecker;
import de.dorrevia.mtext.tonic.spell.storage.Storage;
import de.dorrevia.mtext.tonic.spell.storage.trie.binary.ByteArray;
import de.dorrevia.mtext.tonic.spell.storage.trie.binary.ByteArrayImpl;
import de.dorrevia.mtext.tonic.spell.storage.trie.binary.ByteArrayTrieAdaptiveStorage;
import de.dorrevia.mtext.tonic.spell.storage.trie.binary.ByteArrayTrieStorage;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class SpellCheckerIO {

    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    public static void saveByteArrayTrie(SpellChecker spellChecker, File binFile, File jsonFile) throws IOException {
        try (OutputStream binStream = new FileOutputStream(binFile);
             OutputStream jsonStream = new FileOutputStream(jsonFile)) {
            saveByteArrayTrie(spellChecker, binStream, jsonStream);
        }
    }

    public static void saveByteArrayTrie(SpellChecker spellChecker, OutputStream binFile, OutputStream jsonFile)
            throws IOException {
        saveByteArrayTrie(spellChecker, binFile, jsonFile, DEFAULT_CHARSET);
    }

    public static void saveByteArrayTrie(
            SpellChecker spellChecker,
            OutputStream binFile,
            OutputStream jsonFile,
            Charset charset
    ) throws IOException {
        Storage storage = spellChecker.getStorage();
        // Commit runs before the byte array is read, so the written bytes reflect the committed
        // state. A plain ByteArrayTrieStorage is used directly, an adaptive one is unwrapped to
        // its inner storage, and any other kind is rejected before anything is written.
        storage.commit();

        ByteArrayTrieStorage byteStorage;
        if (storage instanceof ByteArrayTrieStorage) {
            byteStorage = (ByteArrayTrieStorage) storage;
        } else if (storage instanceof ByteArrayTrieAdaptiveStorage) {
            byteStorage = (ByteArrayTrieStorage) ((ByteArrayTrieAdaptiveStorage) storage).getInnerStorage();
        } else {
            throw new UnsupportedOperationException(storage.getClass() + " not supported");
        }

        // Storage is written before settings, so a failed binary write produces no JSON.
        writeStorage(byteStorage, binFile);
        writeSettings(spellChecker.getSettings(), jsonFile, charset);
    }

    private static void writeStorage(ByteArrayTrieStorage storage, OutputStream out) throws IOException {
        ByteArray byteArray = storage.getArray();

        // Only flushed, not closed, because closing the wrapper would also close the caller's
        // stream.
        BufferedOutputStream buff = new BufferedOutputStream(out);

        for (int i = 0; i < byteArray.getSize(); i++) {
            buff.write(byteArray.getByte(i));
        }
        buff.flush();
    }

    private static void writeSettings(Settings settings, OutputStream out, Charset charset) throws IOException {
        String json = SettingsIO.serializeToJson(settings);

        // The writer encodes with the given charset and is flushed rather than closed, for the
        // same reason as the byte stream.
        BufferedWriter buff = new BufferedWriter(new OutputStreamWriter(out, charset));
        buff.write(json);
        buff.flush();
    }

    public static SpellChecker loadByteArrayTrie(File binFile, File jsonFile) throws IOException {
        return loadByteArrayTrie(binFile, jsonFile, DEFAULT_CHARSET);
    }

    public static SpellChecker loadByteArrayTrie(File binFile, File jsonFile, Charset charset)
            throws IOException {
        // A null jsonFile opens no JSON stream, and try-with-resources skips null resources on
        // close; the checker then gets default settings.
        try (InputStream binStream = new FileInputStream(binFile);
             InputStream jsonStream = jsonFile != null ? new FileInputStream(jsonFile) : null) {
            return loadByteArrayTrie(binStream, jsonStream, charset);
        }
    }

    public static SpellChecker loadByteArrayTrie(InputStream binFile, InputStream jsonFile)
        throws IOException {
        return loadByteArrayTrie(binFile, jsonFile, DEFAULT_CHARSET);
    }

    /**
     * The whole binary input is read into memory and wrapped as a plain ByteArrayTrieStorage, so a
     * checker saved from adaptive storage loads back as non-adaptive.
     */
    public static SpellChecker loadByteArrayTrie(InputStream binFile, InputStream jsonFile, Charset charset)
            throws IOException {
        Storage storage = readStorage(binFile);
        Settings settings = jsonFile != null ? readSettings(jsonFile, charset) : new SettingsImpl();

        return new SpellChecker(storage, settings);
    }

    private static Settings readSettings(InputStream in, Charset charset) throws IOException {
        return SettingsIO.deserializeFromJson(readString(in, charset));
    }

    private static String readString(InputStream in, Charset charset) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, charset));
        StringBuilder builder = new StringBuilder();

        String line;
        // readLine drops line terminators and a '\n' is added after each line, so "a\r\nb" becomes
        // "a\nb\n" and empty input gives an empty string; JSON allows these newlines as whitespace
        // between tokens.
        while ((line = br.readLine()) != null) {
            builder.append(line).append('\n');
        }

        return builder.toString();
    }

    private static Storage readStorage(InputStream in) throws IOException {
        ByteArray byteArray = new ByteArrayImpl(readBytes(in));
        return new ByteArrayTrieStorage(byteArray);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[4096];

        // A read may return fewer bytes than asked for, so only nRead bytes are copied each time;
        // for example, 10,000 bytes may arrive as 4096, 4096 and 1808 before -1 marks the end.
        while ((nRead = in.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        return buffer.toByteArray();
    }
}
