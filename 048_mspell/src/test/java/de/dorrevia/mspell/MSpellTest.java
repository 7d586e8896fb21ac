/*
 * Exercises the spell checker end to end on a dictionary file the test builds itself: word checks
 * and suggestions, hyphenation through the zipped word set, an exception list that overrides the
 * dictionary, blacklisted phrases, and errors for missing or broken dictionaries. A class-wide ini
 * turns logging off through the global context property, whose earlier value is restored
 * afterwards.
 */
package de.dorrevia.mspell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mspell.impl.Helper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MSpellTest {

    private static final Locale DE = new Locale("de", "DE");

    /**
     * Not static, so each test gets its own folder and writes its own dictionary into it.
     */
    @TempDir
    File dir;

    /**
     * Holds the property value from before the tests so that clear can put it back.
     */
    private static String previousContext;

    @BeforeAll
    static void context(@TempDir File contextDir) throws Exception {
        // The logging of M/SPELL reads the global context; logging stays off.
        File ini = new File(contextDir, "kwcontext.ini");
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n");
        previousContext = System.setProperty("dorrevia.env.globalcontext", ini.toString());
    }

    @AfterAll
    static void clear() {
        // Clears instead of restoring when there was no earlier value, since System.setProperty
        // rejects a null value.
        if (previousContext == null) {
            System.clearProperty("dorrevia.env.globalcontext");
        } else {
            System.setProperty("dorrevia.env.globalcontext", previousContext);
        }
    }

    @Test
    void checksWordsAndSuggestsCorrections() throws Exception {
        writeDictionary(dir, words());
        MSpell spell = MSpellFactory.get(DE, new DefaultDictionaryProvider(dir), new MSpellConfiguration());

        assertEquals(MSpellResult.CORRECT, spell.checkWord("Haus", false));
        // haus differs from the dictionary entry only in case, hence WRONG_CASE rather than
        // NOT_FOUND.
        assertEquals(MSpellResult.WRONG_CASE, spell.checkWord("haus", false));
        assertEquals(MSpellResult.NOT_FOUND, spell.checkWord("Hauss", false));
        assertTrue(spell.getSuggestions("Hauss", false).contains("Haus"));
        // Locale "de" is mapped onto the installed de_DE dictionary.
        assertSame(spell, MSpellFactory.get(new Locale("de"), new DefaultDictionaryProvider(dir), new MSpellConfiguration()));
    }

    @Test
    void hyphenatesFromTheZippedWordSet() throws Exception {
        writeDictionary(dir, words());
        MSpellConfiguration configuration = new MSpellConfiguration();
        // Picks the word set implementation by class name instead of the default one.
        configuration.setWordSetImplementationClass("de.dorrevia.mspell.impl.CompressedWordSetZippedHyphenation");
        MSpell spell = MSpellFactory.get(DE, new DefaultDictionaryProvider(dir), configuration);

        // Sommer was written with the mark bytes 3 and 5, so the BitSet holds exactly those two
        // positions.
        assertEquals(bits(3, 5), spell.getHyphenationMarks("Sommer"));
        assertEquals(MSpellResult.CORRECT, spell.checkWord("Maus", false));
    }

    @Test
    void exceptionListOverridesTheDictionary() throws Exception {
        writeDictionary(dir, words());
        Files.writeString(new File(dir, "dictionary_de_DE.exceptions.xml").toPath(),
                "<exceptions xmlns=\"http://www.dorrevia.de/mspell/exceptions\">"
                + "<includes><word enforce-case=\"true\">Dorre_via</word><word enforce-case=\"true\">New York</word></includes>"
                + "<excludes><word>Maus</word><word>in keinster Weise</word>"
                + "<word-with-suggestions word=\"Standart\"><correct>Standard</correct></word-with-suggestions></excludes>"
                + "</exceptions>", StandardCharsets.UTF_8);
        MSpell spell = MSpellFactory.get(DE, new DefaultDictionaryProvider(dir), new MSpellConfiguration());

        assertEquals(MSpellResult.NOT_FOUND, spell.checkWord("Maus", false));
        assertEquals(MSpellResult.CORRECT, spell.checkWord("Dorrevia", true));
        assertEquals(MSpellResult.WRONG_CASE, spell.checkWord("dorrevia", false));
        // Dorre_via becomes Dorrevia with a mark at index 5, since the underscore follows five
        // characters.
        assertEquals(bits(5), spell.getHyphenationMarks("Dorrevia"));
        // The explicit correction given for the excluded Standart comes first among the
        // suggestions.
        assertEquals("Standard", spell.getSuggestions("Standart", false).get(0));

        assertFalse(spell.isBlacklistEmpty());
        List<MSpellBlacklistResult> results = spell.checkForBlacklistedWords(
                "Das ist in keinster Weise so, sagt new york. Und New York?", false);
        assertEquals(2, results.size());
        assertEquals(MSpellBlacklistStatus.BLACKLISTED, results.get(0).getStatus());
        // The source index is a character offset: Das takes 0 to 2 and ist 4 to 6, so in starts at
        // 8.
        assertEquals(8, results.get(0).getWords().get(0).getSourceIndex());
        assertEquals(3, results.get(0).getWords().size());
        assertEquals(MSpellBlacklistStatus.ENFORCE_CASE, results.get(1).getStatus());
        assertEquals(List.of("New York"), results.get(1).getSuggestions());
        // Words match regardless of case, but the second reported word is york as written in the
        // paragraph, without the following full stop.
        assertEquals("york", results.get(1).getWords().get(1).getWord());
        // Only phrases ending with the paragraph's last word count at the paragraph end.
        assertEquals(0, spell.checkForBlacklistedWords("in keinster Weise gesagt", true).size());
    }

    @Test
    void missingOrBrokenDictionariesAreReported() throws Exception {
        DefaultDictionaryProvider provider = new DefaultDictionaryProvider(dir);
        // The folder holds no dictionary for France, so the provider throws instead of returning a
        // result.
        assertThrows(DictionaryNotFoundException.class, () -> provider.getDictionary(Locale.FRANCE));

        // writeDictionary starts the header with a property count; here it is 0 and nothing
        // follows, so no locale can be read.
        Files.write(new File(dir, "dictionary_de_DE.dic").toPath(), new byte[] {0, 0, 0, 0});
        MSpellException ex = assertThrows(MSpellException.class,
                () -> MSpellFactory.get(DE, new DefaultDictionaryProvider(dir), new MSpellConfiguration()));
        assertTrue(ex.getMessage().contains("no locale"));
    }

    private static Map<String, byte[]> words() {
        Map<String, byte[]> words = new TreeMap<>();
        // A null value means the word has no hyphenation marks; writeDictionary writes a zero mark
        // count for it.
        words.put("Haus", null);
        words.put("Maus", null);
        words.put("Sommer", new byte[] {3, 5});
        return words;
    }

    private static BitSet bits(int... positions) {
        BitSet result = new BitSet();
        Arrays.stream(positions).forEach(result::set);
        return result;
    }

    /**
     * Writes a dictionary in the M/SPELL file layout: a header with the locale, then a zip with the
     * "words" item, enciphered as TableItemWalker expects.
     */
    private static File writeDictionary(File dir, Map<String, byte[]> words) throws Exception {
        ByteArrayOutputStream item = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(item);
        // Item layout: word count, longest word length, then for each word a zero byte, the word,
        // a mark count and the mark bytes.
        out.writeInt(words.size());
        // orElse(0) gives a length of 0 for an empty word map.
        out.writeInt(words.keySet().stream().mapToInt(String::length).max().orElse(0));
        for (Map.Entry<String, byte[]> word : words.entrySet()) {
            out.writeByte(0);
            Helper.writeString(word.getKey(), out);
            byte[] marks = word.getValue() == null ? new byte[0] : word.getValue();
            out.writeByte(marks.length);
            out.write(marks);
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            zos.putNextEntry(new ZipEntry("words"));
            zos.write(item.toByteArray());
            zos.closeEntry();
        }
        // The cipher runs without padding, so the zip is filled with zero bytes up to a multiple
        // of the 8-byte Blowfish block: a 61-byte zip becomes 64 bytes.
        byte[] plain = Arrays.copyOf(zip.toByteArray(), (zip.size() + 7) / 8 * 8);

        String copyright = "Copyright (c) Example Corp PLACEHOLDER-KEY-0001";
        byte[] key = copyright.substring(copyright.length() - 16).getBytes("ASCII");
        byte[] ts = Helper.getBinaryTimestamp();
        for (int i = 0; i < key.length; ++i) {
            key[i] ^= ts[i];
        }
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish"));

        File file = new File(dir, "dictionary_de_DE.dic");
        try (DataOutputStream dic = new DataOutputStream(new FileOutputStream(file))) {
            // Header: one property, its name Locale and value de_DE written as modified UTF-8
            // strings, followed directly by the enciphered zip.
            dic.writeInt(1);
            dic.writeUTF("Locale");
            dic.writeUTF("de_DE");
            dic.write(cipher.doFinal(plain));
        }
        return file;
    }
}
