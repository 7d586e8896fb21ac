/*
 * Finds hyphenation points by loading one MSpell per locale, caching it, and turning its BitSet of
 * marks into positions held in a 64-slot array. getHyphenation picks the speller and splits the
 * word at the characters U+00A0 and U+F020. Each piece goes through addWordPortion and
 * decodeHyphenationResult, which append positions shifted to the piece's offset in the whole word.
 * The single MSpellHyphenationResult reads that shared array and count, so every call overwrites
 * the previous result; only locale selection is synchronized.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mspell.DictionaryProvider;
import de.dorrevia.mspell.MSpell;
import de.dorrevia.mspell.MSpellConfiguration;
import de.dorrevia.mspell.MSpellException;
import de.dorrevia.mspell.MSpellFactory;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.view.HyphenationEngine;
import de.dorrevia.mtext.editor.view.HyphenationResult;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Locale;

public class MSpellHyphenationEngine implements HyphenationEngine {
    /**
     * Raw map from Locale to MSpell; only successfully loaded spellers are stored, so a locale
     * whose load failed is tried again later.
     */
    private final HashMap mSpellMap = new HashMap();
    private MSpell mCurrentSpell;
    private Locale mCurrentLocale;
    private int mHyphenCount;
    /**
     * Fixed capacity; positions found beyond 64 are dropped.
     */
    private int[] mHyphens = new int[64];
    private final DictionaryProvider mDictionaryProvider;
    private final IResourceProvider mResourceProvider;
    private final MSpellConfiguration mSpellConfiguration;
    /**
     * Updated after every load attempt, including failed ones.
     */
    private long mLastSpellLoadTimestamp; // timestamp, when last spell change happened
    private MSpellHyphenationResult mResult;

    public MSpellHyphenationEngine(DictionaryProvider dictionaryProvider, IResourceProvider resourceProvider,
                                   MSpellConfiguration configuration) {
        mResult = new MSpellHyphenationResult();
        mDictionaryProvider = dictionaryProvider;
        mResourceProvider = resourceProvider;
        mSpellConfiguration = configuration;
    }

    /**
     * A null locale becomes the default hyphenation locale. Work is done only when the locale
     * differs from the last one. If loading fails, mCurrentLocale is still updated while the
     * speller stays null, so repeated calls for that locale return null without retrying until
     * another locale is requested in between.
     */
    private MSpell getSpellForLanguage(Locale language) {
        if (language == null)
            language = Constants.DEFAULT_HYPHENATION_LOCALE;
        synchronized (this)
        {
            if (!language.equals(mCurrentLocale))
            {
                mCurrentLocale = language;
                mCurrentSpell = (MSpell) mSpellMap.get(language);
                if (mCurrentSpell == null) {
                    try
                    {
                        mCurrentSpell = MSpellFactory.get(language, mDictionaryProvider, mResourceProvider, mSpellConfiguration);
                    } catch (MSpellException e) {
                        Debug.message(e.getMessage(), 3);
                    }
                    mLastSpellLoadTimestamp = System.currentTimeMillis();
                    if (mCurrentSpell != null) {
                        add(language, mCurrentSpell);
                    }
                }
            }
            return mCurrentSpell;
        }
    }

    public long getLastSpellLoadTimestamp()
    {
        return mLastSpellLoadTimestamp;
    }

    private void add(Locale language, MSpell spell) {
        mSpellMap.put(language, spell);
    }

    /**
     * Looks at the first character, or the second if the word starts with '-' and is longer than
     * one character: "-3a" gives true, "-" checks '-' and gives false, and "" gives false.
     */
    boolean isNumber(String word) {
        if (word.length() > 0) {
            int idx = 0;
            if (word.charAt(0) == '-') {
                if (word.length() > 1) {
                    ++idx;
                }
            }
            return Character.isDigit(word.charAt(idx));
        }
        return false;

    }

    /**
     * Any exception, including one from MSpell, leaves the count at 0, so the caller sees no
     * hyphenation points rather than a failure.
     */
    public HyphenationResult getHyphenation(Locale language, String word) {
        try {
            MSpell spell = getSpellForLanguage(language);
            if ((spell == null) || (isNumber(word))) {
                // mark, that no hyphenation chars are available
                mHyphenCount = 0;
            } else {
                // default value with no single hyphen char
                mHyphenCount = 0;

                // Check words that may contain spaces
                int start = 0;
                for (int i = 0; i < word.length(); ++i) {
                    char c = word.charAt(i);
                    if ((c == '\u00A0') || (c == '\uF020')) {
                        // Hyphenate the portion of word in front of the space
                        if (i > start)
                            addWordPortion(word.substring(start, i), spell, start);
                        start = i + 1;
                    }
                }
                if (start < word.length()) {
                    // Avoids a substring when no separator was found.
                    addWordPortion((start == 0) ? word : word.substring(start), spell, start);
                }
            }
        } catch (Exception e) {
            // on failure report no hyphenation points
            mHyphenCount = 0;
        }
        return mResult;
    }

    private void addWordPortion(String word, MSpell spell, int shift) throws MSpellException {
        BitSet res = spell.getHyphenationMarks(word);
        if (res != null) {

            // decode compact bitset representation of hyphenation marks
            decodeHyphenationResult(res, shift);
        }
    }

    /**
     * Walks the set bits in order and stores each as bit + shift - 1; bit 3 of a piece at shift 3
     * is stored as 5. The loop stops once all 64 slots are full.
     */
    private void decodeHyphenationResult(BitSet hyph, int shift) {
        int len = hyph.cardinality();
        int prev = 0;
        for (int i = 0; i < len; ++i) {
            if (mHyphenCount >= mHyphens.length)
                break;
            int next = hyph.nextSetBit(prev);
            if (next <= -1)
                break;
            mHyphens[mHyphenCount] = next + shift - 1;
            ++mHyphenCount;
            if (mHyphenCount == mHyphens.length)
                break;
            prev = next + 1;
        }
    }

    public class MSpellHyphenationResult implements HyphenationResult
    {
        public int getCount() {
            // Guards against a count larger than the array.
            return Math.min(mHyphenCount, mHyphens.length);
        }

        public int getPosition(int index) {
            return mHyphens[index];
        }

        /**
         * Increments every stored position at or after index, across the whole array and not just
         * the first getCount entries, for example after a character has been inserted at index.
         */
        public void shift(int index) {
            for (int i = 0; i < mHyphens.length; ++i)
            {
                if (mHyphens[i] >= index) {
                    ++mHyphens[i];
                }
            }
        }
    }
}
