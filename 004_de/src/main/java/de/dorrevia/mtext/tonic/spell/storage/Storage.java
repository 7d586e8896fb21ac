package de.dorrevia.mtext.tonic.spell.storage;

import de.dorrevia.mtext.tonic.spell.Marker;

import java.util.Set;

/**
 * Interface to store words in and search for the same. Additional different metrics can be used to
 * search for similar words.
 */
public interface Storage extends Iterable<FindResult> {
    /**
     * Adds the word to the store.
     *
     * @param word a word
     * @throws UnsupportedOperationException if the implementation does not support adding new words
     */
    void add(String word) throws UnsupportedOperationException;

    /**
     * Adds the word to the store with the given markers.
     *
     * @param word a word
     * @param markers set with markers
     * @throws UnsupportedOperationException if the implementation does not support adding new words
     */
    void add(String word, Set<Marker> markers) throws UnsupportedOperationException;

    /**
     * Do some optimizing / normalizing actions on the stored words. This should be called if all
     * words are added to streamline the storage of these.
     */
    void commit();

    /**
     * Checks the store if the given word does exist. The search should be case sensitive! For
     * example, if only the word "Berlin" is stored, searching for {@code "berlin"} (with lower case
     * letters) should return {@code false}.
     *
     * @param word a word
     * @return {@code true} same word found
     */
    boolean contains(String word);

    /**
     * Checks the store if the given word does exist. The search should be case insensitive!
     *
     * @param word a word
     * @return {@code true} same word found
     */
    boolean containsIgnoreCase(String word);

    /**
     * Checks the store if the given word does exist within the given mapping configuration.
     *
     * @param word a word
     * @param config the mapping configuration
     * @return {@code true} same word found
     */
    boolean containsWithMapping(String word, MappingConfig config);

    /**
     * Find a word with the same string in the store. The search should be case sensitive. The words
     * "Berlin" and "berlin" can be two different entries at the same time (if both are added) with
     * different marker sets respectively.
     *
     * @param word a word
     * @return the find result object
     */
    FindResult find(String word);

    /**
     * Find words with the same string in the store. The search should be case insensitive.
     *
     * @param word a word
     * @return the find result objects
     */
    Iterable<FindResult> findIgnoreCase(String word);

    /**
     * Find words with the same string in the store with the given mapping configuration.
     *
     * @param word a word
     * @param config the mapping configuration
     * @return the find result objects
     */
    Iterable<FindResult> findWithMapping(String word, MappingConfig config);

    /**
     * Searches for the nearest words in a fuzzy manner. An edit distance of zero means exactly the
     * same word in the store.
     *
     * @param word a word
     * @param maxDiff max edit distance to accept
     * @param ignoreCase {@code true} should ignore case
     * @param consumer  the fuzzy search result consumer
     */
    void nearest(String word, int maxDiff, boolean ignoreCase, EditDistanceConsumer consumer);

    /**
     * Return the number of words in the current words store.
     *
     * @return number of words
     */
    int size();
}
