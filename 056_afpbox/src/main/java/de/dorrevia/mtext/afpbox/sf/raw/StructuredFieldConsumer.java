package de.dorrevia.mtext.afpbox.sf.raw;

import java.io.IOException;

/**
 * Receives structured fields one at a time in stream order.
 */
public interface StructuredFieldConsumer {
    /**
     * Writes a single AFP structured field.
     * 
     * @param structuredField
     *            The {@link StructuredField} instance to write.
     */
    void write(StructuredField structuredField) throws IOException;
}
