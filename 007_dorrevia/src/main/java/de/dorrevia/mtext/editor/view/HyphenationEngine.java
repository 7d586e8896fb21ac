package de.dorrevia.mtext.editor.view;

import java.util.Locale;

/**
 * The general interface to determine hyphenation positions
 * of a given word (or sequence of characters).
 */
public interface HyphenationEngine
{
    /**
     * Determines the hyphenation positions of the word given.
     * The hyphenation positions must be given in the
     * order of the word, that is, a position x means between
     * word[x-1] and word[x].
     * 
     * @param locale The language to be used.
     * @param word The word to determine the hyphenation for.
     * @return An object supporting access to the hyphenation
     *      positions - null if none.
     */
    public HyphenationResult getHyphenation(Locale locale, String word);
    
    /**
     * Returns the timestamp, when the spell engine was loaded last.
     * 
     * This can be used to check, if a new spell engine
     * has been loaded, then spell results obtained before must be
     * reloaded.
     * 
     * @return The timestamp in milliseconds
     */
    public long getLastSpellLoadTimestamp();
    
}
