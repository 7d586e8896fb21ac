package de.dorrevia.mtext.tonic.format.marker;

/**
 * Implementations return all matches at once as an array of T.
 */
interface SearchStrategy<T> {

    /**
     * Performs the search that is implemented by the concrete search strategy.
     * @return The result of the search.
     */
    T[] search();

}
