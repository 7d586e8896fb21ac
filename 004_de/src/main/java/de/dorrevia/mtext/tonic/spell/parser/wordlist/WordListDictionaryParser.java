/*
 * Builds a spell checker from plain text word lists by adding every line read from each given file
 * as one word to a builder that uses the configured storage factory and charset. The builder is
 * built only once, after all files have been read.
 */
package de.dorrevia.mtext.tonic.spell.parser.wordlist;

import de.dorrevia.mtext.tonic.spell.SpellChecker;
import de.dorrevia.mtext.tonic.spell.SpellCheckerBuilder;
import de.dorrevia.mtext.tonic.spell.parser.AbstractDictionaryParser;
import de.dorrevia.mtext.tonic.spell.parser.AbstractTextFileParser;
import de.dorrevia.mtext.tonic.spell.parser.FileParser;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wordlist parser for spellchecker. The parser assumes one word per line.
 */
public class WordListDictionaryParser extends AbstractDictionaryParser {

    @Override
    @SneakyThrows
    public SpellChecker parse(File... files) throws IOException {
        SpellCheckerBuilder builder = SpellCheckerBuilder.with(mStorageFactory);
        // Each line the text parser reports goes to the builder as received, and no filtering is
        // done here.
        FileParser parser = new AbstractTextFileParser(mCharset) {
            @Override
            protected void processLine(String line) {
                builder.add(line);
            }
        };

        // Files are read in the given order, and each stream is closed before the next is opened.
        // With no files, the builder is built without any words.
        for (File file : files) {
            try (InputStream is = new FileInputStream(file)) {
                parser.parse(is);
            }
        }

        return builder.build();
    }
}
