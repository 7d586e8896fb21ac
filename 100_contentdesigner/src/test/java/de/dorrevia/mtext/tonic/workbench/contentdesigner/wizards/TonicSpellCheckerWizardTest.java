/*
 * Writes a three-word list to a temp file with a "txt" extension, resolves the dictionary type
 * from that extension, parses the file with trie storage, merges the result into an optimized
 * byte-array trie and saves it to two in-memory streams. Loading those streams again yields a
 * checker that must accept a listed word and reject a misspelt one.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.tonic.spell.SpellChecker;
import de.dorrevia.mtext.tonic.spell.SpellCheckerMerger;
import de.dorrevia.mtext.tonic.spell.io.SpellCheckerIO;
import de.dorrevia.mtext.tonic.spell.parser.DictionaryParser;
import de.dorrevia.mtext.tonic.spell.storage.StorageFactories;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A word list of our own is parsed as the wizard resolves its type, merged and saved as the
 * spell checker's bin and json data, and the saved checker knows its words.
 */
class TonicSpellCheckerWizardTest {

	@Test
	void wordListIsSavedAsSpellCheckerData(@TempDir Path dir) throws Exception {
		Path words = Files.writeString(dir.resolve("de_DE.txt"), "Angebot\nRechnung\nKunde\n");

		// Resolution takes a set of file extensions; the assertion pins "txt" to WORDLIST, whose
		// parser is then used.
		DictionaryType type = DictionaryType.resolve(Set.of("txt"));
		assertEquals(DictionaryType.WORDLIST, type);
		DictionaryParser parser = type.getParser();
		// The default storage is set before parse so the parsed checkers use trie storage; merge
		// then builds the byte-array trie form that saveByteArrayTrie writes.
		parser.setDefaultStorageFactory(StorageFactories.trieStorage());
		SpellChecker merged = SpellCheckerMerger.merge(StorageFactories.byteArrayTrieStorageOptimized(),
				parser.parse(List.of(words.toFile())));
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		ByteArrayOutputStream json = new ByteArrayOutputStream();
		// The bin and json streams form one pair and are loaded back together in the same order,
		// bin first.
		SpellCheckerIO.saveByteArrayTrie(merged, bin, json);

		SpellChecker saved = SpellCheckerIO.loadByteArrayTrie(new ByteArrayInputStream(bin.toByteArray()),
				new ByteArrayInputStream(json.toByteArray()));
		assertTrue(saved.check("Rechnung"));
		assertFalse(saved.check("Rechnugn"));
	}
}
