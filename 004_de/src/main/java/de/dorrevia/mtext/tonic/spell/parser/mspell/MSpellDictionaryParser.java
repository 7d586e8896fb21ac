package de.dorrevia.mtext.tonic.spell.parser.mspell;

import de.dorrevia.mtext.tonic.spell.SpellChecker;
import de.dorrevia.mtext.tonic.spell.SpellCheckerBuilder;
import de.dorrevia.mtext.tonic.spell.parser.AbstractDictionaryParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Parser for M/Spell dictionary files. M/Spell uses a proprietary file format
 * for its dictionary. It consists of the following components
 *
 * <table border="1">
 *   <caption>M/Spell dictionary files</caption>
 *   <thead>
 *      <th>File name(s)/extension</th><th>Description</th>
 *   </thead>
 *   <tbody>
 *     <tr>
 *       <td><code>*.xml</code></td>
 *       <td>XML document that defines permitted terms and prohibited terms
 *           with suggestions</td>
 *     </tr>
 *     <tr>
 *       <td><code>*.utf8</code></td>
 *       <td>Word list with one word per line (hyphenation marks are removed)</td>
 *     </tr>
 *     <tr>
 *       <td><code>*.dic (proprietary M/Spell format)</code></td>
 *       <td>Compressed M/Spell dictionary</td>
 *     </tr>
 *   </tbody>
 * </table>
 */
public class MSpellDictionaryParser extends AbstractDictionaryParser {

	public static final String EXCEPTIONS_FILE_EXTENSION = "xml";
	public static final String WORD_LIST_FILE_EXTENSION = "utf8";
	public static final String COMPRESSED_FILE_EXTENSION = "dic";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SpellChecker parse(File... files) throws IOException {
		SpellCheckerBuilder builder = SpellCheckerBuilder.with(mStorageFactory);
		MSpellParser parser = new MSpellParser();
		// All files feed one builder in the given order. Dispatch is by case-sensitive suffix, so
		// "words.UTF8" is rejected as unknown.
		for (File file : files) {
			String name = file.getName();
			if (name.endsWith("." + WORD_LIST_FILE_EXTENSION)) {
				try (InputStream is = new FileInputStream(file)) {
					parser.parseWordList(builder, is, mCharset);
				}
			} else if (name.endsWith("." + EXCEPTIONS_FILE_EXTENSION)) {
				try (InputStream is = new FileInputStream(file)) {
					parser.parseExceptions(builder, is);
				} catch (XMLDoesNotMatchSchema e) {
					throw new RuntimeException(String.format("File %s does not match any known format",
															 file.getAbsolutePath()),
											   e);
				}
			} else if (name.endsWith("." + COMPRESSED_FILE_EXTENSION)) {
				// The compressed format is handed over as a File, not a stream, because
				// MSpellDefault.get opens it itself.
				parser.parseCompressedWordList(builder, file);
			} else {
				// An unknown file aborts the whole call. Nothing is built from files read before
				// it.
				throw new IllegalArgumentException("Unknown file: " + file.getAbsolutePath());
			}
		}
		// The dictionary is built only once, after every file has been added.
		return builder.build();
	}
}
