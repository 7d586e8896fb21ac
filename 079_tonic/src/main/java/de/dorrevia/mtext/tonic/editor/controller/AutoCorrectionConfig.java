package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.bidi.BidiClass;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.utils.shared.Chars;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.TernaryTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Config object supporting auto-correction of text.
 */
public class AutoCorrectionConfig
{
    /** The language this object is for. */
    private final Language mLanguage;

    /** Tree for finding auto-corrections. */
    private final TernaryTree mLookupTree = new TernaryTree();

    /** Traversal for searching autocorrections. */
    private final TernaryTree.Traversal mLookup = mLookupTree.newTraversal();

    /** The corrections that may be looked up. */
    private final ArrayList<String> mReplacements = new ArrayList<>();

    /** The typo quotes. */
    private ArrayList<String> mTypoQuotes = new ArrayList<>(4);

    /** The characters that may trigger a typo quote replacement. */
    private char[] mTypoQuoteTriggers = new char[2];

    /**
     * Creates the configuration for auto-correction.
     * 
     * @param language the language this object is for
     */
    public AutoCorrectionConfig(Language language)
    {
        mLanguage = language;
    }

    /**
     * Adds the correction rule for the given original and replacement.
     * 
     * @param original the original text to search
     * @param replacement the replacement for the text
     */
    public void addCorrection(String original, String replacement)
    {
        // Originals are stored reversed because lookup reads the text backwards from the caret.
        addReversedCorrection(new StringBuilder(original).reverse().toString(), replacement);
    }

    /**
     * Adds the correction rule for the given original and replacement.
     * 
     * @param reversedOriginal the <b>reversed</b> original text to search
     * @param replacement the replacement for the text
     */
    public void addReversedCorrection(String reversedOriginal, String replacement)
    {
        // The replacement is added first, so size() - 1 is its index in the tree.
        mReplacements.add(replacement);
        // No-break spaces are stored as spaces, matching the mapping of typed characters in
        // lookup.
        reversedOriginal = reversedOriginal.replace('\u00A0', ' ');
        mLookupTree.insert(reversedOriginal, mReplacements.size() - 1);
    }

    /**
     * Adds a typo quote rule.
     * 
     * @param typed the typed quote
     * @param openingQuote the opening quote
     * @param closingQuote the closing quote
     */
    public void addTypoQuotes(char typed, String openingQuote, String closingQuote)
    {
        // Quotes are stored in pairs, so the trigger index is the pair count. After two rules the
        // size is 4 and the index is 2, which grows the trigger array from 2 to 4.
        int idx = mTypoQuotes.size() / 2;
        if (idx >= mTypoQuoteTriggers.length)
        {
            mTypoQuoteTriggers = Arrays.copyOf(mTypoQuoteTriggers, mTypoQuoteTriggers.length + 2);
        }
        mTypoQuoteTriggers[idx] = typed;
        mTypoQuotes.add(openingQuote);
        mTypoQuotes.add(closingQuote);
    }

    /**
     * Searches for the correction that should replace the text just being typed. If the user just
     * typed the end of a word and a correction rule is found that replaces the word, it is
     * returned.
     * 
     * @param charactersBwd the text before the position of the caret ordered backwards, i.e. with
     *            the characters nearest to the caret first
     * @return the description of the replacement (how many characters before the caret should be
     *         replaced - this may not be the same as the length of the looked up word - and the
     *         replacement) or {@code null} if none is found
     */
    public LookupResult lookup(CharacterSupplier charactersBwd)
    {
        // The traversal is shared by all calls, so it must be reset before each lookup.
        mLookup.reset();
        int count = 0;
        Character next = charactersBwd.get();
        Character firstChar = next;
        char append = 0;
        LookupResult typoQuote = null;
        while (next != null)
        {
            count++;
            char curChar = next;
            // Only the character just typed can trigger a typo quote. If it is not a word
            // separator, no word replacement is tried.
            if (count == 1)
            {
                // check whether the typed character triggers a typo quote
                int size = mTypoQuotes.size();
                for (int i = 0, k = 0; k + 1 < size; k += 2, i++)
                {
                    if (mTypoQuoteTriggers[i] == curChar)
                    {
                        typoQuote = lookupTypoQuote(charactersBwd, k);
                        break;
                    }
                }
                if (!isWordSeparator(curChar))
                {
                    return typoQuote;
                }
            }

            next = charactersBwd.get();
            switch (mLookup.next(curChar == '\u00A0' ? ' ' : curChar))
            {
                case COMPLETE:
                    // A complete match is taken only at a word boundary, so a rule for "teh" does
                    // not fire inside "steh".
                    if (next == null || isWordSeparator(next) || isWordSeparator(curChar))
                    {
                        // only replace at word boundaries
                        String replacement = mReplacements.get(mLookup.getResult());
                        // Set only after a retry. Example: rule "teh" to "the", typed "teh,". The
                        // lookup with "," fails, the retry matches "teh", and the result is
                        // 4/"the,".
                        if (append != 0)
                        {
                            // re-append the first character that was skipped in the lookup
                            replacement += Character.toString(append);
                        }
                        LookupResult res = new LookupResult(count, replacement);
                        // After a retry, a typo quote for the typed character replaces the
                        // re-appended character.
                        return append == 0 ? res : merge(typoQuote, res);
                    }
                    break;
                case NOMATCH:
                    // Only one retry is made, and it skips the first character. The replace length
                    // still counts that character.
                    if (append == 0)
                    {
                        // retry the lookup without the first character
                        append = firstChar;
                        mLookup.reset();
                        charactersBwd.unget(count);
                        next = charactersBwd.get();
                        count = 1;
                    }
                    else
                    {
                        return typoQuote;
                    }
                    break;
                default:
                    // nothing to do if there are more possibilities
            }
        }
        return typoQuote;
    }

