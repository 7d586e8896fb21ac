package de.dorrevia.mtext.api;

import java.io.InputStream;

/**
 * Represents a MOMS/MFD document with an id and data stream.
 *
 */
public interface MomsMfdDocument {
    /**
     * Get the id of the split item.
     *
     * @return the id of this split item, or null if unknown
     */
    Long getSplitId();

    /**
     * Gets the data stream with all data of this particular item.
     * @return the data stream
     */
    InputStream getData();
}
