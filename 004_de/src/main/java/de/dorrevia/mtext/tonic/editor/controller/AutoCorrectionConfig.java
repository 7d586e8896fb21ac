package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.bidi.BidiClass;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.utils.shared.Chars;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.TernaryTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Manages a tree with words that should be replaced.
 */
public class AutoCorrectionConfig
{
    private final Language mLanguage;

    /**
     * Keys are the originals reversed, because lookup reads backward from the caret; each value is
     * an index into mReplacements.
     */
    private final TernaryTree mLookupTree;
    private final TernaryTree.Traversal mLookup;
    private final ArrayList<String> mReplacements;

    // typo quotes
    // char sequences are organized like this: [opening single, closing single, opening double,
    // closing double]
    private ArrayList<String> mTypoQuotes = new ArrayList<>(4);
    /**
     * Trigger t belongs to the quote pair at mTypoQuotes entries 2t and 2t+1.
     */
    private char[] mTypoQuoteTriggers = new char[2];

    /**
     * Initializes a new instance of this class with an empty tree.
     */
    public AutoCorrectionConfig(Language language)
    {
        mLookupTree = new TernaryTree();
        mLookup = mLookupTree.newTraversal();
        mReplacements = new ArrayList<>();
        mLanguage = language;
    }

    public void addCorrection(String original, String replacement)
    {
        // inserts the original in reversed form into the search tree
        StringBuilder sb = new StringBuilder(original);
        // Example: "teh" is stored as "het".
        String reversedOriginal = sb.reverse().toString();
        addReversedCorrection(reversedOriginal, replacement);
    }

    public void addReversedCorrection(String reversedOriginal, String replacement)
    {
        // Added first so that size() - 1 is this replacement's index. A non-breaking space in a
        // key becomes a space, matching the same mapping in lookup.
        mReplacements.add(replacement);
        reversedOriginal = reversedOriginal.replace('\u00A0', ' ');
        mLookupTree.insert(reversedOriginal, mReplacements.size() - 1);
    }

    public void addTypoQuotes(char original, String opening, String closing)
    {
        // idx is the number of pairs already added. On the third call idx is 2, and a length-2
        // array grows to 4.
        int idx = mTypoQuotes.size() / 2;
        if (idx >= mTypoQuoteTriggers.length)
        {
            mTypoQuoteTriggers = Arrays.copyOf(mTypoQuoteTriggers, mTypoQuoteTriggers.length + 2);
        }
        mTypoQuoteTriggers[idx] = original;
        mTypoQuotes.add(opening);
        mTypoQuotes.add(closing);
    }

