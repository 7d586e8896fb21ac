package de.dorrevia.mtext.tonic.format;

/**
 * The type of the last handled event.
 *
 */
enum LastEventType {
    /**
     * NONE means no event has been handled yet.
     */
    NONE, START, END
}
