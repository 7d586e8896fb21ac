/*
 * Holds auto-correction data per locale, each locale owning an AutoCorrectionsRoot that carries
 * the quote strings and is the root of a character trie of replacements. The trie is built from
 * the end of each input string backwards, so a lookup starts at the last character typed and walks
 * towards earlier ones through getCorrection. A node that ends an input holds the replacement and,
 * as replaceLength, how many characters were matched to reach it.
 */
package de.dorrevia.mtext.config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AutoCorrectionRecord
{
    public static class AutoCorrectionsNode extends HashMap<Character,AutoCorrectionsNode>
    {
        private String replacement;
        private int replaceLength;

        public AutoCorrectionsNode(int aReplaceLength)
        {
            replaceLength = aReplaceLength;
        }

        /**
         * Recurses on the input minus its last character, passing size+1 as depth. Example: in
         * "teh", out "the" from the root with size 0 creates or reuses nodes for 'h' (depth 1),
         * 'e' (2) and 't' (3); the empty rest then stores "the" on the depth-3 node, so three
         * characters get replaced. Re-adding the same in overwrites its replacement; an empty in
         * sets the replacement on this node itself.
         */
        public void addCorrection(String in, String out, int size)
        {
            int length = in.length();
            if (length > 0)
            {
                Character ch = in.charAt(length-1);
                String inRest = in.substring(0,length-1);
                size++;
                AutoCorrectionsNode value;
                if (this.containsKey(ch))
                {
                    value = this.get(ch);
                }
                else
                {
                    value = new AutoCorrectionsNode(size);
                }
                value.addCorrection(inRest,out,size);
                put(ch,value);
            }
            else
            {
                setReplacement(out);
            }
        }

        public void setReplacement(String value)
        {
            replacement = value;
        }

        public String getReplacement()
        {
            return replacement;
        }

        public int getReplaceLength()
        {
            return replaceLength;
        }

        /**
         * Returns null when no input continues with this character, which ends a backward match.
         */
        public AutoCorrectionsNode getCorrection(char ch)
        {
            AutoCorrectionsNode result = get(ch);
            return result;
        }
    }

    public static class AutoCorrectionsRoot extends AutoCorrectionsNode
    {
        private String singleQuoteStart = null;
        private String singleQuoteEnd = null;
        private String typoQuoteStart = null;
        private String typoQuoteEnd = null;

        public AutoCorrectionsRoot()
        {
            super(0);
        }

        public String getSingleQuoteStart()
        {
            return singleQuoteStart;
        }

        public String getSingleQuoteEnd()
        {
            return singleQuoteEnd;
        }

        public String getTypoQuoteStart()
        {
            return typoQuoteStart;
        }

        public String getTypoQuoteEnd()
        {
            return typoQuoteEnd;
        }

        public void addSingleQuote(String start, String end)
        {
            singleQuoteStart = start;
            singleQuoteEnd = end;
        }

        public void addTypographicalQuote(String start, String end)
        {
            typoQuoteStart = start;
            typoQuoteEnd = end;
        }
    }

    private Map<Locale,AutoCorrectionsRoot> mAutoCorrections;

    public AutoCorrectionRecord()
    {
        this.mAutoCorrections = new HashMap<Locale,AutoCorrectionsRoot>();
    }

    /**
     * Replaces any root already held for the locale, dropping its entries; the add methods below
     * call it only when none exists yet.
     */
    public AutoCorrectionsRoot addLocale(Locale locale)
    {
        AutoCorrectionsRoot corrections = new AutoCorrectionsRoot();
        mAutoCorrections.put(locale,corrections);
        return corrections;
    }

    public void addReplacement(Locale locale, String in, String out)
    {
        AutoCorrectionsRoot corrections = mAutoCorrections.get(locale);
        if (corrections == null)
        {
            corrections = addLocale(locale);
        }
        corrections.addCorrection(in,out,0);
    }

    public void addSingleQuote(Locale locale, String start, String end)
    {
        AutoCorrectionsRoot corrections = mAutoCorrections.get(locale);
        if (corrections == null)
        {
            corrections = addLocale(locale);
        }
        corrections.addSingleQuote(start,end);
    }

    public void addTypographicalQuote(Locale locale, String start, String end)
    {
        AutoCorrectionsRoot corrections = mAutoCorrections.get(locale);
        if (corrections == null)
        {
            corrections = addLocale(locale);
        }
        corrections.addTypographicalQuote(start,end);
    }

    /**
     * Looks up the exact locale only; a locale without any entries gives null.
     */
    public AutoCorrectionsRoot getCorrections(Locale locale)
    {
        return mAutoCorrections.get(locale);
    }

}
