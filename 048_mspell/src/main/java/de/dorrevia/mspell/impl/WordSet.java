package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellException;

import java.util.BitSet;
import java.util.Comparator;
import java.util.SortedSet;

/**
 * Interface declaring the functionality any implementation of an optimized set of words must offer. Instances of
 * implementing classes must be immutable and thread-safe. They therefore contain no state except the underlying
 * word data.
 * <br/>
 * Implementations may work completely different in their architecture and optimization approach but they have all in
 * common that they preprocess the words at startup time in order to create an optimized internal representation
 * whos creation takes some time but whos read time is neglectable.<br/>
 * Modifications to the word set are expected to be rare at runtime and to be performed solely by rebuilding the whole
 * implementation instance.
 */
public interface WordSet extends Iterable<String> {

    /**
     * Gets the size of that implementation (aka the number of words it contains).
     *
     * @return  Number of words.
     */
    public int size();

    /**
     * Checks if a given word is contained in this optimized set. Insensitive search is <b>not</b> done.
     *
     * @param word      Word that shall be searched.
     * @return          <code>true</code> if that word is part of this optimized set.
     */
    public boolean contains(String word) throws MSpellException;
    
    /**
     * Gets, if available, a word of that word set beginning with the searchstring, e.g. "spe" may give "spell".<br/>
     * This method is mainly useful for autocompletion.
     * 
     * @param startingWith  Prefix a word must start with.
     * @return              A word starting with the prefix or <code>null</code> if none exists.
     * @throws  MSpellException		In case of errors during access.
     */
    public String getWordStartingWith(String startingWith) throws MSpellException;
    
    /**
     * Gets the possible hyphenation mark positions within that word if contained within this set.
     * 
     * @param word	 	Word to search for.
     * @return			A {@link BitSet} denoting the hyphenation positions or <code>null</code> if the word is not in the set.
     * @throws  MSpellException		In case of errors during access.
     */
    public BitSet getHyphenationMarks(String word) throws MSpellException;
    
    /**
     * Gets the length of the longest word stored within this set.
     * 
     * @return		Maximum word length occurring in this set.
     */
    public int getMaxWordLength();
    
    /**
     * Gets a {@link SortedSet} of {@link WeightedSuggestion}s of that implementation matching the given word.
     *
     * @param word  Word that shall be searched.
     * @param comparator	The comparator the {@link SortedSet} of the results shall follow.
     * @return      Set of {@link WeightedSuggestion} matching the word.
     */
    public SortedSet<WeightedSuggestion> getSortedSuggestions(String word, Comparator<WeightedSuggestion> comparator)
    	throws MSpellException;

    /**
     * Closes the underlying word set and releases depending resources. Closing an already closed instance must have
     * no effect.
     * 
     * @throws MSpellException		In case of errors during closing.
     */
    public void close() throws MSpellException;
}
