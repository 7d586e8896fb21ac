package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellException;

/**
 * Interface for a word fragments set.
 */
public interface FragmentSet extends Iterable<String> {

    /**
     * @return the length of the fragments, e.g. 3 for "abc".
     */
    int getFragmentLength();

    /**
     * @return the number of fragments.
     */
    int size();

    /**
     * Returns true if the given fragment is contained in the word set.
     *
     * @param fragment a word fragment.
     * @return true is found, else false.
     * @throws MSpellException in case of an error accessing the dictionary.
     */
    boolean contains(String fragment) throws MSpellException;

    /**
     * Returns the misspellings percentages of the given word fragment.
     *
     * @param fragment the fragment, e.g. "abc".
     * @return a byte array with the percentages for every position.
     * @throws MSpellException in case of an error accessing the dictionary.
     */
    byte[] getPercentages(String fragment) throws MSpellException;

    /**
     * Closes the word fragment set.
     *
     * @throws MSpellException in case of an error.
     */
    void close() throws MSpellException;

}
