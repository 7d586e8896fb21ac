package de.dorrevia.mtext.fop.util;

import java.io.IOException;

/**
 * Common interface for any input stream allowing random access.
 */
public interface Seekable
{
    /**
     * Sets the current position somewhere into the input stream of this object.
     *
     * @param pos New position to be set
     */
    void seek(int pos) throws IOException;


    /**
     * Returns the current position inside the input stream of this object.
     *
     * @return Current position
     */
    int getPosition() throws IOException;
}
