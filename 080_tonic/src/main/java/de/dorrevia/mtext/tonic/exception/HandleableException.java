package de.dorrevia.mtext.tonic.exception;

/**
 * Exceptions whose fatal flag can still be read and changed after they are created.
 */
public interface HandleableException {
    /**
     * Returns, if this exception is fatal.
     * @return Whether this exception is fatal.
     */
    boolean isFatal();

    /**
     * Sets, if this exception is fatal.
     * @param pIs_fatal Whether this exception is fatal.
     */
    void setFatal(boolean pIs_fatal);
}
