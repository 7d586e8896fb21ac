package de.dorrevia.countingengine;

/**
 * Receives one event per finished document. pTime is in epoch milliseconds and sets both the day
 * key and the counter timestamp.
 */
public interface CountingProcessor {

    /**
     * Calls onDocumentEnd(String pDestination, long pDocumentSize, long pTime) with current system time
     * 
     * @param pDestination
     *            account name
     * @param pDocumentSize
     *            size of document (in pages)
     */
    void onDocumentEnd( String pDestination, long pDocumentSize );

    /**
     * Records a finished document of the given size for the given destination and time.
     * 
     * @param pDestination
     *            account name
     * @param pDocumentSize
     *            size of document (in pages)
     * @param pTime
     *            time in form of long
     */
    void onDocumentEnd( String pDestination, long pDocumentSize, long pTime );
}
