/*
 * Exercises AutoCorrectionConfig.lookup through a character supplier that walks backwards over a
 * fixed string, as if that string were the text before the caret. Each result pairs the number of
 * characters to replace with their replacement.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.Language;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Typing a word separator after a word that has a correction rule replaces the word; a rule
 * fires at word boundaries only, and typed quotes become opening or closing typo quotes.
 */
class AutoCorrectionConfigTest {

    private static AutoCorrectionConfig.LookupResult lookup(AutoCorrectionConfig config, String textBeforeCaret) {
        // get hands out characters from the end of the string towards its start and returns null
        // once the start is passed. unget moves the index forward again, so lookup can give back
        // characters it has read ahead.
        return config.lookup(new AutoCorrectionConfig.CharacterSupplier() {
            private int mIndex = textBeforeCaret.length();

            @Override
            public Character get() {
                return mIndex > 0 ? textBeforeCaret.charAt(--mIndex) : null;
            }

            @Override
            public void unget(int amount) {
                mIndex += amount;
            }
        });
    }

    @Test
    void correctsWordAtWordBoundary() {
        AutoCorrectionConfig config = new AutoCorrectionConfig(Language.NONE);
        config.addCorrection("teh", "the");
        config.addCorrection("tehre", "there");

        // "teh" plus the typed space is four characters, replaced by "the " so the separator is
        // kept.
        assertEquals(new AutoCorrectionConfig.LookupResult(4, "the "), lookup(config, "I saw teh "));
        assertEquals(new AutoCorrectionConfig.LookupResult(4, "the,"), lookup(config, "teh,"));
        // The longer rule wins here: six characters, "tehre" plus the space, become "there ".
        assertEquals(new AutoCorrectionConfig.LookupResult(6, "there "), lookup(config, "tehre "));
        // The "s" before "teh" means there is no word boundary, so no rule fires.
        assertNull(lookup(config, "steh "));
        // No separator follows the word, so nothing is corrected yet.
        assertNull(lookup(config, "I saw teh"));
    }

    @Test
    void typedQuoteOpensOrCloses() {
        AutoCorrectionConfig config = new AutoCorrectionConfig(Language.NONE);
        config.addTypoQuotes('"', "\u201E", "\u201C");

        // After a space the typed quote becomes the opening quote; after a letter, as below, it
        // becomes the closing one, one character each time.
        assertEquals(new AutoCorrectionConfig.LookupResult(1, "\u201E"), lookup(config, "say \""));
        assertEquals(new AutoCorrectionConfig.LookupResult(1, "\u201C"), lookup(config, "word\""));
    }
}
