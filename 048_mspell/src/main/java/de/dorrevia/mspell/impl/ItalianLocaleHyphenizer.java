/*
 * Hyphenates a word with an inner apostrophe by hyphenating only the part after it, provided the
 * spell checker does not report the whole word NOT_FOUND; otherwise it returns null.
 */
package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpell;
import de.dorrevia.mspell.MSpellException;
import de.dorrevia.mspell.MSpellResult;

import java.util.BitSet;

/**
 * A {@link LocaleHyphenizer} that hyphenizes words containing an apostrophe. This locale
 * hyphenizer hyphenizes only italian words.
 */
public class ItalianLocaleHyphenizer implements LocaleHyphenizer {

    @Override
    public BitSet getLocaleHyphenationMarks(final MSpell mSpell, final String word)
            throws MSpellException {
        BitSet result = null;

        int idx = word.indexOf('\'');
        if (idx > 0 && idx != word.length() - 1 &&
                mSpell.checkWord(word, false) != MSpellResult.NOT_FOUND) {
            String secondWord = word.substring(idx + 1);
            BitSet temp = mSpell.getHyphenationMarks(secondWord);
            // Marks of the second part are shifted past the apostrophe, so for "l'amico" idx is 1,
            // delta is 2, and a mark at 2 in "amico" becomes 4.
            int delta = idx + 1;
            result = new BitSet();
            for (int i = temp.nextSetBit(0); i >= 0; i = temp.nextSetBit(i + 1)) {
                result.set(i + delta);
            }
        }

        return result;
    }
}
