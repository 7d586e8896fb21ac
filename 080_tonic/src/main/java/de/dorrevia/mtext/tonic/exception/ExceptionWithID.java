package de.dorrevia.mtext.tonic.exception;

/**
 * Implementations must return an id that differs for every occurrence, not just per type.
 */
public interface ExceptionWithID {
    /**
     * Returns the id of this exception. This ID needs uniquely identify each occurrence of this type of exception.
     * @return The id of this exception.
     */
    String getId();
}
