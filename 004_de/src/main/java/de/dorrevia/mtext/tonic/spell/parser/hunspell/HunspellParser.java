package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.SpellChecker;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;
import de.dorrevia.mtext.tonic.spell.storage.Storage;
import de.dorrevia.mtext.tonic.spell.storage.StorageFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Utility class to parse a *.aff and *.dic file to a new dictionary to be used with the {@link SpellChecker}.
 */
public class HunspellParser {

    /**
     * Maximal number allowed for combined sub-rules among all applicable rules.
     */
    public static final int MAX_COMBINATION_NUMBER = 100000;

    /**
     * The maximal allowed number divided by the length of a line in the *.dic file.
     */
    public static final int MAX_SIZE_X_LINE_RATIO = 24;

    /**
     * Maximal affix count (base + suffixes / prefixes).
     */
    public static final int MAX_AFFIX_COUNT = 3;

    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Set in the constructor.
     */
    private final StorageFactory mStorageFactory;

    /**
     * Creates a new instance of the hunspell parser.
     *
     * @param storageFactory the factory used to create the storage for the dictionary.
     */
    public HunspellParser(StorageFactory storageFactory) {
        mStorageFactory = storageFactory;
    }

    /**
     * The first pass assumes UTF-8. If SET names another encoding, both files are reopened from
     * the start and parsed again with that charset. The retry rebuilds the rule set and the
     * storage, since the streams from the first pass are already consumed.
     */
    public SpellChecker load(File affFile, File dicFile) throws IOException {
        try (InputStream dicStream = new BufferedInputStream(new FileInputStream(dicFile))) {
            try (InputStream affStream = new BufferedInputStream(new FileInputStream(affFile))) {
                return load(dicStream, affStream, DEFAULT_CHARSET);
            }
        } catch (HunspellEncodingException e) {
            // retry, aff contains another encoding than DEFAULT_CHARSET
            try (InputStream dicStream = new BufferedInputStream(new FileInputStream(dicFile))) {
                try (InputStream affStream = new BufferedInputStream(new FileInputStream(affFile))) {
                    return load(dicStream, affStream, e.getActualEncoding());
                }
            } catch (UnsupportedCharsetException e2) {
                // Only the retry can meet an unknown charset name, because the first pass always
                // uses DEFAULT_CHARSET.
                throw new HunspellParseException("Unsupported charset: " + e2.getCharsetName());
            }
        }
    }

    private SpellChecker load(InputStream dicStream, InputStream affStream, String charsetName) {
        Charset charset = Charset.forName(charsetName);
        HunspellRuleSet ruleSet = new HunspellRuleSet(charsetName);
        HunspellParserAff parserAff = new HunspellParserAff(ruleSet, charset);
        parserAff.parse(affStream);
        // Must run after the whole *.aff is parsed and before the *.dic. MAP and REP merge their
        // mappings here, and the dic parser works with the finished rule set.
        ruleSet.onAffLoaded();

        Storage dictionary = mStorageFactory.create();

        HunspellParserDic parserDic = new HunspellParserDic(dictionary, ruleSet, charset);
        parserDic.parse(dicStream);
        ruleSet.onDicLoaded();

        // Commits only after every dic line is read and onDicLoaded has run.
        dictionary.commit();

        return new SpellChecker(dictionary, ruleSet.getSettings());
    }
}