    /**
     * Performs the Lookup.
     * 
     * @param charactersBwd a function that returns, beginning with the current text cursor position
     *            and going backward in the text, each character on each call.
     * @return The string to replace the matched text, or <code>null</code> if nothing matches. The
     *         count of characters that should be replaced left of the current text cursor position
     *         is stored in "replaceLength".
     */
    public LookupResult lookup(CharacterSupplier charactersBwd)
    {
        mLookup.reset();
        int charactersRead = 0;
        Character lastChar = charactersBwd.get();
        // Kept so that it can be re-appended if the retry skips it.
        Character firstChar = lastChar;
        // character appended to the replacement when the first character was skipped
        char append = '\0';
        LookupResult resultTypoQuote = null;
        while (lastChar != null)
        {
            charactersRead++;
            char charReverse = lastChar;

            // initially check for quotation marks to find a pattern like "'something|"
            if (charactersRead == 1)
            {
                // check for typo quotes
                for (int i = 0, t = 0, len = mTypoQuotes.size() - 1; i < len; t++, i += 2)
                {
                    if (mTypoQuoteTriggers[t] == charReverse)
                    {
                        resultTypoQuote = lookupTypoQuote(charactersBwd, i);
                        break;
                    }
                }
                // A typed word character ends the lookup, so word keys are only tried after a
                // separator. Only a quote result, possibly null, is returned.
                if (!isWordSeparator(charReverse))
                {
                    return resultTypoQuote;
                }
            }

            // Read ahead so that COMPLETE can see the character preceding the match.
            lastChar = charactersBwd.get();

            // handle non-breaking-whitespace as blanks
            switch (mLookup.next(charReverse == '\u00A0' ? ' ' : charReverse))
            {
            case NOMATCH:
                // Only one retry; a second miss yields just the quote result.
                if (append != '\0')
                {
                    return resultTypoQuote;
                }

                // 2nd try: ignore first char to replace and append it afterwards
                append = firstChar;
                mLookup.reset();
                // Rewinds to just after firstChar, so matching restarts on the character before
                // it. charactersRead = 1 keeps firstChar inside the replaced range. Example: key
                // "het" and "teh " typed: the space misses, then "het" completes with length 4 and
                // "the" + " ".
                charactersBwd.unget(charactersRead);
                lastChar = charactersBwd.get();
                charactersRead = 1;
                break;
            case COMPLETE:
                // A complete key that ends in a word character and is preceded by one may be part
                // of a longer key or word, so keep reading.
                if (lastChar != null && !isWordSeparator(lastChar) && !isWordSeparator(charReverse))
                {
                    // there may be longer results --> read another character
                    break;
                }
                String ret = mReplacements.get(mLookup.getResult());
                if (append != '\0')
                {
                    ret = ret + Character.toString(append);
                }
                LookupResult result = new LookupResult(charactersRead, ret);
                // Without a skipped character the quote result is dropped; with one, the two
                // results are merged.
                return append == '\0' ? result : merge(resultTypoQuote, result);
            default:
                break;
            }
        }
        return resultTypoQuote;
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
        // word replacement without its final character + typo-quote replacement
        String repl = wordReplace.getReplacement();
        // Drops the re-appended trigger and puts the quote text in its place. Example: (4, "the" +
        // trigger) becomes (4, "the" + closing quote).
        return new LookupResult(wordReplace.getReplaceLength(), repl.substring(0,
                repl.length() - 1)
                + typoQuote.getReplacement());

    }

    private boolean isWordSeparator(char c)
    {
        // bidi classes 1 and 4 count as word characters
        final byte charClass = BidiClass.getBidiClass(c);
        return charClass != 1 && charClass != 4;
    }

    private LookupResult lookupTypoQuote(CharacterSupplier charactersBwd, int index)
    {
        Character next;
        // Any non-whitespace character before the trigger selects the closing quote; whitespace or
        // the start of text selects the opening one.
        if ((next = charactersBwd.get()) != null && !Chars.isWhitespace(next))
        {
            // a non-whitespace character before the quote selects the closing quote
            index += 1;
        }
        // The peeked character is given back; the result replaces only the trigger.
        charactersBwd.unget(1);
        return new LookupResult(1, mTypoQuotes.get(index));
    }

    public Language getLanguage()
    {
        return mLanguage;
    }

    /**
     * Stores a result that was returned by the {@link AutoCorrectionConfig#lookup} method.
     */
    public static class LookupResult
    {
        private final int mReplaceLength;
        private final String mReplacement;

        public LookupResult(int replaceLength, String replacement)
        {
            mReplaceLength = replaceLength;
            mReplacement = replacement;
        }

        public int getReplaceLength()
        {
            return mReplaceLength;
        }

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
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;

            LookupResult other = (LookupResult)obj;
            return mReplaceLength == other.mReplaceLength
                    && Objects.equals(mReplacement, other.mReplacement);

        }

        @Override
        public String toString()
        {
            return mReplacement + "/" + mReplaceLength;
        }
    }

    public static interface CharacterSupplier
    {
        /**
         * Iterates over consecutive characters, the last input character first (- 1, - 2, - 3...).
         * 
         * @return the next character in reverse order or <code>null</code> if no more characters
         *         exist.
         */
        Character get();

        /**
         * Ungets characters that were not processed as auto-correction members
         * 
         * @param count The count of characters to be ungotten. These are the last characters that
         *            have been returned from {@link #get()}.
         */
        void unget(int count);
    }
}