    private LookupResult merge(LookupResult typoQuote, LookupResult wordReplace)
    {
        if (typoQuote == null)
        {
            return wordReplace;
        }
        if (wordReplace == null)
        {
            return typoQuote;
        }
        // Drops the last character of the word replacement, which is the re-appended trigger, and
        // appends the quote instead.
        String repl = wordReplace.getReplacement();
        return new LookupResult(wordReplace.getReplaceLength(),
                repl.substring(0, repl.length() - 1) + typoQuote.getReplacement());
    }

    /**
     * Checks whether the character is a word separator, i.e. its Bidi class is neither 1 nor 4.
     * 
     * @param c the character to test
     * @return {@code true} if the character is a word separator
     */
    private boolean isWordSeparator(char c)
    {
        byte charClass = BidiClass.getBidiClass(c);
        return charClass != 1 && charClass != 4;
    }

    /**
     * Determines the opening or closing typo quote depending on the preceding character.
     * 
     * @param charactersBwd the character supplier
     * @param index the index of the opening quote this is for
     * @return the lookup result
     */
    private LookupResult lookupTypoQuote(CharacterSupplier charactersBwd, int index)
    {
        Character next;
        // An opening quote is chosen at the start of the text or after whitespace. Otherwise the
        // closing quote at index + 1 is used.
        if ((next = charactersBwd.get()) == null || Chars.isWhitespace(next))
        {
            // opening quote at the start or after whitespace
        }
        else
        {
            index++;
        }
        // Puts back the character read above, so the word lookup continues right after the typed
        // character.
        if (next != null)
        {
            charactersBwd.unget(1);
        }
        return new LookupResult(1, mTypoQuotes.get(index));
    }

    /**
     * Returns the language this object is for.
     *
     * @return the language
     */
    public Language getLanguage()
    {
        return mLanguage;
    }

    /**
     * Interface to supply characters before the caret to the lookup.
     */
    public interface CharacterSupplier
    {
        /**
         * Returns the next character before the caret, going backwards.
         * 
         * @return the character or {@code null} if no further character is available
         */
        Character get();

        /**
         * Ungets the given amount of characters.
         * 
         * @param amount how many previously retrieved characters should be ungotten
         */
        void unget(int amount);
    }

    /**
     * Description of a replacement.
     */
    public static class LookupResult
    {
        private final int mReplaceLength;
        private final String mReplacement;

        /**
         * Creates the lookup result.
         * 
         * @param replaceLength the length of the text that should be replaced
         * @param replacement the replacement
         */
        public LookupResult(int replaceLength, String replacement)
        {
            mReplaceLength = replaceLength;
            mReplacement = replacement;
        }

        /**
         * Returns the length of the text that should be replaced.
         *
         * @return the length of the text that should be replaced
         */
        public int getReplaceLength()
        {
            return mReplaceLength;
        }

        /**
         * Returns the replacement.
         *
         * @return the replacement
         */
        public String getReplacement()
        {
            return mReplacement;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(mReplaceLength, mReplacement);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            LookupResult other = (LookupResult) obj;
            return mReplaceLength == other.mReplaceLength && Objects.equals(mReplacement, other.mReplacement);
        }

        @Override
        public String toString()
        {
            return mReplacement + "/" + mReplaceLength;
        }
    }
}
