package de.dorrevia.mtext.afpbox.sf.raw.iterators;

import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;

import java.io.IOException;

/**
 * An iterator like interface that reads {@link StructuredField}s from a stream
 * as the AFP grammar usually requires.
 */
public interface StructuredFieldIterator {
    /**
     * Returns the {@link StructuredField} of the current position or null if EOF is reached.
     * <p>
     * This method must be callable more than once.
     *
     * @throws IOException An I/O exception occurred while creating the {@link StructuredField}.
     */
    StructuredField current() throws IOException;

    /**
     * Moves to the next structured field.
     *
     * @throws IOException An I/O exception occurred while reading the header of the next {@link StructuredField}.
     */
    void next() throws IOException;
}
