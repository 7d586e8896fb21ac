/*
 * Sorts the given files by extension into exactly one *.aff file and one *.dic file. It then has a
 * fresh HunspellParser, built with the inherited storage factory, load both into a SpellChecker.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.SpellChecker;
import de.dorrevia.mtext.tonic.spell.parser.AbstractDictionaryParser;

import java.io.File;
import java.io.IOException;

/**
 * A parser for dictionaries with *.aff and *.dic files.
 */
public class HunspellDictionaryParser extends AbstractDictionaryParser {
    public static final String AFF_FILE_EXTENSION = "aff";
    public static final String DIC_FILE_EXTENSION = "dic";

    @Override
    public SpellChecker parse(File... files) throws IOException {
        File affFile = null;
        File dicFile = null;
        for (File file : files) {
            String fileName = file.getName();
            // The match is case-sensitive, so "de.AFF" is not recognised and is rejected as an
            // unknown file.
            if (fileName.endsWith("." + AFF_FILE_EXTENSION)) {
                if (affFile != null) {
                    throw new IllegalArgumentException("More than one *.aff file");
                } else {
                    affFile = file;
                }
            } else if (fileName.endsWith("." + DIC_FILE_EXTENSION)) {
                if (dicFile != null) {
                    throw new IllegalArgumentException("More than one *.dic file");
                } else {
                    dicFile = file;
                }
            } else {
                throw new IllegalArgumentException("Unknown file: " + file.getAbsolutePath());
            }
        }

        // Both files are required. If neither is given, the missing *.aff file is reported first.
        if (affFile == null) {
            throw new IllegalArgumentException("*.aff file not set");
        } else if (dicFile == null) {
            throw new IllegalArgumentException("*.dic file not set");
        }

        return parse(affFile, dicFile);
    }

    private SpellChecker parse(File affFile, File dicFile) throws IOException {
        // A new HunspellParser is created for each call, so nothing is shared between loads.
        HunspellParser parser = new HunspellParser(mStorageFactory);
        return parser.load(affFile, dicFile);
    }
}
