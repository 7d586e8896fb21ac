/*
 * Loads a prebuilt byte-array trie dictionary. The given files are sorted by extension into one
 * .bin and one .json file, which are passed with the configured charset to SpellCheckerIO.
 */
package de.dorrevia.mtext.tonic.spell.parser.binary;

import de.dorrevia.mtext.tonic.spell.SpellChecker;
import de.dorrevia.mtext.tonic.spell.io.SpellCheckerIO;
import de.dorrevia.mtext.tonic.spell.parser.AbstractDictionaryParser;

import java.io.File;
import java.io.IOException;

public class ByteTrieDictionaryParser extends AbstractDictionaryParser {

	public static final String BIN_FILE_EXTENSION = "bin";
	public static final String JSON_FILE_EXTENSION = "json";

	@Override
	public SpellChecker parse(File... files) throws IOException {
		File binFile = null;
		File jsonFile = null;
		for (File file : files) {
			String name = file.getName();
			// Matching is by case-sensitive suffix, so a name such as words.BIN counts as unknown
			// and is rejected.
			if (name.endsWith("." + BIN_FILE_EXTENSION)) {
				if (binFile != null)
					throw new IllegalArgumentException("More than one *." + BIN_FILE_EXTENSION + " files");
				binFile = file;
			} else if (name.endsWith("." + JSON_FILE_EXTENSION)) {
				if (jsonFile != null)
					throw new IllegalArgumentException("More than one *." + JSON_FILE_EXTENSION + " files");
				jsonFile = file;
			} else
				throw new IllegalArgumentException("Unknown file: " + file.getAbsolutePath());
		}
		// Either file may still be null here if no file with its extension was given.
		return SpellCheckerIO.loadByteArrayTrie(binFile, jsonFile, mCharset);
	}
}
