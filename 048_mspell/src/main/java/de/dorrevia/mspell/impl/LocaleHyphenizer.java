package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpell;
import de.dorrevia.mspell.MSpellException;

import java.util.BitSet;

/**
 * Interface of an object that hyphenizes words that cannot be hyphenized by the usual algorithm.
 * A word can contain several hyphenization points determined by the hyphenizer.
 */
public interface LocaleHyphenizer {

    /**
     * Returns a bit set of positions that determine where the given word may be hyphenized. If
     * this method returns null, no hyphenation are available. If it returns an empty bit set,
     * the word cannot be hyphenized. If it returns a non empty set, the word should have been
     * successfully hyphenized.
     * @param mSpell The {@link MSpell} instance that provides access to the internals of the
     *        spellchecker. Must not be null.
     * @param word The word to hyphenize. Must not be null.
     * @return A bit set with the hyphenation marks or null, if no marks were generated.
     * @throws MSpellException If the word could not be hyphenized.
     */
    BitSet getLocaleHyphenationMarks(MSpell mSpell, String word)
            throws MSpellException;
}
